/*
 * Keeps its own copy of the service state, which Core.listener updates for account logins and MiFi
 * answers set directly; every change reaches the current page as a "progress" callback. On each
 * creation it queries the node list: from the API server for account logins, and from the device
 * for MiFi logins, where the node the device reports as running decides Connected or Stopped. Each
 * MiFi start or stop first shows a busy state, then queries the list again, so the final state is
 * whatever the device reports.
 */
package com.github.shadowsocks

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.fragment.net.NetResult
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.JsonCallback
import com.github.shadowsocks.fragment.net.callback.PageCallback
import com.github.shadowsocks.fragment.net.mifi.MiFiResult
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.SPUtils
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import org.json.JSONObject

/**
 * Holds the pages. Account logins connect through Core; MiFi logins have the MiFi device run the node.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Starts from Core's state so a recreated activity shows the running service; afterwards only
     * changeState writes it.
     */
    var state = Core.state

    /** 0 stopped, 100 connected, between while busy. */
    val stateProgress get() = when (state) {
        State.Connected -> 100
        State.Connecting, State.Stopping -> 50
        else -> 0
    }

    /**
     * Any stored loginType other than "Account", including none at all, is treated as a MiFi
     * login.
     */
    private val isAccount get() = SPUtils.getInstance().getSharedPreference("loginType", "") == "Account"
    private val mifiToken get() = SPUtils.getInstance().getSharedPreference("token", "") as String
    private val page get() = supportFragmentManager.findFragmentById(android.R.id.content)

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registering before the activity starts. On RESULT_OK from SubscribeActivity the drawer
     * header is refreshed, but only while MainFragment is the page shown.
     */
    private val subscribe = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) (page as? MainFragment)?.initNavigationHeader()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener holds this activity; a newer instance replaces it.
        Core.listener = ::changeState
        // After a restore the fragment manager brings the page back itself, so a new MainFragment
        // is added only on first creation.
        if (savedInstanceState == null) displayFragment(MainFragment())
        queryNodeList()
    }

    private fun changeState(state: State) {
        this.state = state
        (page as? PageCallback)?.callBack("progress")
    }

    fun displayFragment(fragment: ToolbarFragment) {
        // commitAllowingStateLoss lets network callbacks switch pages even after the state was
        // saved, at the risk of that change being lost.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        // The page returns true when it handled back itself; otherwise the default back runs.
        if ((page as? ToolbarFragment)?.onBackPressed() != true) super.onBackPressed()
    }

    fun toSubscribed() = subscribe.launch(Intent(this, SubscribeActivity::class.java))

    fun doLogout() {
        // Only a Connecting or Connected service is stopped, through Core for accounts and through
        // the device otherwise.
        if (state.canStop) if (isAccount) Core.stopService() else stopMifiNode()
        // commit writes synchronously, so isLogin is false on disk before LoginActivity opens.
        SPUtils.getInstance().commit("isLogin", false)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    fun queryNodeList() {
        if (isAccount) {
            OkGo.post<NetResult<List<Profile>>>(UrlConfig.getBaseUrl() + "/v1/getNodeList").tag(this)
                .execute(object : JsonCallback<NetResult<List<Profile>>>() {
                    override fun onSuccess(response: Response<NetResult<List<Profile>>>?) {
                        ProfileManager.activeProfiles = response?.body()?.data
                        // Passing the unchanged state only tells the page to redraw with the new
                        // list.
                        changeState(state)
                    }

                    override fun onError(response: Response<NetResult<List<Profile>>>?) = showError(response)
                })
        } else {
            OkGo.post<MiFiResult<List<Profile>>>("${UrlConfig.getMiFiServer()}/lkt/nodes?token=$mifiToken").tag(this)
                .upJson("{}")
                .execute(object : JsonCallback<MiFiResult<List<Profile>>>() {
                    override fun onSuccess(response: Response<MiFiResult<List<Profile>>>?) {
                        ProfileManager.activeProfiles = response?.body()?.data
                        // ProfileManager has just numbered the nodes from 1, so if the second node
                        // runs, profileId becomes 2.
                        val running = ProfileManager.activeProfiles?.firstOrNull { it.running }
                        running?.let { DataStore.profileId = it.id }
                        changeState(if (running != null) State.Connected else State.Stopped)
                    }

                    override fun onError(response: Response<MiFiResult<List<Profile>>>?) = showError(response)
                })
        }
    }

    /**
     * For MiFi, a null nodeid goes to the device when no profile has the stored id, such as id 0.
     */
    fun connect() {
        if (isAccount) Core.startService()
        else mifiNode("start", ProfileManager.getProfile(DataStore.profileId)?.nodeid, State.Connecting)
    }

    fun stopMifiNode() = mifiNode("stop", null, State.Stopping)

    /** Asks the MiFi device to start or stop a node, then reads back what it runs. */
    private fun mifiNode(action: String, nodeid: String?, busy: State) {
        // The busy state is shown before the request is sent.
        changeState(busy)
        OkGo.post<MiFiResult<String>>("${UrlConfig.getMiFiServer()}/lkt/$action?token=$mifiToken").tag(this)
            .upJson(JSONObject().put("nodeid", nodeid).toString())
            .execute(object : JsonCallback<MiFiResult<String>>() {
                override fun onSuccess(response: Response<MiFiResult<String>>?) = queryNodeList()

                override fun onError(response: Response<MiFiResult<String>>?) {
                    // The list is still queried on error, so the state moves off Connecting or
                    // Stopping to what the device reports.
                    showError(response)
                    queryNodeList()
                }
            })
    }

    private fun showError(response: Response<*>?) {
        // Same "<code>@<text>" split as in FeedbackActivity: only the part after the first "@" is
        // shown.
        Toast.makeText(this, response?.exception?.message?.split("@")?.getOrNull(1) ?: "", Toast.LENGTH_SHORT).show()
    }
}
