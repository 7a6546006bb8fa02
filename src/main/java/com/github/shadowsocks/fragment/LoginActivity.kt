/*
 * Shows a sign-in screen and turns three sign-in routes into a saved session before opening
 * MainActivity. Account and MiFi sign-in first pass check(), which copies the three text fields
 * into the email, userName and password fields. Google sign-in goes through the FirebaseUI
 * launcher and sends the returned ID token to the server instead. On success each route stores a
 * token and loginType through SPUtils, then calls loginSuccess(), which records the profile and
 * closes this screen. onCreate clears any stored token, refills the form from saved preferences
 * and starts a server probe, while onResume asks the MiFi server whether to show its button.
 */
package com.github.shadowsocks.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.github.shadowsocks.MainActivity
import com.github.shadowsocks.fragment.net.NetResult
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.DialogCallback
import com.github.shadowsocks.fragment.net.callback.JsonCallback
import com.github.shadowsocks.fragment.net.mifi.MiFiTokenResult
import com.github.shadowsocks.fragment.net.model.Token
import com.github.shadowsocks.utils.SPUtils
import com.google.firebase.auth.FirebaseAuth
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import timber.log.Timber

import unnamed.OkHttpSpeedTester

class LoginActivity : AppCompatActivity() {
    /**
     * Probe used only by pingServer(); one instance per activity.
     */
    private val tester = OkHttpSpeedTester()
    /**
     * Copies the current field texts into email, userName and password, then validates them in
     * order, showing a toast for the first empty one and returning false. The username is required
     * only when btSwitch is checked. doLogin, doMifiLogin and the defaults of loginSuccess all
     * read these fields rather than the views, so check() must run first on those routes.
     */
    private fun check(): Boolean {
        email = etEmail.text.toString();
        userName = etUserName.text.toString();
        password = etPassword.text.toString();
        //非空检测
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "please input account", Toast.LENGTH_SHORT).show();
            return false
        }
        if (btSwitch.isChecked && TextUtils.isEmpty(userName)) {
            Toast.makeText(this, "please input username", Toast.LENGTH_SHORT).show();
            return false
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "please input password", Toast.LENGTH_SHORT).show();
            return false
        }
        return true
    }

    private fun doLogin() {
        if (!check()) return
        val params = HttpParams()
        params.put("email", email)
        // The username param is sent only in team mode, matching the rule in check().
        if (btSwitch.isChecked) {
            params.put("username", userName)
        }
        params.put("password", password)
        params.put("platform", "android")
        params.put("version", "2.10.0.300")
        val request = com.lzy.okgo.OkGo.post<NetResult<Token>>(UrlConfig.getBaseUrl() + "/v1/clientLogin")
            .tag(this)
            .params(params)
        request.execute(object : DialogCallback<NetResult<Token>>(this) {
            override fun onSuccess(response: Response<NetResult<Token>>?) {
                // Each ?. chain yields null when the body or its data is missing, and that null is
                // what gets passed to apply.
                SPUtils.getInstance().apply("token", response?.body()?.data?.token)
                SPUtils.getInstance().apply("loginType", "Account")
                SPUtils.getInstance().apply("expiretime", response?.body()?.data?.expiretime)
                SPUtils.getInstance().apply("vip", response?.body()?.data?.vip)
                // Uses the default arguments, so the email and userName typed into the form are
                // recorded.
                loginSuccess()
            }

            override fun onError(response: Response<NetResult<Token>>?) {
                super.onError(response)
                // Shows only the text between the first and second '@' in the exception message.
                // For example, "code@Bad password" shows "Bad password", and "a@b@c" shows "b". A
                // message without '@' gives an empty toast.
                Toast.makeText(
                    this@LoginActivity,
                    response?.exception?.message?.split("@")?.getOrNull(1) ?: "",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    lateinit var etUserName: EditText
    lateinit var etPassword: EditText
    lateinit var etEmail: EditText
    lateinit var btLogin: Button
    lateinit var btnMifiLogin: Button
    lateinit var btSwitch: SwitchCompat
    var email: String? = null
    var userName: String? = null
    var password: String? = null
    lateinit var toSignUp: TextView
    lateinit var toSignInByGoogle: ImageView


    /**
     * Same flow as doLogin, but posts only the identity-provider token to the googleLogin
     * endpoint. The email and userName come from the response because the form fields may be empty
     * on this route.
     */
    private fun doLoginByToken(token: String) {
        val params = HttpParams()
        params.put("idtoken", token)
        params.put("platform", "android")
        params.put("version", "2.10.0.300")
        val request = com.lzy.okgo.OkGo.post<NetResult<Token>>(UrlConfig.getBaseUrl() + "/v1/googleLogin")
            .tag(this)
            .params(params)
        request.execute(object : DialogCallback<NetResult<Token>>(this) {
            override fun onSuccess(response: Response<NetResult<Token>>?) {
                SPUtils.getInstance().apply("token", response?.body()?.data?.token)
                SPUtils.getInstance().apply("loginType", "Account")
                SPUtils.getInstance().apply("expiretime", response?.body()?.data?.expiretime)
                SPUtils.getInstance().apply("vip", response?.body()?.data?.vip)
                loginSuccess(response?.body()?.data?.email, response?.body()?.data?.userName)
            }

            override fun onError(response: Response<NetResult<Token>>?) {
                super.onError(response)
                Toast.makeText(
                    this@LoginActivity,
                    response?.exception?.message?.split("@")?.getOrNull(1) ?: "",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Sends the email field as username in a JSON body to the MiFi server. A reply that arrives
     * but carries a non-zero code is handled in onSuccess as a failure and its message is toasted.
     */
    private fun doMifiLogin() {
        if (!check()) return
        val jsonObject = JSONObject()
        jsonObject.put("username", email)
        jsonObject.put("password", password)
        jsonObject.put("platform", "android")
        jsonObject.put("version", "2.10.0.300")
        com.lzy.okgo.OkGo.post<MiFiTokenResult>(UrlConfig.getMiFiServer() + "/lkt/login")
            .tag(this).upJson(jsonObject.toString())
            .execute(object : DialogCallback<MiFiTokenResult>(this@LoginActivity) {
                override fun onSuccess(response: Response<MiFiTokenResult>?) {
                    // A code of 0 with a null token does nothing: no toast and no navigation.
                    if (response?.body()?.code == 0) {
                        response?.body()?.let {
                            it.token?.let {
                                SPUtils.getInstance().apply("token", it)
                                // Only token and loginType are saved here, unlike the account
                                // routes, which also save expiretime and vip.
                                SPUtils.getInstance().apply("loginType", "MiFi")
                                loginSuccess()
                            }
                        }
                    } else {
                        Toast.makeText(
                            this@LoginActivity, response?.body()?.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onError(response: Response<MiFiTokenResult>?) {
                    super.onError(response)
                    Toast.makeText(
                        this@LoginActivity,
                        response?.exception?.message?.split("@")?.getOrNull(1) ?: "",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * The defaults read email and userName at call time, so callers that pass no arguments rely on
     * check() having run. The five keys are committed together, and isTeam stores the current
     * switch state, which onCreate reads back. finish() then removes this screen, so Back from
     * MainActivity does not return to the form.
     */
    private fun loginSuccess(
        emailInfo: String? = email,
        userNameInfo: String? = userName
    ) {
        SPUtils.getInstance().commit(
            arrayOf(
                "isLogin",
                "email",
                "username",
                "password",
                "isTeam"
            ),
            arrayOf<Any?>(
                true,
                emailInfo,
                userNameInfo,
                null, // the password is not kept on the device; null removes one saved before
                btSwitch.isChecked
            )
        )
        startActivity(
            Intent(
                this,
                MainActivity::class.java
            )
        )
        finish()
    }

    /**
     * Registered in a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val signInLauncher = registerForActivityResult(
        FirebaseAuthUIActivityResultContract()
    ) { res ->
        this.onSignInResult(res)
    }

    /**
     * On RESULT_OK, only a non-null idpToken leads to doLoginByToken; a missing response or token
     * ends silently.
     */
    private fun onSignInResult(result: FirebaseAuthUIAuthenticationResult) {
        val response = result.idpResponse
        if (result.resultCode == Activity.RESULT_OK) {
            response?.let {
                val token = it.idpToken
                token?.let {
                    doLoginByToken(it)
                }
            }
        } else {
            // Sign-in did not succeed; report it only when a response is present
            if (response != null) {
                Timber.i(result.toString())
                Toast.makeText(this, "Sign Fail", Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * Runs the probe in a coroutine on the main dispatcher and commits the chosen host under the
     * server key.
     */
    private fun pingServer() {
        timber.log.Timber.tag("eleven").i("pingServer")
        val servers = listOf(
            "https://api.alpha-host.example",
            "https://api.beta-host.example",
            "https://api2.alpha-host.example"
        )
        CoroutineScope(Dispatchers.Main).launch {
            val bestServer = tester.getFirstSuccessfulServer(servers)
            if (bestServer != null) {
                val (server, time) = bestServer
                timber.log.Timber.tag("eleven").d("$server,time=$time")
                // Strips the scheme so only the host is saved, in the same form as the fallback
                // below, which is the first candidate's host.
                SPUtils.getInstance().commit("server", server.replace("https://", ""))
            } else {
                SPUtils.getInstance().commit("server", "api.alpha-host.example")
            }
        }
    }

    /**
     * Shows the MiFi button only when the body is exactly the string "true". An error or any other
     * body leaves the button as it was, and nothing here hides it again once it is visible.
     */
    private fun queryMifiStatus() {
        com.lzy.okgo.OkGo.get<String>(UrlConfig.getMiFiServer() + "/alive")
            .tag(this)
            .execute(object : JsonCallback<String>() {

                override fun onError(response: Response<String>?) {
                    super.onError(response)
                    Timber.d("get mifi alive error", response)
                }

                override fun onSuccess(response: Response<String>?) {
                    response?.let {
                        Timber.d("get mifi alive", it.body())
                        if ("true" == it.body()) {
                            btnMifiLogin.visibility = View.VISIBLE
                        }
                    }
                }
            })
    }

    /**
     * The lateinit views are bound first because every listener and preference read below touches
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.github.shadowsocks.R.layout.fragment_login)
        etEmail = findViewById(com.github.shadowsocks.R.id.etEmail)
        etUserName = findViewById(com.github.shadowsocks.R.id.etUserName)
        etPassword = findViewById(com.github.shadowsocks.R.id.etPassword)
        btLogin = findViewById(com.github.shadowsocks.R.id.btSign)
        btnMifiLogin = findViewById(com.github.shadowsocks.R.id.btnMifiLogin)
        btSwitch = findViewById(com.github.shadowsocks.R.id.btSwitch)
        toSignInByGoogle = findViewById(com.github.shadowsocks.R.id.toSignInByGoogle)
        // Hidden until queryMifiStatus reports the MiFi server as alive.
        btnMifiLogin.visibility = View.GONE;
        // Setting isChecked below fires this listener only when the restored value differs from
        // the current state.
        btSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                etUserName.visibility = View.VISIBLE;
            } else {
                etUserName.visibility = View.GONE;
            }
        }
        btLogin.setOnClickListener {
            doLogin()
        }
        toSignUp = findViewById(com.github.shadowsocks.R.id.toSignUp);
        toSignUp.setOnClickListener {
            toSignUp()
        }
        toSignInByGoogle.setOnClickListener {
            val providers = arrayListOf(
                AuthUI.IdpConfig.GoogleBuilder().build()
            )
            val signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder().setIsSmartLockEnabled(true)
                .setAvailableProviders(providers)
                .build()
            signInLauncher.launch(signInIntent)
        }
        // Any stored token is removed each time this screen is created, before any sign-in route
        // can save a new one.
        SPUtils.getInstance().remove("token")
        // Each as cast throws ClassCastException if the stored value has a different type.
        btSwitch.isChecked = SPUtils.getInstance().getSharedPreference(
            "isTeam",
            false
        ) as Boolean;
        etEmail.setText(
            SPUtils.getInstance().getSharedPreference(
                "email",
                ""
            ) as String
        );
        // The saved username is restored only in team mode, the only mode in which its field is
        // shown.
        if (btSwitch.isChecked) {
            etUserName.setText(
                SPUtils.getInstance().getSharedPreference(
                    "username",
                    ""
                ) as String
            );
        }
        etPassword.setText(
            SPUtils.getInstance().getSharedPreference(
                "password",
                ""
            ) as String
        )
        // Runs on every creation, so the server key is re-chosen each time this screen is built.
        pingServer()
        btnMifiLogin.setOnClickListener {
            doMifiLogin()
        }
    }

    private fun toSignUp() {
        val intent = Intent(this, SignUpActivity::class.java);
        startActivity(intent);
    }

    /**
     * Forces a fresh ID token for the current Firebase user and signs in with it. Nothing happens
     * when no user is signed in, the task fails or the token is null.
     */
    private fun tryGoogleLogin() {
        val user = FirebaseAuth.getInstance().currentUser
        user?.getIdToken(true)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val idToken: String? = task.result?.token
                if (idToken != null) doLoginByToken(idToken)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this screen repeats the MiFi check.
        queryMifiStatus()
    }
}
