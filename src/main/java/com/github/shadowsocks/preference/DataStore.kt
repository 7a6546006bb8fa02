/*
 * Typed properties over SPUtils: each getter reads its key with a default of the matching type,
 * and each setter writes through apply, which saves in the background.
 */
package com.github.shadowsocks.preference

import com.github.shadowsocks.utils.SPUtils

object DataStore {
    /** The chosen profile's id; 0 is none. */
    var profileId: Long
        get() = SPUtils.getInstance().getSharedPreference("profileId", 0L) as Long
        set(value) = SPUtils.getInstance().apply("profileId", value)

    var dnsServer: String
        get() = SPUtils.getInstance().getSharedPreference("dnsServer", "dns.google") as String
        set(value) = SPUtils.getInstance().apply("dnsServer", value)
}
