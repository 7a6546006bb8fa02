package com.github.shadowsocks.utils

import java.io.IOException
import java.net.InetAddress

object PingUtil {
    /** The mean round trip to the host in ms over count tries, -1 when it does not answer. */
    fun getRTT(host: String, count: Int): Int = try {
        val address = InetAddress.getByName(host)
        val start = System.nanoTime()
        if ((1..count).all { address.isReachable(1000) }) ((System.nanoTime() - start) / 1_000_000 / count).toInt() else -1
    } catch (e: IOException) {
        -1
    }
}
