package com.github.shadowsocks.fragment.net

/** The API server's answer: code 0 is success, msg is the server's text. */
open class SimpleResult {
    var code = 0
    var msg: String? = null
}

class NetResult<T> : SimpleResult() {
    var data: T? = null
}
