package com.github.shadowsocks.fragment.net

import com.github.shadowsocks.utils.SPUtils

/**
 * Where the API server and the MiFi device answer. The settings apiUrl and mifiUrl (system properties)
 * point them at other addresses, such as the stand-in servers on this machine.
 */
object UrlConfig {
    /** The API host that LoginActivity.pingServer chose and stored under "server". */
    fun getBaseUrl(): String = System.getProperty("apiUrl")
        ?: ("https://" + SPUtils.getInstance().getSharedPreference("server", "api.alpha-host.example"))

    /** The MiFi device on its own Wi-Fi network. */
    fun getMiFiServer(): String = System.getProperty("mifiUrl") ?: "http://192.168.100.1:8080"
}
