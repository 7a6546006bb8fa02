// Stand-in for the MiFi device's server, which is a device (see LocalServer): /alive, login with the
// device's user and password, its settings, its nodes, and the start and stop of a node, all in memory.
// Answers are {"code":0,"message":"...","data":...}; the login answer carries "token".
package server

import java.util.UUID

class MiFiServer(private val user: String, private val password: String) : LocalServer() {
    val tokens = HashSet<String>()
    var settings: Map<String, String>? = null
    var running: String? = null
    val nodes = listOf(Node("sg1", "127.0.0.6", "Singapore", "新加坡"), Node("jp3", "127.0.0.7", "Osaka", "日本"))

    override fun answer(path: String, fields: Map<String, String>, token: String?): Any? = when {
        path == "/alive" -> "true"
        path == "/lkt/login" -> if (fields["username"] == user && fields["password"] == password) {
            val newToken = UUID.randomUUID().toString()
            tokens.add(newToken)
            mapOf("code" to 0, "message" to "ok", "token" to newToken)
        } else {
            result(1, "Wrong user name or password")
        }
        fields["token"] !in tokens -> result(401, "Please login again")
        path == "/lkt/setting" -> {
            settings = fields - "token"
            result(0, "ok")
        }
        path == "/lkt/nodes" -> result(0, "ok", nodes.map { it.copy(running = it.nodeid == running) })
        path == "/lkt/start" -> if (nodes.any { it.nodeid == fields["nodeid"] }) {
            running = fields["nodeid"]
            result(0, "ok")
        } else {
            result(2, "No such node")
        }
        path == "/lkt/stop" -> {
            running = null
            result(0, "ok")
        }
        else -> null
    }

    private fun result(code: Int, message: String, data: Any? = null) = mapOf("code" to code, "message" to message, "data" to data)
}
