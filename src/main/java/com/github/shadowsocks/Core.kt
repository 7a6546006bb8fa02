package com.github.shadowsocks

import com.github.shadowsocks.bg.VpnTunnel
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

/** The VPN service's state; it can be stopped while it connects or is connected. */
enum class State(val canStop: Boolean = false) {
    Idle, Connecting(true), Connected(true), Stopping, Stopped
}

/** Runs the VPN service for the chosen profile through the tunnel and hands its state to the listener. */
object Core {
    var state = State.Idle
        private set
    var listener: ((State) -> Unit)? = null

    fun switchProfile(id: Long) {
        DataStore.profileId = id
    }

    fun startService() {
        ProfileManager.getProfile(DataStore.profileId)?.let { VpnTunnel.start(it, ::report) }
    }

    fun stopService() = VpnTunnel.stop(::report)

    private fun report(state: State) {
        this.state = state
        listener?.invoke(state)
    }
}
