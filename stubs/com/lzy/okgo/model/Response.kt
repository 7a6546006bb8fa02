// Stand-in for the OkGo HTTP library's response (see com.lzy.okgo.OkGo): body() is the parsed body,
// exception the exception of a failed call.
package com.lzy.okgo.model

class Response<T>(private val body: T?, val exception: Throwable?) {
    fun body() = body
}
