// Stand-in for the catalog host and store backend, which can't be had here (see README).
package stubs

import com.sun.net.httpserver.*
import java.io.File
import java.net.InetSocketAddress
import org.json.*

/** Serves the data file as it is at each request. */
class StoreBackend(private val data: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/", ::answer)
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val store = JSONObject(data.readText())
        val items = store.remove("items") as JSONArray
        val path = exchange.requestURI.path
        val slug = path.split("/").getOrNull(3)
        val (status, answer) = when {
            path == "/catalog.json" -> 200 to items
            path == "/api/config" -> 200 to store
            path == "/api/auth/logout" -> 204 to null
            path.endsWith("/download") && (0 until items.length()).any { items.getJSONObject(it)["slug"] == slug } -> 200 to JSONObject().put("url", "$url/files/$slug.apk")
            else -> 404 to null
        }
        val body = answer?.toString()?.toByteArray()
        exchange.sendResponseHeaders(status, body?.size?.toLong() ?: -1)
        body?.let(exchange.responseBody::write)
        exchange.close()
    }

    fun stop() = server.stop(0)
}
