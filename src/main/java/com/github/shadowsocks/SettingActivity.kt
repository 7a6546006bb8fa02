/*
 * Settings screen for choosing between all-traffic and PAC routing, kept under the "isPAC" key
 * through SPUtils, and for editing the DNS server held in DataStore. onCreate inflates the layout
 * before initView looks up the views, and the DNS text is written back only when the activity is
 * destroyed.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.SPUtils

class SettingActivity : AppCompatActivity() {

    lateinit var allSwitch: SwitchCompat
    lateinit var pacSwitch: SwitchCompat
    lateinit var dnsEdit: EditText

    private fun initView() {
        allSwitch = findViewById(R.id.allRoute)
        // The two route switches are mutually exclusive
        allSwitch.setOnCheckedChangeListener { _, isChecked ->
            pacSwitch.isChecked = !isChecked
        }
        // allSwitch's listener reads pacSwitch only when it fires, and no check change happens
        // before this assignment.
        pacSwitch = findViewById(R.id.pacRoute)
        pacSwitch.setOnCheckedChangeListener { _, isChecked ->
            allSwitch.isChecked = !isChecked
            // Only this listener saves the choice, which still covers both switches: checking
            // allSwitch unchecks pacSwitch, and that change commits false.
            SPUtils.getInstance().commit("isPAC", isChecked)
        }
        // Restoring the saved state fires the listeners. For example, a stored true checks
        // pacSwitch, which unchecks allSwitch and commits true again.
        if ((SPUtils.getInstance().getSharedPreference("isPAC", false)) as Boolean) {
            pacSwitch.isChecked = true
        } else {
            allSwitch.isChecked = true
        }

        dnsEdit = findViewById(R.id.dns)
        dnsEdit.setText(DataStore.dnsServer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initView()
    }

    override fun onDestroy() {
        // The typed text is stored as-is, at teardown rather than on each edit.
        DataStore.dnsServer = dnsEdit.text.toString()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finish the screen when the default up handling does nothing. Returning true marks the
        // event handled either way.
        if (!super.onSupportNavigateUp()) {
            finish()
        }
        return true
    }

}
