package com.github.shadowsocks.fragment.net.callback

import com.github.shadowsocks.fragment.net.SimpleResult
import com.github.shadowsocks.utils.SPUtils
import com.google.gson.Gson
import com.lzy.okgo.AbsCallback
import com.lzy.okgo.Request
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.ParameterizedType

/**
 * Parses a body into the subclass's type argument (a String stays as it is) and sends the stored token
 * along. A failed HTTP status or an API result code other than 0 becomes an error "<code>@<text>".
 */
abstract class JsonCallback<T> : AbsCallback<T>() {
    override fun onStart(request: Request<T>) {
        request.headers("token", SPUtils.getInstance().getSharedPreference("token", "") as String)
    }

    override fun convertResponse(response: Response): T {
        val text = response.body!!.string()
        if (!response.isSuccessful) throw IOException("${response.code}@${response.message}")
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        @Suppress("UNCHECKED_CAST")
        val result = (if (type == String::class.java) text else Gson().fromJson<T>(text, type)) as T
        if (result is SimpleResult && result.code != 0) throw IOException("${result.code}@${result.msg}")
        return result
    }
}
