package com.ypylibs.data.model

/**
 * A private chat under private/<key>: its two users (ordered by id) and its last message. state
 * tells how it arrived (0 added, 1 removed, 2 changed); friendUser and currentUser are its users
 * seen from the signed-in user.
 */
class PrivateChatModel {
    var user1: ChatUserModel? = null
    var user2: ChatUserModel? = null
    var last: BaseMessageModel? = null

    @Transient
    var key: String? = null

    @Transient
    var state: Int = 0

    @Transient
    var friendUser: ChatUserModel? = null

    @Transient
    var currentUser: ChatUserModel? = null

    /** Sets key, parentKey, friendUser and currentUser for the user with this id. */
    fun bindUsers(currentUserId: Long) {
        user1?.key = "user1"
        user2?.key = "user2"
        user1?.parentKey = key
        user2?.parentKey = key
        currentUser = if (user1?.uid == currentUserId) user1 else user2
        friendUser = if (user1?.uid == currentUserId) user2 else user1
    }

    fun isNewer(other: PrivateChatModel?): Boolean = other == null || (last?.time ?: 0) > (other.last?.time ?: 0)

    fun updatePrivateMsg(other: PrivateChatModel) {
        user1 = other.user1
        user2 = other.user2
        last = other.last
        friendUser = other.friendUser
        currentUser = other.currentUser
    }
}
