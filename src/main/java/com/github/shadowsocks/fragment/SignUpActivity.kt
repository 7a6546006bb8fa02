/*
 * Collects an email, a password and its confirmation, validates them locally, and posts them to
 * the sign-up endpoint under the configured base URL. On success it opens the login screen. Each
 * tap on the sign-up button runs doSignUp, which calls check first. check fills the email and
 * password fields from the inputs, so a request only goes out with values that were just
 * validated. Server errors arrive as exception messages, and the text after the first "@" is shown
 * in a toast.
 */
package com.github.shadowsocks.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.github.shadowsocks.R
import com.github.shadowsocks.fragment.net.SimpleResult
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.DialogCallback
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import java.util.regex.Pattern

class SignUpActivity : AppCompatActivity() {

    lateinit var etEmail: EditText

    lateinit var etPassword: EditText
    lateinit var etConfirmPassword:EditText
    lateinit var btSignUp:Button
    lateinit var toSignIn: TextView

    var email: String? = null
    var password: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_sign_up)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btSignUp = findViewById(R.id.btSignUp)
        btSignUp.setOnClickListener {
            doSignUp()
        }
        toSignIn = findViewById(R.id.toSignIn)
        toSignIn.setOnClickListener {
            toSignIn()
        }
    }

    private fun doSignUp() {
        if (check()) {
            // Reached only after check returned true, so email and password are non-empty and both
            // password fields matched.
            var params = HttpParams()
            params.put("email", email)
            params.put("password", password)
            params.put("platform", "a")
            params.put("version", "2.10.0.300")

            // The request is tagged with this activity, and the callback receives the activity
            // when it is built.
            OkGo.post<SimpleResult>(UrlConfig.getBaseUrl() + "/v1/signUp")
                .tag(this)
                .params(params)
                .execute(object : DialogCallback<SimpleResult>(this) {
                    override fun onSuccess(response: Response<SimpleResult>?) {
                        Toast.makeText(
                            this@SignUpActivity,
                            "Registers successfully",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Starts the login screen on top of this one; this activity is not
                        // finished, so Back returns here.
                        toSignIn()
                    }

                    override fun onError(response: Response<SimpleResult>?) {
                        // server messages carry the readable text after "@"
                        var msg = response?.exception?.message?.split("@")?.getOrNull(1) ?: ""
                        // Example: a message "E@Email taken" yields "Email taken". A message
                        // without "@" has no index 1, so the toast is empty.
                        Toast.makeText(
                            this@SignUpActivity,
                            msg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
        }
    }

    /**
     * Validates only the email, in the same order and with the same toasts as check, then posts it
     * to the verification-code endpoint.
     */
    private fun getVsCode() {
        email = etEmail.text.toString()
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "please input email", Toast.LENGTH_SHORT).show()
            return
        } else if (!isEmailValid(email!!)) {
            Toast.makeText(this, "email is error", Toast.LENGTH_SHORT).show()
            return
        } else {
            var params = HttpParams()
            params.put("email", email)
            OkGo.post<SimpleResult>(UrlConfig.getBaseUrl() + "/v1/sendEmailVcode")
                .tag(this)
                .params(params)
                .execute(object : DialogCallback<SimpleResult>(this) {
                    override fun onSuccess(response: Response<SimpleResult>?) {
                        Toast.makeText(
                            this@SignUpActivity,
                            "get auth code successfully",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onError(response: Response<SimpleResult>?) {
                        // Same extraction as for sign-up errors: the segment between the first and
                        // second "@", or an empty string.
                        var msg = response?.exception?.message?.split("@")?.getOrNull(1) ?: ""
                        Toast.makeText(
                            this@SignUpActivity,
                            msg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: empty email,
     * malformed email, empty password, then a mismatched confirmation. The confirmation is never
     * checked for emptiness; it only has to equal the password.
     */
    private fun check(): Boolean {
        email = etEmail.text.toString()
        password = etPassword.text.toString()
        var confirmPassword = etConfirmPassword.text.toString()
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "please input email", Toast.LENGTH_SHORT).show()
            return false
        } else if (!isEmailValid(email!!)) {
            Toast.makeText(this, "email is error", Toast.LENGTH_SHORT).show()
            return false
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "please input password", Toast.LENGTH_SHORT).show()
            return false
        } else if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "password is incorrect", Toast.LENGTH_SHORT).show()
            return false
        } else{
            return true
        }
    }

    /**
     * Requires a local part, "@", a domain, and a final dot followed by 2 to 6 letters. matches()
     * must cover the whole string, so surrounding spaces fail, as does a final label of 7 letters
     * or one containing digits.
     */
    private fun isEmailValid(email: String): Boolean {
        val regex =
            "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}"
        val pattern = Pattern.compile(regex)
        return pattern.matcher(email).matches()
    }

    /**
     * Finishes the activity when the default up navigation handles nothing, and always reports the
     * event as consumed.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (!super.onSupportNavigateUp()) finish()
        return true
    }

    private fun toSignIn() {
        var intent =  Intent(this, LoginActivity :: class.java)
        startActivity(intent)
    }
}
