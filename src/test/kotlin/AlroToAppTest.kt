package com.alroto.app

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import java.io.File
import java.net.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import stubs.StoreBackend

@RunWith(RobolectricTestRunner::class)
class AlroToAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val data = File.createTempFile("store", ".json")
    private val preferences = getApplication().getSharedPreferences(PREFERENCES_NAME, 0)
    private lateinit var backend: StoreBackend

    private fun write(slugs: List<String> = listOf("notes", "chess", "maps", "clock"), versionCode: Int = 100) = data.writeText(
        """{"googleEnabled": true, "update": {"mode": "optional", "versionName": "v$versionCode", "versionCode": $versionCode, "downloadUrl": "https://example.com/new.apk", "releaseNotes": "Faster"},
        "items": [${slugs.joinToString { """{"id": 1, "slug": "$it", "title": "${it.uppercase()}", "category": "${if (it == "chess") "Games" else "Tools"}", "version": "1.0", "size": "2 MB", "downloads": "5K", "description": "About $it"}""" }}]}""")

    @Before fun startBackend() {
        write()
        backend = StoreBackend(data)
        catalogBaseUrl = backend.url
        backendBaseUrl = backend.url
    }

    @After fun stopBackend() = backend.stop()

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun see(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun absent(text: String) = compose.onNodeWithText(text).assertDoesNotExist()
    private fun click(text: String) = see(text).also { compose.onNodeWithText(text).performClick() }
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    private fun saveSession() = runBlocking { authenticate("register", "name" to "Ann", "email" to "ann@example.com", "password" to "secret") }.let {
        preferences.edit().putString("session_token", it.token).putString("display_name", it.displayName).putString("email", it.email).commit()
    }
    private fun googleLink(url: String = "${backend.url}/api/auth/google/start?client=android") =
        Intent(Intent.ACTION_VIEW, Uri.parse((URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")))
    private val downloads get() = shadowOf(getApplication().getSystemService(DownloadManager::class.java))

    @Test fun startsOnHomeWithTheFeaturedAppsAndViewAllShowsEveryOne() {
        launch()
        see("MAPS")
        absent("CLOCK")
        click("View all")
        see("CLOCK")
    }

    @Test fun searchNarrowsTheList() {
        launch()
        see("NOTES")
        type("Search apps", "ch")
        see("CHESS")
        absent("NOTES")
    }

    @Test fun categoryChipFilters() {
        launch()
        click("Categories")
        click("Games")
        see("CHESS")
        absent("NOTES")
    }

    @Test fun downloadsTabStartsEmpty() {
        launch()
        click("Downloads")
        see("No downloads yet")
    }

    @Test fun downloadQueuesTheLinkTheBackendGives() {
        launch()
        click("NOTES")
        click("Download for Android")
        compose.waitUntil { downloads.requestCount == 1 }
        assertEquals("${backend.url}/files/notes.apk", shadowOf(downloads.getRequest(0)).uri.toString())
        click("Downloads")
        see("Downloading NOTES…")
    }

    @Test fun downloadOfAnAppTheBackendDoesNotKnowQueuesNothing() {
        launch()
        see("NOTES")
        write(listOf("chess"))
        click("NOTES")
        click("Download for Android")
        compose.waitUntil { "/api/apps/notes/download" in backend.requests }
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(0, downloads.requestCount)
    }

    @Test fun ratingSignedOutSendsNothing() {
        launch()
        click("NOTES")
        click("4★")
        see("Sign in to rate")
        assertTrue(backend.requests.none { it.endsWith("/rating") })
    }

    @Test fun ratingSignedInIsKept() {
        saveSession()
        launch()
        click("NOTES")
        click("4★")
        see("Rating saved")
        assertEquals(mapOf("ann@example.com" to 4), backend.ratings["notes"])
    }

    @Test fun favouriteStaysSaved() {
        val activity = launch()
        click("NOTES")
        click("Save to favourites")
        activity.recreate()
        click("NOTES")
        see("Saved to favourites")
    }

    @Test fun registerSignOutAndSignInAgain() {
        launch()
        click("Profile")
        click("Create an account")
        type("Name", "Ann")
        type("E-mail", "ann@example.com")
        type("Password", "secret")
        click("Register")
        see("Signed in as Ann")
        click("Sign out")
        compose.waitUntil { backend.tokens.isEmpty() }
        assertTrue(preferences.all.isEmpty())
        click("I have an account")
        type("Password", "wrong")
        click("Sign in")
        see("Wrong e-mail or password")
        type("Password", "secret")
        click("Sign in")
        see("Signed in as Ann")
    }

    @Test fun relaunchRestoresTheSavedSession() {
        saveSession()
        launch()
        click("Profile")
        see("Signed in as Ann")
    }

    @Test fun authLinkSignsInAtStartAndThroughNewIntent() {
        val activity = launch(googleLink())
        see("Signed in as Google User")
        click("Sign out")
        click("Sign in with Google")
        getInstrumentation().callActivityOnNewIntent(activity.get(), googleLink(shadowOf(activity.get()).nextStartedActivity.dataString!!))
        see("Signed in as Google User")
    }

    @Test fun accountButtonsOpenTheirPages() {
        saveSession()
        val activity = shadowOf(launch().get())
        click("Profile")
        for ((label, path) in mapOf("My library" to "/account", "Privacy policy" to "/privacy", "Delete account" to "/account/delete")) {
            click(label)
            assertEquals(backend.url + path, activity.nextStartedActivity.dataString)
        }
    }

    @Test fun newerReleaseIsOffered() {
        write(versionCode = 101)
        val activity = shadowOf(launch().get())
        see("Version v101")
        click("Download for Android")
        assertEquals("https://example.com/new.apk", activity.nextStartedActivity.dataString)
    }

    @Test fun currentReleaseIsNotOffered() {
        launch()
        click("Profile")
        see("Sign in with Google")
        absent("Version v100")
    }
}
