// Stand-in for the OkGo HTTP library's response (see com.lzy.okgo.OkGo): a() is the parsed body,
// d() the exception of a failed call.
package r3

class a_2<T>(private val body: T?, private val exception: Throwable?) {
    fun a() = body

    fun d() = exception
}
