/*
 * Compose screens for browsing the catalog, showing download status, viewing one item and managing
 * the account. They keep only local UI state (the search text, the view-all flag, the chosen
 * category and the favourite flag). Every action goes out through callbacks from the caller, which
 * owns the catalog, session and download status. ScreenColumn, Label and Title give each screen
 * the same scrolling, padded layout and text taken from string resources.
 */
package com.alroto.app

import android.content.Context
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.*

@Composable
private fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp), content = content)

@Composable
private fun Label(id: Int) = Text(stringResource(id))

@Composable
private fun Title(id: Int) = Text(stringResource(id), style = MaterialTheme.typography.titleLarge)

/**
 * A tapped card always passes its own item; the callback accepts null, but this card never sends
 * it.
 */
@Composable
private fun CatalogCard(item: CatalogItem, onSelect: (CatalogItem?) -> Unit) = Card({ onSelect(item) }) { Text(item.title, Modifier.padding(16.dp)) }

@Composable
fun HomeScreen(catalog: List<CatalogItem>, onSelect: (CatalogItem?) -> Unit) = ScreenColumn {
    var query by remember { mutableStateOf("") }
    var showAll by remember { mutableStateOf(false) }
    // An empty query keeps every item, since every title contains the empty string; matching
    // ignores case, so "ch" finds "CHESS".
    val found = catalog.filter { it.title.contains(query, ignoreCase = true) }
    Row {
        Image(painterResource(R.drawable.ic_launcher_brand), null)
        Title(R.string.app_name)
    }
    Label(R.string.app_tagline)
    Image(painterResource(R.drawable.app_artworks), null)
    Title(R.string.hero_title)
    Label(R.string.hero_safe)
    Label(R.string.hero_authorized)
    Label(R.string.home_subtitle)
    OutlinedTextField(query, { query = it }, placeholder = { Label(R.string.search_hint) })
    Title(R.string.featured)
    TextButton({ showAll = true }) { Label(R.string.view_all) }
    // Shows the first three matches until View all is pressed, then all of them; showAll is never
    // set back to false here, so with four matches the fourth stays hidden only until that press.
    found.take(if (showAll) found.size else 3).forEach { CatalogCard(it, onSelect) }
}

@Composable
fun CategoriesScreen(catalog: List<CatalogItem>, onSelect: (CatalogItem?) -> Unit) = ScreenColumn {
    var category by remember { mutableStateOf<String?>(null) }
    Title(R.string.categories_title)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        FilterChip(category == null, { category = null }, { Label(R.string.all) })
        // Gives one chip per distinct category, in the order each category first appears in the
        // catalog.
        catalog.map { it.category }.distinct().forEach { FilterChip(category == it, { category = it }, { Text(it) }) }
    }
    // With no chip chosen, category is null and null is in the list, so every item passes;
    // otherwise only items whose category equals the chosen one are shown.
    catalog.filter { category in listOf(null, it.category) }.forEach { CatalogCard(it, onSelect) }
}

@Composable
fun DownloadsScreen(downloadStatus: String?) = ScreenColumn {
    Title(R.string.downloads_title)
    // A null status shows the empty message; any other value is inserted into the waiting text.
    Text(downloadStatus?.let { stringResource(R.string.waiting_download, it) } ?: stringResource(R.string.no_downloads))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailSheet(item: CatalogItem, token: String?, closeDetail: () -> Unit, startDownload: (CatalogItem) -> Job) = ModalBottomSheet(closeDetail) {
    ScreenColumn {
        Text(item.title, style = MaterialTheme.typography.titleLarge)
        Text("${item.category} · ${item.version} · ${item.size} · ${item.downloads} · ${item.rating} ★")
        Text(item.description)
        Button({ startDownload(item) }) { Label(R.string.download_android) }
        val context = LocalContext.current
        // Favourites are kept in the private preferences file "favorites", keyed by each item's
        // slug, so they outlast both the sheet and the activity.
        val favorites = remember { context.getSharedPreferences("favorites", Context.MODE_PRIVATE) }
        // The flag is read from preferences only once, when this state is first remembered.
        var saved by remember { mutableStateOf(favorites.getBoolean(item.slug, false)) }
        // Saving only ever writes true and then disables the button, so this sheet offers no way
        // to remove a favourite.
        OutlinedButton({ favorites.edit().putBoolean(item.slug, true).apply(); saved = true }, enabled = !saved) {
            Label(if (saved) R.string.favorite_saved else R.string.favorite_save)
        }
    }
}

@Composable
fun ProfileScreen(
    accountName: String?, accountEmail: String?, googleEnabled: Boolean, saveAccount: (AccountSession) -> Unit, startGoogle: () -> Unit,
    openAccount: () -> Unit, openPrivacy: () -> Unit, deleteAccount: () -> Unit, signOut: () -> Unit,
) = ScreenColumn {
    Title(R.string.profile_title)
    // A non-null name alone selects the signed-in layout; the email is not checked.
    if (accountName != null) {
        Text(stringResource(R.string.account_signed_in, accountName))
        Text("$accountEmail")
        OutlinedButton(openAccount) { Label(R.string.account_library) }
        OutlinedButton(openPrivacy) { Label(R.string.account_privacy_policy) }
        OutlinedButton(deleteAccount) { Label(R.string.account_delete_account) }
        OutlinedButton(signOut) { Label(R.string.account_sign_out) }
    } else {
        Label(R.string.profile_message)
        Label(R.string.account_signed_out)
        if (googleEnabled) OutlinedButton(startGoogle) { Label(R.string.account_google) }
    }
    Title(R.string.about)
    Text(stringResource(R.string.version_info, BuildConfig.VERSION_NAME) + " " + stringResource(R.string.beta_label))
}
