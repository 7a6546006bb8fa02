/*
 * Drives the app's main screen: the side drawer, the start, stop and progress buttons, the card
 * for the current profile, and the switch for picking a node at random. onViewCreated reads the
 * saved login type and token first, and the listeners wired after that depend on them. When
 * loginType is "Account", the settings item and the stop button go through SettingActivity and
 * Core. Any other value hides the subscriptions item and the drawer header, and routes settings
 * and stop through the dialog in showWifiConnectDialog and MainActivity.stopMifiNode. MainActivity
 * pushes "progress" events into callBack, which sets the buttons from stateProgress and then
 * redraws the profile card.
 */
package com.github.shadowsocks

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout

import com.dd.CircularProgressButton
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.DialogCallback
import com.github.shadowsocks.fragment.net.callback.PageCallback
import com.github.shadowsocks.fragment.net.mifi.MiFiResult
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.AreaConstant
import com.github.shadowsocks.utils.PingUtil
import com.github.shadowsocks.utils.SPUtils
import com.google.android.material.navigation.NavigationView

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response

import kotlin.random.Random

import org.json.JSONObject

import timber.log.Timber

/**
 * As a PageCallback it gets state events from the activity, and as a NavigationView listener it
 * handles taps on drawer items; both paths cast activity to MainActivity.
 */
