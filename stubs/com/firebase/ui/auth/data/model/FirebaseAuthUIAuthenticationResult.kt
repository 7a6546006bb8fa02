// Stand-in for the sign-in UI's result (see com.firebase.ui.auth.AuthUI): the result code and the
// response.
package com.firebase.ui.auth.data.model

import com.firebase.ui.auth.IdpResponse

class FirebaseAuthUIAuthenticationResult(val resultCode: Int, val idpResponse: IdpResponse?)
