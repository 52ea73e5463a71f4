/*
 * Chat message fields; Gson skips the @Transient display strings, and clone copies only the four
 * stored fields.
 */
package com.ypylibs.data.model

open class BaseMessageModel(var uid: Long = 0, var msg: String? = null, var time: Long = 0, var seen: Int = 0) {
    @Transient
    var strCompareDate: String? = null

    @Transient
    var strLastMsg: String? = null

    public open fun clone(): BaseMessageModel = BaseMessageModel(uid, msg, time, seen)
}
