package app.tv.live.core.input

/** userId (with its session token) blocks (block 1) or unblocks (block 0) friendId. */
class BlockInput(val userId: Long, val token: String?) {
    var friendId: Long = 0
    var block: Int = 0
}
