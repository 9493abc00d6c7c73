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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
        when (tab) {
            0 -> HomeScreen(catalog, onSelect = onSelected)
            1 -> CategoriesScreen(catalog, onSelect = onSelected)
            2 -> DownloadsScreen(downloadStatus)
            else -> {
                val saveAccount = remember(preferences) {
                    { session: AccountSession ->
                        onSession(session.token)
                        onAccountName(session.displayName)
                        onAccountEmail(session.email)
                        preferences.edit().putString("session_token", session.token).putString("display_name", session.displayName).putString("email", session.email).apply()
                    }
                }
                val startGoogle = remember(context) { { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://store-backend.example/api/auth/google/start?client=android"))) } }
                val openAccount = remember(context) { { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://store-backend.example/account"))) } }
                val openPrivacy = remember(context) { { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://store-backend.example/privacy"))) } }
                val deleteAccount = remember(context) { { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://store-backend.example/account/delete"))) } }
                val signOut = remember(preferences, sessionToken) {
                    {
                        val token = sessionToken
                        onSession(null)
                        onAccountName(null)
                        onAccountEmail(null)
                        preferences.edit().clear().apply()
                        if (token != null) CoroutineScope(Dispatchers.IO).launch { revokeSession(token) }
                    }
                }
                ProfileScreen(accountName, accountEmail, googleEnabled, saveAccount, startGoogle, openAccount, openPrivacy, deleteAccount, signOut)
            }
        }

        selectedItem?.let { item ->
            val token = sessionToken
            val closeDetail = remember { { onSelected(null) } }
            val startDownload = remember(scope, context, token) {
                { item: CatalogItem ->
                    onDownloadStatus(item.title)
                    onSelected(null)
                    scope.launch {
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
                        }
                    }
                }
            }
            DetailSheet(item, token, closeDetail, startDownload)
        }
    }
}
