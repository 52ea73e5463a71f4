package com.ypylibs.domain.entity

/** The server's envelope: {status, msg, datas}. */
class YPYResult<T>(var status: Int = 0, var msg: String? = null) {
    var datas: ArrayList<T>? = null

    fun isNotEmpty(): Boolean = !datas.isNullOrEmpty()

    fun firstModel(): T? = datas?.firstOrNull()
}
