// Stand-in for the API server, which can't be had here (see LocalServer): accounts with passwords and team
// user names, tokens, expiry, packages, orders and their purchase check, nodes and feedback, all in memory.
// Answers are {"code":0,"msg":"...","data":...}; a code other than 0 is an error.
package server

import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID

class ApiServer : LocalServer() {
    /** A team account has the user name that its logins must give. */
    class Account(val email: String, val password: String, val userName: String? = null) {
        var expiry = System.currentTimeMillis()
        var vip = "0"
    }

    class Package(val packageid: String, val packageName: String, val money: String, val days: Int)

    class Order(val account: Account, val item: Package) {
        var paid = false
    }

    val accounts = HashMap<String, Account>()
    val tokens = HashMap<String, Account>()
    val orders = HashMap<String, Order>()
    val feedback = ArrayList<Map<String, String>>()
    val packages = listOf(Package("vip_month", "1 month", "4.99", 30), Package("vip_year", "1 year", "39.99", 365))
    val nodes = listOf(
        Node("jp1", "127.0.0.2", "Tokyo 1", "日本"), Node("jp2", "127.0.0.3", "Tokyo 2", "日本"),
        Node("us1", "127.0.0.4", "Los Angeles", "美国"), Node("hk1", "127.0.0.5", "Hong Kong", "香港"),
    )

    override fun answer(path: String, fields: Map<String, String>, token: String?): Any? {
        val email = fields["email"].orEmpty()
        val account = tokens[token]
        return when (path) {
            "/v1/signUp" -> if (accounts.containsKey(email)) fail(1, "Email already registered") else {
                accounts[email] = Account(email, fields["password"].orEmpty())
                ok(null)
            }
            "/v1/clientLogin" -> accounts[email]
                ?.takeIf { it.password == fields["password"] && it.userName == fields["username"] }
                ?.let { ok(login(it)) } ?: fail(2, "Wrong email, user name or password")
            "/v1/googleLogin" -> {
                val payload = Base64.getUrlDecoder().decode(fields["idtoken"].orEmpty().split(".")[1]).decodeToString()
                val googleEmail = JsonParser.parseString(payload).asJsonObject["email"].asString
                ok(login(accounts.getOrPut(googleEmail) { Account(googleEmail, "") }))
            }
            "/v1/verifyOrder" -> {
                val order = orders[fields["orderNo"]]
                if (order == null || order.paid || fields["purchaseToken"].isNullOrEmpty()) return fail(4, "Order not found or already paid")
                order.paid = true
                order.account.expiry = maxOf(order.account.expiry, System.currentTimeMillis()) + order.item.days * 86_400_000L
                order.account.vip = "1"
                ok(null)
            }
            "/v1/getPackageList", "/v1/getUserInfo", "/v1/getOrderNo", "/v1/getNodeList", "/v1/feedback" ->
                if (account == null) fail(401, "Please login again") else when (path) {
                    "/v1/getPackageList" -> ok(packages)
                    "/v1/getUserInfo" -> ok(info(account, token))
                    "/v1/getOrderNo" -> packages.firstOrNull { it.packageid == fields["packageid"] }?.let {
                        val orderNo = "O" + (orders.size + 1)
                        orders[orderNo] = Order(account, it)
                        ok(mapOf("orderNo" to orderNo, "verifyUrl" to "$url/v1/verifyOrder"))
                    } ?: fail(3, "No such package")
                    "/v1/getNodeList" -> ok(nodes)
                    else -> {
                        feedback.add(fields)
                        ok(null)
                    }
                }
            else -> null
        }
    }

    private fun login(account: Account): Map<String, String?> {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return info(account, token)
    }

    private fun info(account: Account, token: String?) = mapOf(
        "token" to token, "email" to account.email, "userName" to account.userName, "vip" to account.vip,
        "expiretime" to SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(account.expiry)),
    )

    private fun ok(data: Any?) = mapOf("code" to 0, "msg" to "ok", "data" to data)

    private fun fail(code: Int, msg: String) = mapOf("code" to code, "msg" to msg)
}
