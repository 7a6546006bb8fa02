// Stand-in for the phone's VPN layer and the native proxy, which are the device's: it carries no traffic,
// it only goes through a tunnel's states for the profile it is given and reports each one back.
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.State
import com.github.shadowsocks.database.Profile

object VpnTunnel {
    private val main = Handler(Looper.getMainLooper())

    fun start(profile: Profile, report: (State) -> Unit) {
        report(State.Connecting)
        main.post { report(State.Connected) }
    }

    fun stop(report: (State) -> Unit) {
        report(State.Stopping)
        main.post { report(State.Stopped) }
    }
}