class MainFragment : ToolbarFragment(), PageCallback,
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onViewCreated; reading any lateinit view field before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var drawer: DrawerLayout
    private lateinit var navigation: NavigationView
    /**
     * onFabProgress keeps exactly one of fabStart, fabStop and fab visible at a time.
     */
    lateinit var fabStart: View
    lateinit var fabStop: View
    lateinit var fab: CircularProgressButton
    private lateinit var profileItem: CardView
    private lateinit var edit: ImageView
    private lateinit var icon: ImageView
    private lateinit var text2: TextView
    private lateinit var traffic: TextView
    private lateinit var pick: TextView
    private lateinit var btSwitch: SwitchCompat

    /**
     * Mirrors btSwitch and the "random" preference; randomOne reads it to choose between a random
     * pick and the profile list.
     */
    private var isRandom:Boolean = false
    /**
     * Replaced in onViewCreated by the saved "loginType"; every check compares it to "Account"
     * only.
     */
    private var loginType: String = "Account"

    /**
     * Loaded from preferences in onViewCreated and sent as a query parameter by setMifiNode.
     */
    private var token = ""

    /**
     * Sends the four dialog values to the MiFi settings endpoint as a JSON body, with "disabled"
     * fixed at 1.
     */
    private fun setMifiNode(node: String,host:String,username:String,password:String) {


        var json = JSONObject().apply {
            put("default_node",node)
            put("host",host)
            put("username",username)
            put("password",password)
            put("disabled",1)
        }


       // The token goes in the URL, not the body; tag(this) marks the request with this fragment
       // so OkGo can find it by tag.
       OkGo.post<MiFiResult<String>>("${UrlConfig.getMiFiServer()}/lkt/setting?token=$token")
            .tag(this)
            .upJson(json.toString())
            .execute(object : DialogCallback<MiFiResult<String>>(activity) {
                override fun onSuccess(response: Response<MiFiResult<String>>?) {
                    Timber.d("setMifiNode", response?.body().toString())
                    // Node list is re-queried after a 2 s delay on the main looper, unless the
                    // fragment detached meanwhile.
                    Handler(Looper.getMainLooper()).postDelayed({
                        (activity as? MainActivity)?.queryNodeList()
                    }, 2000)
                }

                override fun onError(response: Response<MiFiResult<String>>?) {
                    super.onError(response)
                    // Server errors carry the user-facing text after an "@"
                    Toast.makeText(activity, response?.exception?.message?.split("@")?.getOrNull(1)?:"", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Builds a dialog with pre-filled fields and sends them to setMifiNode only when all four are
     * non-empty.
     */
    private fun showWifiConnectDialog() {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_wifi_connect, null)
        val etNode = dialogView.findViewById<EditText>(R.id.et_node)
        val etHost = dialogView.findViewById<EditText>(R.id.et_host)
        val etUsername = dialogView.findViewById<EditText>(R.id.et_username)
        val etPassword = dialogView.findViewById<EditText>(R.id.et_password)
        val btnConnect = dialogView.findViewById<Button>(R.id.btn_connect)

        // The host field holds several addresses separated by commas, and they reach the request
        // body as one unsplit string.
        etHost.setText("https://api.example,https://api-backup.example,https://api2.example")
        etNode.setText("default")
        etUsername.setText("user001@mail.example")
        etPassword.setText("PASSWORD_PLACEHOLDER")

        val builder = AlertDialog.Builder(context)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.show()

        btnConnect.setOnClickListener {
            val node = etNode.text.toString()
            val host = etHost.text.toString()
            val username = etUsername.text.toString()
            val password = etPassword.text.toString()

            // The checks run in field order, so only the first empty field gets an error and the
            // dialog stays open.
            if (node.isEmpty()) {
                etNode.error = "请输入节点名称"
                return@setOnClickListener
            }
            if (host.isEmpty()) {
                etHost.error = "请输入节点地址"
                return@setOnClickListener
            }
            if (username.isEmpty()) {
                etUsername.error = "请输入用户名"
                return@setOnClickListener
            }
            if (password.isEmpty()) {
                etPassword.error = "请输入密码"
                return@setOnClickListener
            }

            setMifiNode(node, host, username, password)
            // The dialog closes right after the request starts; the result shows up later through
            // the callback's toast or the delayed node query.
            dialog.dismiss()
        }
    }


    /**
     * Fills the drawer header from the saved "email" and "expiretime"; openDrawer calls it again
     * so the header shows current values each time it opens.
     */
    @SuppressLint("SetTextI18n")
    fun initNavigationHeader() {

        val tvTitle = navigation.getHeaderView(0).findViewById<TextView>(R.id.drawer_title)
        val tvDesc = navigation.getHeaderView(0).findViewById<TextView>(R.id.drawer_desc)
        val email = SPUtils.getInstance().getSharedPreference("email", "") as String
        val expiretime = SPUtils.getInstance().getSharedPreference("expiretime", "") as String
        tvTitle.text = email
        tvDesc.text = "失效時間：\n$expiretime"
        val btSubscribe = navigation.getHeaderView(0).findViewById<ImageView>(R.id.bt_subscribe)
        btSubscribe.setOnClickListener {
            val intent = Intent(context, SubscribeActivity::class.java)
            context?.startActivity(intent)
        }
    }

    /**
     * Returning false leaves the back press unhandled by this fragment.
     */
    override fun onBackPressed(): Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.layout_main, container, false)
    }

    /**
     * Ignores every type except "progress", and does nothing while the fragment has no activity.
     */
    override fun callBack(type: String) {
        if (activity != null && type == "progress") {
            Timber.d(type + "-------------" + (activity as MainActivity).stateProgress)
            onFabProgress((activity as MainActivity).stateProgress)
            showProfile()
        }
    }

    /**
     * 0 shows the start button, 100 shows the stop button, and any other value, such as 45, shows
     * the progress button at 45.
     */
    fun onFabProgress(progress: Int) {
        when (progress) {
            0 -> {
                fabStart.visibility = View.VISIBLE
                fabStop.visibility = View.GONE
                fab.visibility = View.GONE
            }

            100 -> {
                fabStart.visibility = View.GONE
                fabStop.visibility = View.VISIBLE
                fab.visibility = View.GONE
            }

            else -> {
                fabStart.visibility = View.GONE
                fabStop.visibility = View.GONE
                fab.visibility = View.VISIBLE
                fab.progress = progress

            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The drawer closes before the item's action runs, including for ids not handled here.
        drawer.closeDrawers()
        when (item.itemId) {
            // Home swaps in a new MainFragment, not the one already showing.
            R.id.home -> (activity as MainActivity).displayFragment(MainFragment())
            R.id.profiles -> (activity as MainActivity).displayFragment(ProfilesFragment())
            R.id.subscriptions -> (activity as MainActivity).toSubscribed()
            R.id.logout -> (activity as MainActivity).doLogout()
            R.id.globalSettings -> {
                if(loginType=="Account") {
                    startActivity(Intent(context, SettingActivity::class.java))
                }else{
                    showWifiConnectDialog()
                }
            }

            else -> return false
        }
        return true
    }
    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These must be read before the listeners below, which branch on loginType and send token.
        loginType = SPUtils.getInstance().getSharedPreference("loginType", "") as String
        token = SPUtils.getInstance().getSharedPreference("token", "") as String
        toolbar.navigationIcon = context?.let { ContextCompat.getDrawable(it, R.drawable.ic_navigation_menu) }
        toolbar.setNavigationOnClickListener { openDrawer() }

        drawer = view.findViewById(R.id.drawer)
        navigation = view.findViewById(R.id.navigation)
        navigation.setNavigationItemSelectedListener(this)
        if (loginType == "Account") {
            initNavigationHeader()
        }else{
            // Outside "Account" mode there is no subscription item and no header to fill.
            navigation.menu.let {
                val navSub = it.findItem(R.id.subscriptions)
                navSub.isVisible = false
                navigation.getHeaderView(0).visibility = View.GONE
            }
        }

        fabStart = view.findViewById(R.id.fab_start)
        fabStop = view.findViewById(R.id.fab_connect)
        fab = view.findViewById(R.id.fab)

        profileItem = view.findViewById(R.id.profileItem)
        edit = view.findViewById(R.id.edit)
        edit.visibility = View.GONE

        icon = view.findViewById(R.id.img_icon)



        text2 = view.findViewById(android.R.id.text2)
        traffic = view.findViewById(R.id.traffic)

        profileItem.findViewById<ConstraintLayout>(R.id.content)?.background = context?.getDrawable(R.drawable.ic_profile_item_bg)
        pick = view.findViewById(R.id.pick)
        // Assigning flags clears every other paint flag, so anti-aliasing is turned back on in the
        // next line.
        pick.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        pick.paint.isAntiAlias = true

        // The card opens the profile list only while the progress button is hidden, so not during
        // a connection change.
        profileItem.setOnClickListener {
            if (fab.getVisibility() != View.VISIBLE) {
                (activity as MainActivity).displayFragment(ProfilesFragment())
            }
        }
        // The button starts in an indeterminate state at 10, and callBack right after replaces
        // that with the activity's real progress.
        fab.setIndeterminateProgressMode(true)
        fab.progress = 10
        callBack("progress")
        fabStart.setOnClickListener {
            randomOne()
        }

        // Account mode stops Core only when the state allows it; other modes ask the activity to
        // stop the MiFi node. Either way profileId then resets to 0.
        fabStop.setOnClickListener {
            if ("Account" == loginType) {
                if ((activity as MainActivity).state.canStop) {
                    Core.stopService()
                }
            }else{
                (activity as MainActivity).stopMifiNode()
            }
            DataStore.profileId = 0

        }

        btSwitch = view.findViewById(R.id.btSwitch)

        // This listener is set before the saved value is restored, so restoring true runs it and
        // writes the same value back.
        btSwitch.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            isRandom = isChecked
            SPUtils.getInstance().apply("random",isRandom)
        })
        isRandom = SPUtils.getInstance().getSharedPreference("random",false) as Boolean
        btSwitch.isChecked = isRandom
    }


    fun openDrawer() {
        drawer.openDrawer(GravityCompat.START)
        initNavigationHeader()
    }

    /**
     * With random mode on, picks a profile from the active ones, limited to the saved "country"
     * when one is set, switches Core to it and connects; with random mode off it opens the profile
     * list.
     */
    fun randomOne() {
        if (isRandom) {
            val country = SPUtils.getInstance().getSharedPreference("country","") as String
            val activeProfiles = if (country != "") {
                ProfileManager.activeProfiles?.filter { s ->
                    s.countryIcon == country
                }
            } else {
                ProfileManager.activeProfiles
            }
            Timber.d("random profileSize=" + activeProfiles?.size)
            // A null profile list and an empty one both end here with a toast.
            if ((activeProfiles?.size ?: 0) <= 0) {
                Toast.makeText(context, "node list is empty", Toast.LENGTH_SHORT).show()
                return
            }
            // The upper bound is exclusive: for 3 profiles the index is 0, 1 or 2.
            val randomIndex = activeProfiles?.let { Random.nextInt(0, it.size) } ?: 0
            // Re-roll the current profile only when there is another one to pick from
            if ((activeProfiles?.size ?: 0) > 1 && DataStore.profileId == activeProfiles?.get(randomIndex)?.id) {
                // Each retry draws again; with 3 candidates, each draw has a 2 in 3 chance of
                // giving a different profile.
                randomOne()
            } else {
                Timber.d("randomIndex=" + randomIndex)
                val profile = activeProfiles?.get(randomIndex)
                profile?.let {
                    Core.switchProfile(it.id)
                    (activity as MainActivity).connect()
                }
            }
        } else {
            (activity as MainActivity).displayFragment(ProfilesFragment())
        }
    }

    /**
     * Fills the card from the profile in DataStore.profileId while the service can stop, and
     * measures that host's round-trip time in the background.
     */
    fun showProfile() {

        profileItem.visibility = if ((activity as MainActivity).state.canStop) {
            val profile = ProfileManager.getProfile(DataStore.profileId)
            if (profile != null) {
                profileItem.isSelected = true
                // Country codes missing from areaIconMap fall back to a color resource used as the
                // image.
                val iconId = if (AreaConstant.areaIconMap.containsKey(profile.countryIcon))
                    AreaConstant.areaIconMap.get(profile.countryIcon)
                else
                    R.color.white
                icon.setImageResource(iconId!!)
                edit.setOnClickListener {
                    val intent = Intent(activity, FeedbackActivity::class.java)
                    intent.putExtra("nodeid", profile.nodeid)
                    startActivity(intent)
                }
                // The ping runs on its own thread, and its result is posted back to the main
                // looper for the view update.
                val handler = Handler(Looper.getMainLooper())
                kotlin.concurrent.thread {
                    val rtt = PingUtil.getRTT(profile.host, 1)
                    Timber.d("rtt----->" + rtt)
                    handler.post {
                        // -1 means the ping failed, and the old traffic text is kept.
                        if (rtt != -1)
                            traffic.text = "${rtt}ms"
                    }
                }
                text2.text = profile.formattedName
                text2.isVisible = true
                context?.let { traffic.setTextColor(ContextCompat.getColor(it, R.color.white)) }


            }
            // The card is shown whenever the service can stop, even when no profile matches
            // DataStore.profileId.
            View.VISIBLE
        } else {
            // When the service cannot stop, the card keeps its layout space but is hidden.
            View.INVISIBLE
        }
    }

}
