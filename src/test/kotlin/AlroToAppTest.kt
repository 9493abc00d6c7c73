/*
 * Runs MainActivity under Robolectric against a local StoreBackend, which rereads a temporary JSON
 * file on every request. Each test can therefore rewrite that file and recreate the activity to
 * see new data. The see, click and absent helpers drive the Compose UI by visible text: see and
 * click wait up to five seconds for the text, while absent checks at once.
 */
package com.alroto.app

import android.app.DownloadManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import stubs.StoreBackend

@RunWith(RobolectricTestRunner::class)
class AlroToAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val data = File.createTempFile("store", ".json")
    private val backend = StoreBackend(data)

    /**
     * Writes four items in the order notes, chess, maps, clock, with only chess in Games;
     * versionCode sets both the code and the name of the offered update, so 101 gives v101.
     */
    private fun write(versionCode: Int = 100) = data.writeText("""{"googleEnabled":true,
        "update":{"mode":"","versionName":"v$versionCode","versionCode":$versionCode,"downloadUrl":"$URL","releaseNotes":""},"items":[${"notes chess maps clock".split(" ").joinToString {
            """{"id":1,"slug":"$it","title":"${it.uppercase()}","category":"${if (it == "chess") "Games" else "Tools"}","version":"","size":"","downloads":"","description":""}"""
        }}]}""")

    /**
     * JUnit makes a new instance for each test, so every test gets its own file and server, and
     * both base URLs point at that server before the activity launches.
     */
    init {
        write()
        catalogBaseUrl = backend.url
        backendBaseUrl = backend.url
    }

    @After fun tearDown() = backend.stop()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun see(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun absent(text: String) = compose.onNodeWithText(text).assertDoesNotExist()
    private fun click(text: String) = see(text).also { compose.onNodeWithText(text).performClick() }

    @Test fun startsWithFeaturedAppsAllSearchNoDownloadsAndTheSavedSession() {
        getApplication().getSharedPreferences("alroto", 0).edit().putString("display_name", "Ann").commit()
        launch()
        // Only the first three items are featured, so the fourth, CLOCK, stays hidden until View
        // all is pressed.
        see("MAPS")
        absent("CLOCK")
        click("View all")
        see("CLOCK")
        // Of the four titles, only CHESS contains "ch".
        compose.onNodeWithText("Search").performTextInput("ch")
        absent("NOTES")
        click("Downloads")
        see("No downloads")
        click("Profile")
        see("Signed in as Ann")
    }

    @Test fun categoryChipFilters() {
        launch()
        click("Categories")
        click("Games")
        see("CHESS")
        absent("NOTES")
    }

    @Test fun downloadQueuesTheBackendsLink() {
        launch()
        click("NOTES")
        click("Download")
        val downloads = shadowOf(getApplication().getSystemService(DownloadManager::class.java))
        compose.waitUntil { downloads.requestCount > 0 }
        // The stub answers a known slug with a link under its own /files path.
        Assert.assertEquals("${backend.url}/files/notes.apk", shadowOf(downloads.getRequest(0)).uri.toString())
        click("Downloads")
        see("Downloading NOTES")
        // With the server stopped, the second download request fails, and the test expects the
        // status to return to No downloads.
        backend.stop()
        click("Home")
        click("MAPS")
        click("Download")
        click("Downloads")
        see("No downloads")
    }

    @Test fun aFavouriteStaysAfterARestart() {
        val activity = launch()
        click("NOTES")
        click("Favourite")
        activity.recreate()
        click("NOTES")
        see("A favourite")
    }

    @Test fun onlyANewerReleaseIsOffered() {
        val activity = launch()
        click("Profile")
        see("Sign in with Google")
        absent("Version v100")
        // Rewriting the file with code 101 and recreating the activity makes the app fetch the
        // newer release; the test expects its Download action to start an activity on the update
        // URL.
        write(101)
        activity.recreate()
        click("Download")
        Assert.assertEquals(URL, shadowOf(activity.get()).nextStartedActivity.dataString)
    }
}

private const val URL = "https://example.com/new.apk"
