// Stand-in for Firebase's sign-in state (see com.firebase.ui.auth.AuthUI): the account last signed in
// through the stand-in sign-in UI, whose id token comes back in a real Task.
package com.google.firebase.auth

import com.firebase.ui.auth.AuthUI
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    companion object {
        private val instance = FirebaseAuth()

        fun getInstance() = instance
    }

    var currentUser: FirebaseUser? = null
}

class FirebaseUser(val email: String) {
    /** The id token; a stand-in token needs no refresh. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(AuthUI.idToken(email)))
}

class GetTokenResult(val token: String?)
