package com.alroto.app

import android.content.Context
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.*
import androidx.compose.ui.text.input.*
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.*

@Composable
private fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp), content = content)

@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.titleLarge)

@Composable
private fun CatalogCard(item: CatalogItem, onSelect: (CatalogItem?) -> Unit) = Card({ onSelect(item) }, Modifier.fillMaxWidth()) {
    Text(item.title, Modifier.padding(12.dp, 12.dp, 12.dp, 0.dp), style = MaterialTheme.typography.titleMedium)
    Text("${item.category} · ${item.rating} ★", Modifier.padding(12.dp))
}

@Composable
fun HomeScreen(catalog: List<CatalogItem>, onSelect: (CatalogItem?) -> Unit) = ScreenColumn {
    var query by remember { mutableStateOf("") }
    var showAll by remember { mutableStateOf(false) }
    val found = catalog.filter { it.title.contains(query, ignoreCase = true) }
    Row {
        Image(painterResource(R.drawable.ic_launcher_brand), null, Modifier.size(48.dp))
        Column(Modifier.padding(start = 8.dp)) {
            Title(stringResource(R.string.app_name))
            Text(stringResource(R.string.app_tagline))
        }
    }
    Image(painterResource(R.drawable.app_artworks), null, Modifier.fillMaxWidth())
    Title(stringResource(R.string.hero_title))
    Text(stringResource(R.string.hero_safe))
    Text(stringResource(R.string.hero_authorized))
    Text(stringResource(R.string.home_subtitle))
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text(stringResource(R.string.search_hint)) })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Title(stringResource(R.string.featured))
        TextButton({ showAll = true }) { Text(stringResource(R.string.view_all)) }
    }
    found.take(if (showAll) found.size else 3).forEach { CatalogCard(it, onSelect) }
}

@Composable
fun CategoriesScreen(catalog: List<CatalogItem>, onSelect: (CatalogItem?) -> Unit) = ScreenColumn {
    var category by remember { mutableStateOf<String?>(null) }
    Title(stringResource(R.string.categories_title))
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
        FilterChip(category == null, { category = null }, { Text(stringResource(R.string.all)) })
        catalog.map { it.category }.distinct().forEach { FilterChip(category == it, { category = it }, { Text(it) }) }
    }
    catalog.filter { category in listOf(null, it.category) }.forEach { CatalogCard(it, onSelect) }
}

@Composable
fun DownloadsScreen(downloadStatus: String?) = ScreenColumn {
    Title(stringResource(R.string.downloads_title))
    Text(downloadStatus?.let { stringResource(R.string.waiting_download, it) } ?: stringResource(R.string.no_downloads))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailSheet(item: CatalogItem, token: String?, closeDetail: () -> Unit, startDownload: (CatalogItem) -> Job) =
    ModalBottomSheet(closeDetail, sheetState = rememberModalBottomSheetState(true)) {
        val preferences = LocalContext.current.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val favorites = preferences.getStringSet("favorites", setOf())!!
        var favorite by remember { mutableStateOf(item.slug in favorites) }
        var ratingMessage by remember { mutableStateOf<Int?>(null) }
        val scope = rememberCoroutineScope()
        ScreenColumn {
            Title(item.title)
            Text("${item.category} · ${item.version} · ${item.size} · ${item.downloads} · ${item.rating} ★")
            Text(item.description)
            Button({ startDownload(item) }) { Text(stringResource(R.string.download_android)) }
            Text(stringResource(R.string.rating_title))
            Row {
                for (stars in 1..5) TextButton({
                    if (token == null) ratingMessage = R.string.rating_login_required
                    else scope.launch { runCatching { send("$backendBaseUrl/api/apps/${item.slug}/rating", token, mapOf("rating" to stars)) }.onSuccess { ratingMessage = R.string.rating_saved } }
                }) { Text("$stars★") }
            }
            ratingMessage?.let { Text(stringResource(it)) }
            if (favorite) Text(stringResource(R.string.favorite_saved))
            else OutlinedButton({ preferences.edit().putStringSet("favorites", favorites + item.slug).apply(); favorite = true }) { Text(stringResource(R.string.favorite_save)) }
        }
    }

@Composable
fun ProfileScreen(
    accountName: String?,
    accountEmail: String?,
    googleEnabled: Boolean,
    saveAccount: (AccountSession) -> Unit,
    startGoogle: () -> Unit,
    openAccount: () -> Unit,
    openPrivacy: () -> Unit,
    deleteAccount: () -> Unit,
    signOut: () -> Unit,
) = ScreenColumn {
    var registering by remember { mutableStateOf(false) }
    val fields = remember { mutableStateListOf("", "", "") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Title(stringResource(R.string.profile_title))
    if (accountName != null) {
        Text(stringResource(R.string.account_signed_in, accountName))
        Text("$accountEmail")
        mapOf(R.string.account_library to openAccount, R.string.account_privacy_policy to openPrivacy, R.string.account_delete_account to deleteAccount, R.string.account_sign_out to signOut)
            .forEach { (label, action) -> OutlinedButton(action) { Text(stringResource(label)) } }
    } else {
        Text(stringResource(R.string.profile_message))
        Text(stringResource(R.string.account_signed_out))
        // name, e-mail and password; the name only while registering
        listOf(R.string.account_name, R.string.account_email, R.string.account_password).forEachIndexed { index, label ->
            if (index > 0 || registering) OutlinedTextField(fields[index], { fields[index] = it }, label = { Text(stringResource(label)) },
                visualTransformation = if (index == 2) PasswordVisualTransformation() else VisualTransformation.None)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val (name, email, password) = fields
        Button({
            scope.launch {
                runCatching {
                    if (registering) authenticate("register", "name" to name, "email" to email, "password" to password)
                    else authenticate("login", "email" to email, "password" to password)
                }.onSuccess(saveAccount).onFailure { error = it.message }
            }
        }, enabled = email.isNotEmpty() && password.isNotEmpty() && (name.isNotEmpty() || !registering)) {
            Text(stringResource(if (registering) R.string.account_register else R.string.account_sign_in))
        }
        TextButton({ registering = !registering }) { Text(stringResource(if (registering) R.string.account_switch_login else R.string.account_switch_register)) }
        if (googleEnabled) OutlinedButton(startGoogle) { Text(stringResource(R.string.account_google)) }
    }
    Title(stringResource(R.string.about))
    Text(stringResource(R.string.version_info, BuildConfig.VERSION_NAME) + " " + stringResource(R.string.beta_label))
}
