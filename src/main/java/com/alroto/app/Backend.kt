package com.alroto.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.*
import org.json.*

/** The catalog host and the store backend; tests point both at the stand-in. */
var catalogBaseUrl = BuildConfig.CATALOG_BASE_URL
var backendBaseUrl = "https://store-backend.example"

/** GETs the address, or POSTs the body as JSON; an answer outside 2xx throws with the backend's error. */
suspend fun send(url: String, token: String? = null, body: Map<String, Any>? = null): String = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    body?.let { connection.doOutput = true; connection.outputStream.write(JSONObject(it).toString().toByteArray()) }
    if (connection.responseCode / 100 != 2) throw IOException(JSONObject(connection.errorStream.reader().readText()).getString("error"))
    connection.inputStream.reader().readText()
}

suspend fun loadCatalog() = JSONArray(send("$catalogBaseUrl/catalog.json")).let { items ->
    List(items.length()) {
        with(items.getJSONObject(it)) {
            CatalogItem(getInt("id"), getString("slug"), getString("title"), getString("category"), getString("version"), getString("size"), getString("downloads"), getString("description"), optDouble("rating", 5.0))
        }
    }
}

/** Register, login or mobile (the code of an alroto://auth link), each giving a session. */
suspend fun authenticate(path: String, vararg fields: Pair<String, String>) =
    JSONObject(send("$backendBaseUrl/api/auth/$path", body = mapOf(*fields))).run { AccountSession(getString("token"), getString("name"), getString("email")) }

/** The app has already forgotten the session, so a failure here is left alone. */
suspend fun revokeSession(token: String) {
    runCatching { send("$backendBaseUrl/api/auth/logout", token, mapOf()) }
}

suspend fun requestDownload(slug: String, token: String?) = JSONObject(send("$backendBaseUrl/api/apps/$slug/download", token, mapOf())).getString("url")
