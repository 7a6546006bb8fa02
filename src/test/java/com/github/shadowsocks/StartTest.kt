/*
 * Checks which screen the splash screen starts: LoginActivity for a new user, MainActivity after
 * an account login, and after a MiFi login MainActivity only while the device can be reached.
 */
package com.github.shadowsocks

import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.fragment.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Where the start screen leads. newUserLandsOnLogin is also the README's start: it prints the screen a new user lands on. */
class StartTest : AppTest() {
    @Test
    fun newUserLandsOnLogin() {
        val splash = launch(SplashActivity::class.java)
        assertEquals(LoginActivity::class.java.name, startedBy(splash))
        // The splash is expected to finish itself as it hands over to the login screen.
        assertTrue(splash.isFinishing)
        println("Landed on LoginActivity:\n" + screen(launch(LoginActivity::class.java)))
    }

    @Test
    fun accountLoginStartsOnMain() {
        loginAccount("start@mail.example")
        assertEquals(MainActivity::class.java.name, startedBy(launch(SplashActivity::class.java)))
    }

    @Test
    fun miFiLoginStartsOnMainOnlyWhileTheDeviceAnswers() {
        loginMiFi()
        assertEquals(MainActivity::class.java.name, startedBy(launch(SplashActivity::class.java)))
        // This points the mifiUrl property at port 1 on this machine, where the test expects no
        // device to answer. The splash should then fall back to LoginActivity.
        System.setProperty("mifiUrl", "http://127.0.0.1:1")
        assertEquals(LoginActivity::class.java.name, startedBy(launch(SplashActivity::class.java)))
    }
}
