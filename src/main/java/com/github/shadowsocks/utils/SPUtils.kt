/*
 * A single instance wraps the SharedPreferences file "config", opened from the companion's context
 * on each access, so context must be set before first use or the lateinit read throws. Reads pick
 * the getter by the runtime type of the default. Writes pick the putter by the value's type, store
 * anything else as its string and remove the key for null. apply saves in the background, while
 * commit saves at once and returns whether it worked.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one preferences file. A value is read back as the type of the default it is asked with.
 */
class SPUtils private constructor() {
    companion object {
        /** Handed in by App before any screen runs. */
        lateinit var context: Context
        private val instance = SPUtils()

        fun getInstance() = instance
    }

    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("config", Context.MODE_PRIVATE)

    /**
     * The default decides the stored type asked for: 0L reads a Long, "" a String; asking for a
     * Boolean key with a String default makes SharedPreferences throw ClassCastException.
     */
    fun getSharedPreference(key: String, defaultValue: Any): Any? = when (defaultValue) {
        is Boolean -> preferences.getBoolean(key, defaultValue)
        is Int -> preferences.getInt(key, defaultValue)
        is Long -> preferences.getLong(key, defaultValue)
        is Float -> preferences.getFloat(key, defaultValue)
        else -> preferences.getString(key, defaultValue.toString())
    }

    fun apply(key: String, value: Any?) = edit(arrayOf(key), arrayOf(value)).apply()

    fun commit(key: String, value: Any?) = edit(arrayOf(key), arrayOf(value)).commit()

    fun apply(keys: Array<String>, values: Array<Any?>) = edit(keys, values).apply()

    fun commit(keys: Array<String>, values: Array<Any?>) = edit(keys, values).commit()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    /** A null value removes its key. */
    private fun edit(keys: Array<String>, values: Array<Any?>): SharedPreferences.Editor {
        val editor = preferences.edit()
        // Keys and values pair up by index, so values must be at least as long as keys, and extra
        // values are ignored. Other types, such as a Double 1.5, are stored as the string "1.5"
        // and must be read back with a String default.
        keys.forEachIndexed { index, key ->
            when (val value = values[index]) {
                null -> editor.remove(key)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                else -> editor.putString(key, value.toString())
            }
        }
        return editor
    }
}
