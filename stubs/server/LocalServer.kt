// Stands in for the download servers the app reads (GitHub's API and raw files, the driver CDN): serves a folder on localhost.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * A URL path is a path under [root], so one server answers for all three hosts:
 * `https://raw.githubusercontent.com/<owner>/<repo>/<ref>/<path>` and
 * `https://cdn.downloads.example/<path>` become `<url>/<same path>`, and GitHub's folder listing
 * `/repos/<owner>/<repo>/git/trees/<ref>:<dir>` lists `<root>/<owner>/<repo>/<ref>/<dir>` as
 * `{"tree": [{"path", "type", "size"}]}`.
 */
class LocalServer(private val root: File) : Closeable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val treePath = Regex("^/repos/([^/]+)/([^/]+)/git/trees/([^:]+):(.*)$")

    val url: String get() = "http://localhost:${http.address.port}"

    init {
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
        http.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8")
        val listing = treePath.find(path)?.groupValues
        val body = if (listing != null) {
            val dir = File(root, listing.subList(1, 5).joinToString("/"))
            dir.listFiles()?.sortedBy { it.name }?.let { files ->
                JSONObject().put("tree", JSONArray(files.map {
                    JSONObject().put("path", it.name).put("type", if (it.isDirectory) "tree" else "blob").put("size", it.length())
                })).toString().toByteArray()
            }
        } else {
            File(root, path).takeIf { it.isFile }?.readBytes()
        }
        if (body == null) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1)
            return
        }
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = http.stop(0)
}
