# Builds and tests the app: AndroidX into target/classes, resources by aapt with R.java's ids, then Maven.
set -e
out=$PWD/target/android
mkdir -p $out/gen $out/public/values $out/aar target/classes
if [ ! -f $out/unpacked ]; then
  while read -r group version type names; do
    for name in $names; do (cd $out && mvn -B -q dependency:copy -Dartifact=$group:$name:$version:$type -DoutputDirectory=lib); done
  done <<'EOF'
androidx.compose.animation 1.7.6 aar animation-android animation-core-android
androidx.compose.foundation 1.7.6 aar foundation-android foundation-layout-android
androidx.compose.material 1.7.6 aar material-ripple-android
androidx.compose.runtime 1.7.6 aar runtime-android runtime-saveable-android
androidx.compose.ui 1.7.6 aar ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android ui-test-android ui-test-junit4-android
androidx.compose.material3 1.3.1 aar material3-android
androidx.activity 1.9.3 aar activity activity-compose
androidx.core 1.13.1 aar core core-ktx
androidx.lifecycle 2.8.7 aar lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-viewmodel-savedstate
androidx.lifecycle 2.8.7 jar lifecycle-common-jvm
androidx.savedstate 1.2.1 aar savedstate
androidx.arch.core 2.2.0 aar core-runtime
androidx.arch.core 2.2.0 jar core-common
androidx.collection 1.4.4 jar collection-jvm
androidx.customview 1.0.0 aar customview-poolingcontainer
androidx.emoji2 1.3.0 aar emoji2
androidx.tracing 1.0.0 aar tracing
androidx.test 1.8.0 aar monitor
androidx.test.espresso 3.7.0 aar espresso-core espresso-idling-resource
org.hamcrest 1.3 jar hamcrest-library
EOF
  for jar in $out/lib/*.jar; do unzip -qo $jar -d target/classes; done
  for aar in $out/lib/*.aar; do unzip -qo $aar -d $out/aar/${aar##*/}; unzip -qo $out/aar/${aar##*/}/classes.jar -d target/classes; done
  # what API 29's aapt can't read
  rm -rf $out/aar/*/res/*-v3*
  sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' $out/aar/*/res/values*/*.xml
  touch $out/unpacked
fi
awk 'BEGIN { print "<resources>" } / class / { type = $5 } / int / { name = $4; if (type == "style") gsub("_", ".", name)
  print "<public type=\"" type "\" name=\"" name "\" id=\"" substr($6, 1, 10) "\"/>" } END { print "</resources>" }' src/main/java/com/alroto/app/R.java > $out/public/values/public.xml
sed 's/android:localeConfig="[^"]*"//' src/main/AndroidManifest.xml > $out/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $out/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $out/public \
  $(printf -- '-S %s ' $out/aar/*/res) -J $out/gen -F $out/resources.apk --extra-packages $(grep -ho 'package="[^"]*' $out/aar/*/AndroidManifest.xml | cut -c10- | paste -sd:)
rm $out/gen/com/alroto/app/R.java
javac -d target/classes $(find $out/gen -name R.java)
mvn -B test -DargLine=-Drobolectric.usePreinstrumentedJars=false
