/*
 * Fetches the catalog and calls the store backend over plain HttpURLConnection. Both base URLs sit
 * in top-level vars, so they can be pointed at another host. Every call goes through send, which
 * runs on the IO dispatcher and returns the response body as text, and the other functions parse
 * that text with org.json.
 */
package com.alroto.app

import java.net.*
import kotlinx.coroutines.*
import org.json.*

/** Catalog host and store backend. */
var catalogBaseUrl = BuildConfig.CATALOG_BASE_URL
var backendBaseUrl = "https://store-backend.example"

/** An answer outside 2xx throws. */
suspend fun send(url: String, token: String? = null, post: Boolean = false) = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    if (post) connection.requestMethod = "POST"
    // A code from 200 to 299 passes; any other code makes check throw IllegalStateException with
    // the message "HTTP <code>".
    check(connection.responseCode / 100 == 2) { "HTTP ${connection.responseCode}" }
    connection.inputStream.reader().readText()
}

suspend fun loadCatalog() = JSONArray(send("$catalogBaseUrl/catalog.json")).let { items ->
    List(items.length()) {
        with(items.getJSONObject(it)) {
            // Every field but rating is required, because getInt and getString throw on a missing
            // key; a missing or non-numeric rating becomes 5.0.
            CatalogItem(getInt("id"), getString("slug"), getString("title"), getString("category"), getString("version"), getString("size"), getString("downloads"), getString("description"), optDouble("rating", 5.0))
        }
    }
}

/** The app has signed out already, so a failure is left alone. */
suspend fun revokeSession(token: String) = runCatching { send("$backendBaseUrl/api/auth/logout", token, post = true) }

/**
 * A null token sends no Authorization header; the link is read from the response's "url" field,
 * and a missing field throws.
 */
suspend fun requestDownload(slug: String, token: String?) = JSONObject(send("$backendBaseUrl/api/apps/$slug/download", token, post = true)).getString("url")
