// Base of the stand-in servers (ApiServer, MiFiServer): a JDK HttpServer on 127.0.0.1 at a free port.
// Each request's fields come from its query and its form or JSON body; an answer is sent as JSON, a
// String as it is, and no answer is 404.
package server

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A node the servers offer. */
data class Node(val nodeid: String, val host: String, val name: String, val countryIcon: String, val running: Boolean = false)

abstract class LocalServer {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange ->
            val fields = HashMap<String, String>()
            form(exchange.requestURI.rawQuery, fields)
            val body = exchange.requestBody.readBytes().decodeToString()
            if (body.startsWith("{")) {
                JsonParser.parseString(body).asJsonObject.entrySet()
                    .forEach { (key, value) -> if (value.isJsonPrimitive) fields[key] = value.asString }
            } else {
                form(body, fields)
            }
            val answer = synchronized(this) { answer(exchange.requestURI.path, fields, exchange.requestHeaders.getFirst("token")) }
            val bytes = (answer as? String ?: Gson().toJson(answer)).toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    protected abstract fun answer(path: String, fields: Map<String, String>, token: String?): Any?

    private fun form(text: String?, fields: MutableMap<String, String>) {
        text?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val pair = it.split("=", limit = 2)
            fields[URLDecoder.decode(pair[0], "UTF-8")] = URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
    }
}
