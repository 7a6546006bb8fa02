/*
 * Plain field holders for server data: a login token with account details, an order with its
 * verify URL, and a package with name and money.
 */
package com.github.shadowsocks.fragment.net.model

class Token {
    var token: String? = null
    var expiretime: String? = null
    var vip: String? = null
    var email: String? = null
    var userName: String? = null
}

class OrderInfo {
    var orderNo: String? = null
    var verifyUrl: String? = null
}

class PackageInfo {
    var packageid: String = ""
    var packageName: String? = null
    var money: String? = null
}
