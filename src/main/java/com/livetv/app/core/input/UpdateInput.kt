package com.livetv.app.core.input

/** The user's profile as sent with a name change. */
class UpdateInput(val id: Long, val token: String?, val pushToken: String?, private var name: String, private val avatar: String) {
    fun name(): String = name

    fun avatar(): String = avatar

    fun setName(name: String) {
        this.name = name
    }
}
