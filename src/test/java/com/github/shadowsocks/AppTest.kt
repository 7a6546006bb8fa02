/*
 * Base of the Robolectric tests: before each test it points UrlConfig at the local ApiServer and
 * MiFiServer through the apiUrl and mifiUrl properties. Tests seed a login straight into
 * preferences and launch activities. They then pump the main looper until the HTTP callbacks have
 * landed, and check the screen, the preferences or the servers' records.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.shadowsocks.utils.SPUtils
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ApiServer
import server.MiFiServer
import java.util.UUID

/** The stand-in servers on 127.0.0.1, started once; the settings point the app at them. */
object StandIns {
    /**
     * The servers start when StandIns is first touched and are shared by every test after that.
     */
    val api = ApiServer().also { it.start() }
    val mifi = MiFiServer("admin", "admin123").also { it.start() }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val api = StandIns.api
    val mifi = StandIns.mifi

    @Before
    fun pointAtStandIns() {
        // UrlConfig reads these properties on every call, so setting them before launch is enough.
        System.setProperty("apiUrl", api.url)
        System.setProperty("mifiUrl", mifi.url)
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /** Runs the main looper until the condition holds, while the HTTP calls run on their threads. */
    fun waitFor(condition: () -> Boolean) {
        // Up to 1000 rounds with 10 ms sleeps, about ten seconds, before the test fails.
        repeat(1000) {
            // Idling runs the tasks posted to the main thread, such as OkGo's success and error
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    fun startedBy(activity: Activity): String? {
        // Waits for a start, then consumes it, so the next call sees the following start.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component?.className
    }

    /**
     * commit writes synchronously, so the values are in place before the activity under test reads
     * them.
     */
    fun store(vararg values: Pair<String, Any?>) =
        SPUtils.getInstance().commit(values.map { it.first }.toTypedArray(), values.map { it.second }.toTypedArray())

    /**
     * As in SPUtils, the default picks the type, so Boolean keys need a Boolean default such as
     * false.
     */
    fun pref(key: String, default: Any = ""): Any? = SPUtils.getInstance().getSharedPreference(key, default)

    /** An account logged in as LoginActivity leaves it. */
    fun loginAccount(email: String, team: Boolean = false): ApiServer.Account {
        val account = ApiServer.Account(email, "secret", if (team) "member" else null)
        val token = UUID.randomUUID().toString()
        api.accounts[email] = account
        // The account goes into both maps so the server accepts the token sent in the "token"
        // header of later calls.
        api.tokens[token] = account
        store("isLogin" to true, "loginType" to "Account", "token" to token, "email" to email,
            "expiretime" to "2027-01-01 00:00", "isTeam" to team)
        return account
    }

    fun loginMiFi() {
        val token = UUID.randomUUID().toString()
        mifi.tokens.add(token)
        store("isLogin" to true, "loginType" to "MiFi", "token" to token)
    }

    /** What a screen shows: each visible text, or its hint when empty. */
    fun screen(activity: Activity): String {
        val lines = ArrayList<String>()
        fun walk(view: View) {
            // Hidden views and everything below them are left out.
            if (!view.isShown) return
            if (view is TextView) lines += "${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}"
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return lines.joinToString("\n")
    }
}
