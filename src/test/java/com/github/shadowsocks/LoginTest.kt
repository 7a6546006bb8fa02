/*
 * Drives the login and sign-up screens against the local servers and checks what lands in
 * preferences and in the servers' maps; it also tests the speed tester on its own. Each test seeds
 * a server account or none, fills fields and clicks. It then waits for a started activity or a
 * toast, since the answers arrive on OkGo's threads.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.fragment.SignUpActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.ApiServer
import server.LocalServer
import unnamed.OkHttpSpeedTester

/** Account, Google and MiFi login, the fastest server, sign-up. */
class LoginTest : AppTest() {
    /**
     * The user-name switch is on only when a user name is given, and the field is cleared
     * otherwise.
     */
    private fun LoginActivity.type(email: String, password: String, userName: String? = null) {
        findViewById<EditText>(R.id.etEmail).setText(email)
        findViewById<EditText>(R.id.etPassword).setText(password)
        findViewById<SwitchCompat>(R.id.btSwitch).isChecked = userName != null
        findViewById<EditText>(R.id.etUserName).setText(userName.orEmpty())
    }

    @Test
    fun accountLoginStoresTheAccountAndOpensMain() {
        api.accounts["team@mail.example"] = ApiServer.Account("team@mail.example", "secret", "member")
        val login = launch(LoginActivity::class.java)
        login.type("team@mail.example", "secret", "member")
        // Logging in with email, password and the matching user name must open MainActivity.
        login.btLogin.performClick()
        assertEquals(MainActivity::class.java.name, startedBy(login))
        // The stored token must be one the server issued, with vip "0", a non-empty expiretime and
        // isTeam true; password reads as empty, whether stored empty or not at all.
        assertTrue(api.tokens.containsKey(pref("token")))
        assertEquals("0", pref("vip"))
        assertTrue((pref("expiretime") as String).isNotEmpty())
        assertEquals(true, pref("isTeam", false))
        assertEquals("", pref("password"))
    }

    @Test
    fun loginRefusesWrongAndMissingInput() {
        api.accounts["bob@mail.example"] = ApiServer.Account("bob@mail.example", "secret")
        val login = launch(LoginActivity::class.java)
        login.type("bob@mail.example", "wrong")
        login.btLogin.performClick()
        // A wrong password must be answered with the refusal toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Wrong email, user name or password" }
        login.type("bob@mail.example", "secret", "member")
        login.btLogin.performClick()
        // The second try, with a user name, must also be refused; counting two toasts keeps the
        // wait from passing on the first toast.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("Wrong email, user name or password", ShadowToast.getTextOfLatestToast())
        val tokens = api.tokens.size
        // An empty password is refused on the device: the toast comes at once, no token is issued
        // and no screen starts.
        login.type("bob@mail.example", "")
        login.btLogin.performClick()
        assertEquals("please input password", ShadowToast.getTextOfLatestToast())
        assertEquals(tokens, api.tokens.size)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun savedValuesAreFilledAgain() {
        // isTeam true must make the user-name field visible again along with the filled values.
        store("email" to "carl@mail.example", "password" to "secret", "username" to "member", "isTeam" to true)
        val login = launch(LoginActivity::class.java)
        assertEquals("carl@mail.example", login.etEmail.text.toString())
        assertEquals("secret", login.etPassword.text.toString())
        assertEquals("member", login.etUserName.text.toString())
        assertEquals(View.VISIBLE, login.etUserName.visibility)
    }

    @Test
    fun googleSignInLogsInThroughTheServer() {
        val login = launch(LoginActivity::class.java)
        login.toSignInByGoogle.performClick()
        // The Google sign-in activity is answered with a made-up result carrying only an email
        // extra; the server must then hold a token for that account.
        val signIn = shadowOf(login).nextStartedActivity
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("email", "gina@mail.example"))
        assertEquals(MainActivity::class.java.name, startedBy(login))
        assertEquals(api.accounts["gina@mail.example"], api.tokens[pref("token")])
        assertEquals("gina@mail.example", pref("email"))
    }

    @Test
    fun miFiLoginShowsWhileTheDeviceAnswersAndStoresItsToken() {
        val login = launch(LoginActivity::class.java)
        // The MiFi button appears only once the device has answered, so the test waits for it
        // first.
        waitFor { login.btnMifiLogin.visibility == View.VISIBLE }
        login.type("admin", "admin123")
        login.btnMifiLogin.performClick()
        assertEquals(MainActivity::class.java.name, startedBy(login))
        assertEquals("MiFi", pref("loginType"))
        assertTrue(mifi.tokens.contains(pref("token")))
    }

    @Test
    fun speedTesterReturnsTheFirstServerThatAnswers() = runBlocking {
        // A local server that waits delay ms before answering "ok".
        class Answering(private val delay: Long) : LocalServer() {
            override fun answer(path: String, fields: Map<String, String>, token: String?): Any {
                Thread.sleep(delay)
                return "ok"
            }
        }
        val slow = Answering(1500).also { it.start() }
        val fast = Answering(0).also { it.start() }
        // The slow server takes 1.5 s and port 1 refuses, so the fast one must win although it is
        // listed last.
        val best = OkHttpSpeedTester().getFirstSuccessfulServer(listOf(slow.url, "http://127.0.0.1:1", fast.url))
        assertEquals(fast.url, best?.first)
        // With only a failing server, every answer is null and so is the result.
        assertNull(OkHttpSpeedTester().getFirstSuccessfulServer(listOf("http://127.0.0.1:1")))
        slow.stop()
        fast.stop()
    }

    @Test
    fun signUpRegistersANewEmailAndOpensLogin() {
        val signUp = launch(SignUpActivity::class.java)
        signUp.etEmail.setText("dora@mail.test")
        signUp.etPassword.setText("secret")
        signUp.etConfirmPassword.setText("other")
        signUp.btSignUp.performClick()
        // Mismatched passwords are refused on the device before any request is sent.
        assertEquals("password is incorrect", ShadowToast.getTextOfLatestToast())
        signUp.etConfirmPassword.setText("secret")
        signUp.btSignUp.performClick()
        assertEquals(LoginActivity::class.java.name, startedBy(signUp))
        assertEquals("secret", api.accounts["dora@mail.test"]?.password)
        // The same email a second time must be refused by the server.
        signUp.btSignUp.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Email already registered" }
    }
}
