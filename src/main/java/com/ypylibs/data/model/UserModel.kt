/*
 * A user as the server's calls return it, parcelled as JSON through BaseModel.JsonCreator; none of
 * its own fields is transient, so all of them come back from a parcel, and artWork returns img.
 */
package com.ypylibs.data.model

class UserModel(
    id: Long = 0,
    var name: String? = null,
    var img: String? = null,
    var email: String? = null,
    var token: String? = null,
    var pushToken: String? = null,
    var userStatus: Int? = null,
    var isBlocked: Int = 0,
    var isBlock: Int = 0,
    var action: Int? = 0
) : BaseModel(id) {
    var chatUserAction: Int? = null

    val artWork: String? get() = img

    companion object {
        @JvmField
        val CREATOR = JsonCreator(UserModel::class.java)
    }
}
