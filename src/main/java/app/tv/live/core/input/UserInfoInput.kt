package app.tv.live.core.input

/** Asks, as user id (with its session token), for the info of user userId. */
class UserInfoInput(val id: Long, val token: String?) {
    var userId: Long = 0
}
