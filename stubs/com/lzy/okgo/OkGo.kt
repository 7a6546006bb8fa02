// Stand-in for the OkGo HTTP library, which no registry here serves: the calls this app makes, handed on
// to OkHttp, with the callback run on the main looper.
package com.lzy.okgo

import android.os.Handler
import android.os.Looper
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.concurrent.thread

object OkGo {
    internal val client = OkHttpClient()

    fun <T> post(url: String?) = Request<T>(url, "POST")

    fun <T> get(url: String?) = Request<T>(url, "GET")
}

class Request<T>(private val url: String?, private val method: String) {
    private var params = HttpParams()
    private var json: String? = null
    private val headers = Headers.Builder()

    /** Requests are not cancelled by tag here, so the tag is not kept. */
    fun tag(tag: Any?) = this

    fun params(params: HttpParams) = apply { this.params = params }

    fun upJson(json: String) = apply { this.json = json }

    fun headers(name: String, value: String) = apply { headers.set(name, value) }

    fun execute(callback: AbsCallback<T>) {
        callback.onStart(this)
        val main = Handler(Looper.getMainLooper())
        thread {
            val result = runCatching {
                val body = json?.toRequestBody("application/json".toMediaType())
                    ?: FormBody.Builder().apply { params.values.forEach { (key, value) -> add(key, value) } }.build()
                val request = okhttp3.Request.Builder().url(url!!).headers(headers.build())
                    .method(method, if (method == "GET") null else body).build()
                OkGo.client.newCall(request).execute().use { callback.convertResponse(it) }
            }
            main.post {
                val response = Response(result.getOrNull(), result.exceptionOrNull())
                if (result.isSuccess) callback.onSuccess(response) else callback.onError(response)
                callback.onFinish()
            }
        }
    }
}

abstract class AbsCallback<T> {
    /** Runs on the caller's thread before the request is built, so it may still add headers. */
    open fun onStart(request: Request<T>) {}

    /** Runs off the main thread; what it throws reaches onError. */
    abstract fun convertResponse(response: okhttp3.Response): T

    abstract fun onSuccess(response: Response<T>?)

    open fun onError(response: Response<T>?) {}

    open fun onFinish() {}
}
