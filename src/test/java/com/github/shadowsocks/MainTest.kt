/*
 * Drives MainActivity with its pages and drawer, SettingActivity and FeedbackActivity against the
 * local servers. Account tests expect four nodes from the API server and MiFi tests two from the
 * device. Each test waits for that count before acting, then follows state changes through
 * MainActivity.state and the views shown.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.preference.DataStore
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The main screen, the drawer, settings and feedback. */
class MainTest : AppTest() {
    /**
     * Clearing the list first means the wait passes only once this activity's query has answered.
     */
    private fun openMain(nodes: Int): MainActivity {
        ProfileManager.activeProfiles = null
        val main = launch(MainActivity::class.java)
        waitFor { ProfileManager.activeProfiles?.size == nodes }
        return main
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read false.
     */
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun randomConnectTakesANodeOfTheSavedCountryAndStops() {
        loginAccount("main@mail.example")
        // With random on and a saved country, start must connect a node of that country without
        // showing the node list.
        store("random" to true, "country" to "美国")
        val main = openMain(4)
        assertTrue(main.findViewById<SwitchCompat>(R.id.btSwitch).isChecked)
        main.findViewById<View>(R.id.fab_start).performClick()
        waitFor { main.state == State.Connected }
        // Once connected, the node's name and flag must show, and the start button must give way
        // to the connect button and the node row.
        assertEquals("Los Angeles", main.findViewById<TextView>(android.R.id.text2).text.toString())
        assertEquals(R.drawable.ic_us, shadowOf(main.findViewById<ImageView>(R.id.img_icon).drawable).createdFromResId)
        assertTrue(main.visible(R.id.fab_connect) && main.visible(R.id.profileItem))
        assertFalse(main.visible(R.id.fab_start))
        main.findViewById<View>(R.id.fab_connect).performClick()
        waitFor { main.state == State.Stopped }
        assertTrue(main.visible(R.id.fab_start))
        // After stopping in random mode, the chosen profile id must be back to 0.
        assertEquals(0L, DataStore.profileId)
    }

    @Test
    fun connectWithoutRandomOpensTheNodesAndATapConnects() {
        loginAccount("pick@mail.example")
        val main = openMain(4)
        main.findViewById<View>(R.id.fab_start).performClick()
        waitFor { main.supportFragmentManager.findFragmentById(android.R.id.content) is ProfilesFragment }
        val list = main.findViewById<ListView>(R.id.list)
        // Position 1 is the second node, which ProfileManager numbered 2, so its nodeid must be
        // "jp2".
        list.performItemClick(null, 1, 0)
        waitFor { main.state == State.Connected && main.visible(R.id.fab_connect) }
        assertEquals("jp2", ProfileManager.getProfile(DataStore.profileId)?.nodeid)
        main.findViewById<View>(R.id.fab_connect).performClick()
        waitFor { main.state == State.Stopped }
    }

    @Test
    fun randomSwitchIsKept() {
        loginAccount("keep@mail.example")
        // One click flips the switch; a new MainActivity must still show it on.
        openMain(4).findViewById<SwitchCompat>(R.id.btSwitch).performClick()
        assertTrue(openMain(4).findViewById<SwitchCompat>(R.id.btSwitch).isChecked)
    }

    @Test
    fun miFiConnectAndStopGoToTheDevice() {
        loginMiFi()
        store("random" to true)
        val main = openMain(2)
        main.findViewById<View>(R.id.fab_start).performClick()
        waitFor { main.state == State.Connected }
        // The device must run the very node whose id the app stored.
        assertEquals(ProfileManager.getProfile(DataStore.profileId)?.nodeid, mifi.running)
        main.findViewById<View>(R.id.fab_connect).performClick()
        waitFor { main.state == State.Stopped }
        // After stopping, the device must run no node.
        assertNull(mifi.running)
    }

    @Test
    fun drawerHeaderAndEntries() {
        loginAccount("menu@mail.example")
        val main = openMain(4)
        val navigation = main.findViewById<NavigationView>(R.id.navigation)
        val header = navigation.getHeaderView(0)
        assertEquals("menu@mail.example", header.findViewById<TextView>(R.id.drawer_title).text.toString())
        // The header shows the stored email and ends with the stored expiretime.
        assertTrue(header.findViewById<TextView>(R.id.drawer_desc).text.endsWith("2027-01-01 00:00"))
        fun select(id: Int) {
            main.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(id, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        select(R.id.profiles)
        assertTrue(main.supportFragmentManager.findFragmentById(android.R.id.content) is ProfilesFragment)
        // Back from the node list returns to the main page.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        select(R.id.home)
        assertTrue(main.supportFragmentManager.findFragmentById(android.R.id.content) is MainFragment)
        select(R.id.globalSettings)
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        select(R.id.subscriptions)
        val subscribe = shadowOf(main).nextStartedActivity
        assertEquals(SubscribeActivity::class.java.name, subscribe.component?.className)
        // A new expiretime stored before the subscription result must reach the header through the
        // subscribe callback.
        store("expiretime" to "2028-02-02 00:00")
        shadowOf(main).receiveResult(subscribe, Activity.RESULT_OK, null)
        val desc = main.findViewById<NavigationView>(R.id.navigation).getHeaderView(0).findViewById<TextView>(R.id.drawer_desc)
        assertTrue(desc.text.endsWith("2028-02-02 00:00"))
        select(R.id.logout)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // Reading with default true proves that false was written rather than missing.
        assertEquals(false, pref("isLogin", true))
        assertTrue(main.isFinishing)
    }

    @Test
    fun miFiNodeDialogChecksItsFieldsAndSendsTheSettings() {
        loginMiFi()
        val main = openMain(2)
        // For a MiFi login the settings entry opens a dialog instead of SettingActivity.
        main.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.globalSettings, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val node = dialog.findViewById<EditText>(R.id.et_node)
        node.setText("")
        dialog.findViewById<View>(R.id.btn_connect).performClick()
        // An empty node name is refused with an error on the field, and the dialog stays open.
        assertEquals("请输入节点名称", node.error)
        assertTrue(dialog.isShowing)
        node.setText("sg1")
        dialog.findViewById<View>(R.id.btn_connect).performClick()
        assertFalse(dialog.isShowing)
        // The device must receive the node as default_node, with disabled set to "1".
        waitFor { mifi.settings?.get("default_node") == "sg1" }
        assertEquals("1", mifi.settings?.get("disabled"))
        // After the list is cleared and the fake clock advanced 2 s, the test expects the list to
        // be refilled, so a node query must follow a successful setting within that time.
        ProfileManager.activeProfiles = null
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { ProfileManager.activeProfiles?.size == 2 }
        // Leaving the main screen within the 2 s after a setting succeeds
        main.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.globalSettings, 0)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btn_connect).performClick()
        // The progress dialog is the latest alert right after the click; once it closes, the
        // setting has been answered.
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        waitFor { !progress.isShowing }
        main.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.profiles, 0)
        // Running the 2 s of delayed work after switching to the node page must not fail with
        // MainFragment gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun settingsKeepTheRouteModeAndDns() {
        // Keeping the controller lets the first screen be paused, stopped and destroyed, so its
        // values must survive the screen's end.
        val first = Robolectric.buildActivity(SettingActivity::class.java).setup()
        val all = first.get().findViewById<SwitchCompat>(R.id.allRoute)
        val pac = first.get().findViewById<SwitchCompat>(R.id.pacRoute)
        assertTrue(all.isChecked && !pac.isChecked)
        // The two route switches exclude each other.
        pac.isChecked = true
        assertFalse(all.isChecked)
        first.get().findViewById<EditText>(R.id.dns).setText("dns.example")
        first.pause().stop().destroy()
        val second = launch(SettingActivity::class.java)
        assertTrue(second.findViewById<SwitchCompat>(R.id.pacRoute).isChecked)
        assertFalse(second.findViewById<SwitchCompat>(R.id.allRoute).isChecked)
        assertEquals("dns.example", second.findViewById<EditText>(R.id.dns).text.toString())
    }

    @Test
    fun feedbackPostsTheChosenChoiceForTheNode() {
        loginAccount("feedback@mail.example")
        val feedback = launch(FeedbackActivity::class.java, Intent().putExtra("nodeid", "jp1"))
        val list = feedback.findViewById<RecyclerView>(R.id.ryl_view)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The tap on row 1 must set the shared selectedIndex.
        assertEquals(1, FeedbackActivity.selectedIndex)
        feedback.findViewById<View>(R.id.btCommit).performClick()
        waitFor { feedback.isFinishing }
        // The server records the posted fields; row 1 of the choices is "Slow".
        assertEquals(mapOf("nodeid" to "jp1", "content" to "Slow"), api.feedback.last())
    }
}
