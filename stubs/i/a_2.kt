// Stand-in for the sign-in UI's result (see com.firebase.ui.auth.AuthUI): a() the response, b() the
// result code.
package i

import com.firebase.ui.auth.IdpResponse

class a_2(private val response: IdpResponse?, private val resultCode: Int) {
    fun a() = response

    fun b() = resultCode
}
