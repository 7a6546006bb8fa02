/*
 * Drives SubscribeActivity against the test API server and the g_2 billing client. It checks the
 * package rows and that a click moves the selection mark. It checks that a buy with no purchase
 * leaves an unpaid order and the expiry unchanged, and that team accounts get a disabled buy
 * button. It checks that a purchase handed back by g_2.store marks the order paid and moves the
 * expiry forward. openSubscribe waits until a second row is bound, so each test starts with the
 * list loaded.
 */
package com.github.shadowsocks

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.g_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** The package list, the choice, and buying through the billing stand-in. */
class SubscribeTest : AppTest() {
    private fun openSubscribe(): SubscribeActivity {
        val subscribe = launch(SubscribeActivity::class.java)
        // The packages arrive through a background request, so position 1 has a view holder only
        // once both of ApiServer's packages are bound.
        waitFor { subscribe.findViewById<RecyclerView>(R.id.ryl_view).findViewHolderForAdapterPosition(1) != null }
        return subscribe
    }

    /**
     * The !! throws if the row at that position is not bound.
     */
    private fun SubscribeActivity.row(position: Int) =
        findViewById<RecyclerView>(R.id.ryl_view).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun packagesAreListedAndTheChoiceMoves() {
        loginAccount("list@mail.example")
        val subscribe = openSubscribe()
        // Row 0 is ApiServer's vip_month package: its name, then its money 4.99 shown with a USD
        // prefix.
        assertEquals("1 month", subscribe.row(0).findViewById<TextView>(R.id.text1).text.toString())
        assertEquals("USD 4.99", subscribe.row(0).findViewById<TextView>(R.id.text2).text.toString())
        assertEquals(View.VISIBLE, subscribe.row(0).findViewById<View>(R.id.icon).visibility)
        subscribe.row(1).performClick()
        // Runs the click's pending main-thread work before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, SubscribeActivity.selectedIndex)
        assertEquals(View.VISIBLE, subscribe.row(1).findViewById<View>(R.id.icon).visibility)
        assertEquals(View.INVISIBLE, subscribe.row(0).findViewById<View>(R.id.icon).visibility)
    }

    @Test
    fun anUnpaidBuyGrantsNothingAndTeamsCannotBuy() {
        val account = loginAccount("unpaid@mail.example")
        val expiry = account.expiry
        val subscribe = openSubscribe()
        subscribe.findViewById<View>(R.id.btCommit).performClick()
        // The order is made on the server by a background request, so the test waits for it to
        // appear.
        waitFor { api.orders.values.any { it.account == account } }
        shadowOf(Looper.getMainLooper()).idle()
        // With g_2.store at its default, the billing flow hands back no purchase, so the order
        // stays unpaid.
        assertFalse(api.orders.values.first { it.account == account }.paid)
        assertEquals(expiry, account.expiry)
        assertFalse(subscribe.isFinishing)
        loginAccount("team-buyer@mail.example", team = true)
        assertFalse(openSubscribe().findViewById<View>(R.id.btCommit).isEnabled)
    }

    @Test
    fun aPaidPurchaseIsVerifiedAndExtendsTheExpiry() {
        val account = loginAccount("paid@mail.example")
        val expiry = account.expiry
        // Every billing flow now returns one purchase with a non-empty token, which ApiServer's
        // verifyOrder requires before it marks an order paid.
        g_2.store = { listOf(Purchase("paid-token")) }
        try {
            val subscribe = openSubscribe()
            subscribe.findViewById<View>(R.id.btCommit).performClick()
            waitFor { subscribe.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(subscribe).resultCode)
            assertTrue(api.orders.values.first { it.account == account }.paid)
            // vip_month has 30 days, and ApiServer adds 30 × 86,400,000 ms to the later of the old
            // expiry and now. So the new expiry is at least the old one plus 2,592,000,000 ms.
            assertTrue(account.expiry >= expiry + 30 * 86_400_000L)
            assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(account.expiry)), pref("expiretime"))
        } finally {
            // store is a companion field shared by every test, so it is reset to no purchase even
            // when an assertion fails.
            g_2.store = { null }
        }
    }
}
