/*
 * Stores the application context in SPUtils before any screen runs and installs Timber debug
 * logging.
 */
package com.github.shadowsocks

import android.app.Application
import com.github.shadowsocks.utils.SPUtils
import timber.log.Timber

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        SPUtils.context = this
        Timber.plant(Timber.DebugTree())
    }
}
