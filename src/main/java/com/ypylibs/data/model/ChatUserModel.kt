package com.ypylibs.data.model

/**
 * One participant of a private chat as stored under private/<chat>/user1 or user2. key and
 * parentKey are the database keys it was read from.
 */
class ChatUserModel(var uid: Long = 0, var name: String? = null, var img: String? = null, action: Int? = 0) {
    var action: Int = action ?: 0
    var block: Int = 0
    var count: Int = 0

    @Transient
    var key: String? = null

    @Transient
    var parentKey: String? = null

    /** A user who logged out (action -4) gets no messages. */
    fun canReceiveMsg(): Boolean = action != -4
}
