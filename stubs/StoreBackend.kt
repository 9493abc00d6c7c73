// Stand-in for the app's catalog host and store backend, which can't be had here: serves both on one
// local port from a data file {"googleEnabled", "update", "items"}, read at each request, and keeps
// accounts, tokens, one-time codes and ratings in memory. Google's own sign-in is not rebuilt: the
// start page hands out a one-time code for one stand-in Google account.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.json.*

class StoreBackend(dataFile: File) {
    private val google = JSONObject().put("name", "Google User").put("email", "google@example.com")
    private val accounts = mutableMapOf("google@example.com" to google)
    val tokens = mutableMapOf<String, JSONObject>()
    private val codes = mutableSetOf<String>()
    val ratings = mutableMapOf<String, MutableMap<String, Int>>()
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            synchronized(this) {
                val data = JSONObject(dataFile.readText())
                val path = exchange.requestURI.path.also { requests += it }
                val request = JSONObject(exchange.requestBody.reader().readText().ifEmpty { "{}" })
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val account = accounts[request.optString("email")]
                val items = data.getJSONArray("items").let { items -> List(items.length()) { items.getJSONObject(it) } }
                val slug = path.split("/").getOrNull(3)
                fun session(account: JSONObject) = UUID.randomUUID().toString().let {
                    tokens[it] = account
                    200 to JSONObject(account.toString()).put("token", it).apply { remove("password") }
                }
                val (status, answer) = when (path.substringAfterLast("/")) {
                    "catalog.json" -> 200 to JSONArray(items.map { item ->
                        ratings[item.getString("slug")]?.let { item.put("rating", it.values.average()) } ?: item
                    })
                    "config" -> 200 to JSONObject().put("googleEnabled", data.getBoolean("googleEnabled")).put("update", data.get("update"))
                    "register" -> if (account != null) 409 to "This e-mail is taken" else session(request.also { accounts[it.getString("email")] = it })
                    "login" -> if (account != null && account.opt("password") == request.getString("password")) session(account) else 401 to "Wrong e-mail or password"
                    "start" -> UUID.randomUUID().toString().let {
                        codes += it
                        exchange.responseHeaders.add("Location", "alroto://auth?code=$it")
                        302 to null
                    }
                    "mobile" -> if (codes.remove(request.getString("code"))) session(google) else 401 to "Unknown or used code"
                    "logout" -> 204 to tokens.remove(token).let { null }
                    else -> when {
                        items.none { it.getString("slug") == slug } -> 404 to "No such app"
                        path.endsWith("/download") -> 200 to JSONObject().put("url", "$url/files/$slug.apk")
                        token !in tokens -> 401 to "Sign in first"
                        else -> 204 to ratings.getOrPut(slug!!) { mutableMapOf() }.put(tokens[token]!!.getString("email"), request.getInt("rating")).let { null }
                    }
                }
                val body = (if (answer is String) JSONObject().put("error", answer) else answer)?.toString()?.toByteArray()
                exchange.sendResponseHeaders(status, body?.size?.toLong() ?: -1)
                body?.let(exchange.responseBody::write)
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
