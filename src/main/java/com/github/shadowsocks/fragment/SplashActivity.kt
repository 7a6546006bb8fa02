/*
 * Routes the user at launch based on stored login state. A user who is not logged in goes to the
 * login screen. A stored login type of "MiFi" first asks the MiFi server whether it is alive, and
 * any other logged-in type goes straight to the main screen. Each route that starts the next
 * screen also finishes this one.
 */
package com.github.shadowsocks.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.github.shadowsocks.MainActivity
import com.github.shadowsocks.R
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.JsonCallback
import com.github.shadowsocks.utils.SPUtils
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import timber.log.Timber

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_splash)

        // The condition never turns false, so the system splash stays over the activity until it
        // finishes.
        splashScreen.setKeepOnScreenCondition { true }

        // Stored values are cast directly; the defaults false and an empty string apply when the
        // keys are absent.
        var isLogin: Boolean = SPUtils.getInstance().getSharedPreference("isLogin", false) as Boolean
        if (isLogin) {
            var loginType = SPUtils.getInstance().getSharedPreference("loginType", "") as String
            if ("MiFi" == loginType) {
                queryMifiStatus()
                return
            } else {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
                return
            }
        } else {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
            return
        }
    }

    /**
     * Any body other than exactly "true" sends the user to login. A request error does the same,
     * so an unreachable server also leads to the login screen.
     */
    private fun queryMifiStatus() {
        OkGo.get<String>(UrlConfig.getMiFiServer() + "/alive")
            .tag(this)
            .headers("Content-Type", "application/json")
            .execute(object : JsonCallback<String>() {
                override fun onError(response: Response<String>?) {
                    super.onError(response)
                    Timber.d("get mifi alive error", response)
                    val intent = Intent(this@SplashActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                override fun onSuccess(response: Response<String>?) {
                    response?.let {
                        Timber.d("get mifi alive", it.body())

                        if ("true" == it.body()) {
                            val intent = Intent(this@SplashActivity, MainActivity::class.java)
                            startActivity(intent)
                        } else {
                            val intent = Intent(this@SplashActivity, LoginActivity::class.java)
                            startActivity(intent)
                        }
                        finish()
                    }
                }
            })
    }
}
