// Stand-in for the Google sign-in UI, which is not rebuilt here: the sign-in intent goes to the account
// chooser, whose result carries the chosen account's email ("email"); the response hands out an id token
// for it, an unsigned JWT whose payload holds the email.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.activity.result.contract.ActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class AuthUI private constructor() {
    companion object {
        fun getInstance() = AuthUI()

        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"

        fun idToken(email: String): String {
            val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            fun part(json: String) = Base64.encodeToString(json.toByteArray(), flags)
            return part("{\"alg\":\"none\"}") + "." + part("{\"email\":\"$email\"}") + "."
        }
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    class IdpConfig(val providerId: String) {
        class GoogleBuilder {
            fun build() = IdpConfig("google.com")
        }
    }

    class SignInIntentBuilder {
        private var providers = listOf<IdpConfig>()

        /** Smart Lock is not part of the stand-in. */
        fun setIsSmartLockEnabled(enabled: Boolean) = this

        fun setAvailableProviders(providers: List<IdpConfig>) = apply { this.providers = providers }

        fun build() = Intent(ACTION_SIGN_IN).putExtra("providers", providers.map { it.providerId }.toTypedArray())
    }
}

/** A sign-in's response; idpToken is the id token. */
class IdpResponse(val email: String) {
    val idpToken: String?
        get() = AuthUI.idToken(email)
}

class FirebaseAuthUIActivityResultContract : ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult>() {
    override fun createIntent(context: Context, input: Intent) = input

    override fun parseResult(resultCode: Int, intent: Intent?): FirebaseAuthUIAuthenticationResult {
        val response = intent?.getStringExtra("email")?.let(::IdpResponse)
        if (response != null) FirebaseAuth.getInstance().currentUser = FirebaseUser(response.email)
        return FirebaseAuthUIAuthenticationResult(resultCode, response)
    }
}
