package com.github.shadowsocks.fragment.net.callback

import android.app.Activity
import android.app.ProgressDialog
import com.lzy.okgo.Request

/** A JsonCallback that shows a progress dialog over the activity while the call runs. */
abstract class DialogCallback<T>(activity: Activity?) : JsonCallback<T>() {
    private val dialog = activity?.let { ProgressDialog(it).apply { setMessage("Loading...") } }

    override fun onStart(request: Request<T>) {
        super.onStart(request)
        dialog?.show()
    }

    override fun onFinish() {
        dialog?.dismiss()
    }
}
