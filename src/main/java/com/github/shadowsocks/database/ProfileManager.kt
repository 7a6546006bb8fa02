package com.github.shadowsocks.database

/** A node of the node list; id is its place in the list, from 1. */
class Profile {
    var id = 0L
    var nodeid: String? = null
    var host = ""
    var name = ""
    var countryIcon = ""
    /** Set by the MiFi device on the node it runs. */
    var running = false

    val formattedName get() = name.ifEmpty { host }
}

/** The nodes of the last node-list query. */
object ProfileManager {
    var activeProfiles: List<Profile>? = null
        set(value) {
            value?.forEachIndexed { index, profile -> profile.id = index + 1L }
            field = value
        }

    fun getProfile(id: Long) = activeProfiles?.firstOrNull { it.id == id }
}
