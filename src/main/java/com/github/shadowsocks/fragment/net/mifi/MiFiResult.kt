package com.github.shadowsocks.fragment.net.mifi

/** The MiFi device's answer: code 0 is success, message is the device's text. */
open class MiFiResult<T> {
    var code = 0
    var message: String? = null
    var data: T? = null
}

class MiFiTokenResult : MiFiResult<Any>() {
    var token: String? = null
}
