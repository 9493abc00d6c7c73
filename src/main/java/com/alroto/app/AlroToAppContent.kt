/*
 * Holds the app's top-level UI state and routes it to the screens. AlroToApp seeds the session
 * fields from the "alroto" SharedPreferences, loads the catalog and remote config once, and passes
 * each value with its setter into AlroToAppContent. AlroToAppContent picks a screen by tab index
 * and overlays a detail sheet when an item is selected. Signing in writes the session to
 * preferences, and signing out clears it. A download first asks the backend for a URL, then queues
 * it with DownloadManager, and opens the link in another app if queuing fails.
 */
package com.alroto.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AlroToApp(authCode: String?, onAuthCodeHandled: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("alroto", Context.MODE_PRIVATE) }
    var tab by remember { mutableIntStateOf(0) }
    var catalog by remember { mutableStateOf(listOf<CatalogItem>()) }
    var selectedItem by remember { mutableStateOf<CatalogItem?>(null) }
    // The stored values are read only on first composition; later changes arrive through the
    // setters passed to AlroToAppContent.
    var sessionToken by remember { mutableStateOf(preferences.getString("session_token", null)) }
    var accountName by remember { mutableStateOf(preferences.getString("display_name", null)) }
    var accountEmail by remember { mutableStateOf(preferences.getString("email", null)) }
    var downloadStatus by remember { mutableStateOf<String?>(null) }
    var googleEnabled by remember { mutableStateOf(false) }
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    // Runs once when AlroToApp enters composition. The two runCatching blocks are separate, so a
    // config failure still keeps a loaded catalog. Any missing or mistyped JSON key aborts the
    // whole config block, which leaves googleEnabled false and update null.
    LaunchedEffect(Unit) {
        runCatching { catalog = loadCatalog() }
        runCatching {
            val config = JSONObject(send("$backendBaseUrl/api/config"))
            googleEnabled = config.getBoolean("googleEnabled")
            update = with(config.getJSONObject("update")) { UpdateInfo(getString("mode"), getString("versionName"), getInt("versionCode"), getString("downloadUrl"), getString("releaseNotes")) }
        }
    }
    Scaffold(bottomBar = {
        NavigationBar {
            // The list order defines the tab indices 0 to 3 that the when in AlroToAppContent
            // switches on.
            listOf(R.string.tab_home, R.string.tab_categories, R.string.tab_downloads, R.string.tab_profile).forEachIndexed { index, label ->
                NavigationBarItem(tab == index, { tab = index }, {}, label = { Text(stringResource(label)) })
            }
        }
    }) { padding ->
        AlroToAppContent(
            padding, preferences, rememberCoroutineScope(), context, tab, { tab = it }, catalog, { catalog = it }, selectedItem, { selectedItem = it },
            sessionToken, { sessionToken = it }, accountName, { accountName = it }, accountEmail, { accountEmail = it }, downloadStatus, { downloadStatus = it }, googleEnabled,
        )
    }
    // The dialog appears only when the server's versionCode is strictly greater than the installed
    // one. For example, 12 against 11 shows it, while 11 against 11 hides it.
    update?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }?.let {
        // Dismissing clears update only when mode is not "required", so a required update keeps
        // the dialog on screen.
        AlertDialog({ if (it.mode != "required") update = null }, title = { Text(stringResource(R.string.version_info, it.versionName)) }, text = { Text(it.releaseNotes) }, confirmButton = {
            TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.downloadUrl))) }) { Text(stringResource(R.string.download_android)) }
        })
    }
}

/**
 * Holds no state of its own; every value arrives from AlroToApp together with the callback that
 * changes it.
 */
@Composable
private fun AlroToAppContent(
    padding: PaddingValues,
    preferences: SharedPreferences,
    scope: CoroutineScope,
    context: Context,
    tab: Int,
    onTab: (Int) -> Unit,
    catalog: List<CatalogItem>,
    onCatalog: (List<CatalogItem>) -> Unit,
    selectedItem: CatalogItem?,
    onSelected: (CatalogItem?) -> Unit,
    sessionToken: String?,
    onSession: (String?) -> Unit,
    accountName: String?,
    onAccountName: (String?) -> Unit,
    accountEmail: String?,
    onAccountEmail: (String?) -> Unit,
    downloadStatus: String?,
    onDownloadStatus: (String?) -> Unit,
    googleEnabled: Boolean,
) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        // Index 3 and any other value not matched above fall through to the profile screen.
        when (tab) {
            0 -> HomeScreen(catalog, onSelect = onSelected)
            1 -> CategoriesScreen(catalog, onSelect = onSelected)
            2 -> DownloadsScreen(downloadStatus)
            else -> {
                // Writes all three fields to preferences so that AlroToApp can restore them at its
                // next start.
                val saveAccount = remember(preferences) {
                    { session: AccountSession ->
                        onSession(session.token)
                        onAccountName(session.displayName)
                        onAccountEmail(session.email)
                        preferences.edit().putString("session_token", session.token).putString("display_name", session.displayName).putString("email", session.email).apply()
                    }
                }
                val startGoogle = remember(context) { { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$backendBaseUrl/api/auth/google/start?client=android"))) } }
                val openAccount = remember(context) { { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$backendBaseUrl/account"))) } }
                val openPrivacy = remember(context) { { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$backendBaseUrl/privacy"))) } }
                val deleteAccount = remember(context) { { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$backendBaseUrl/account/delete"))) } }
                // Keyed on sessionToken so the lambda captures the current token rather than the
                // one from an earlier composition.
                val signOut = remember(preferences, sessionToken) {
                    {
                        val token = sessionToken
                        onSession(null)
                        onAccountName(null)
                        onAccountEmail(null)
                        // clear() removes every key in the "alroto" preferences, not only the
                        // three session keys.
                        preferences.edit().clear().apply()
                        // The revocation runs in a new IO scope rather than the composition's
                        // scope, so leaving the screen does not cancel it. It runs after local
                        // state is already cleared.
                        if (token != null) CoroutineScope(Dispatchers.IO).launch { revokeSession(token) }
                    }
                }
                ProfileScreen(accountName, accountEmail, googleEnabled, saveAccount, startGoogle, openAccount, openPrivacy, deleteAccount, signOut)
            }
        }

        // The sheet is drawn inside the same Box, on top of whichever tab is showing.
        selectedItem?.let { item ->
            val token = sessionToken
            val closeDetail = remember { { onSelected(null) } }
            // Keyed on token so the download request carries the session current at this
            // composition.
            val startDownload = remember(scope, context, token) {
                { item: CatalogItem ->
                    onDownloadStatus(item.title)
                    onSelected(null)
                    scope.launch {
                        // runCatching turns any failure of requestDownload into null, which sends
                        // control to the else branch below.
                        val downloadUrl = runCatching { requestDownload(item.slug, token) }.getOrNull()
                        if (downloadUrl != null) {
                            val queued = runCatching {
                                val request = DownloadManager.Request(Uri.parse(downloadUrl))
                                    .setTitle(item.title)
                                    .setDescription("AlroTo Android package")
                                    .setMimeType("application/vnd.android.package-archive")
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "${item.slug}-${System.currentTimeMillis()}.apk")
                                val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                manager.enqueue(request)
                            }
                            // Hand the link to another app when DownloadManager can't take it
                            if (queued.isFailure) {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                            }
                        } else onDownloadStatus(null)
                    }
                }
            }
            DetailSheet(item, token, closeDetail, startDownload)
        }
    }
}
