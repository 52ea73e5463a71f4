/*
 * A chat message with its sender's name; clone rebuilds it from uid, name, msg, time and seen,
 * then copies the transient key.
 */
package com.ypylibs.data.model

class MessageModel(uid: Long = 0, var name: String? = null, msg: String? = null, time: Long = 0, seen: Int = 0) :
    BaseMessageModel(uid, msg, time, seen) {
    @Transient
    var key: String? = null

    override fun clone(): MessageModel = MessageModel(uid, name, msg, time, seen).also { it.key = key }
}
