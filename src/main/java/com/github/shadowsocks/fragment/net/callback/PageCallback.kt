package com.github.shadowsocks.fragment.net.callback

/** A screen that MainActivity tells of its events, such as "progress" on a service state change. */
interface PageCallback {
    fun callBack(type: String)
}
