# Builds and tests the app.
set -e
out=$PWD/target/android
mkdir -p $out/gen $out/public/values $out/aar
if [ ! -f $out/unpacked ]; then
  for a in androidx.compose.{animation:animation{,-core},foundation:foundation{,-layout},material:material-ripple,runtime:runtime{,-saveable},ui:ui{,-geometry,-graphics,-text,-unit,-util,-test,-test-junit4}}-android:1.7.6 \
    androidx.{compose.material3:material3-android:1.3.1,activity:activity{,-compose}:1.9.3,core:core{,-ktx}:1.13.1,savedstate:savedstate:1.2.1,arch.core:core-{runtime,common}:2.2.0} \
    androidx.{lifecycle:lifecycle-{{runtime,runtime-compose,viewmodel}-android,viewmodel-savedstate,common-jvm}:2.8.7,collection:collection-jvm:1.4.4,emoji2:emoji2:1.3.0,tracing:tracing:1.0.0} \
    androidx.{customview:customview-poolingcontainer:1.0.0,test:monitor:1.8.0,test.espresso:espresso-{core,idling-resource}:3.7.0} org.hamcrest:hamcrest-library:1.3; do
    (cd $out && { mvn -B -q dependency:copy -Dartifact=$a:aar -DoutputDirectory=lib || mvn -B -q dependency:copy -Dartifact=$a -DoutputDirectory=lib; })
  done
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
