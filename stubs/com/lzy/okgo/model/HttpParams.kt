// Stand-in for the OkGo HTTP library's form parameters (see com.lzy.okgo.OkGo).
package com.lzy.okgo.model

class HttpParams {
    val values = LinkedHashMap<String, String>()

    /** A null value is left out of the form. */
    fun put(key: String, value: String?) {
        if (value != null) values[key] = value
    }
}
