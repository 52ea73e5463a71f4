package app.tv.live.core.input

import com.ypylibs.data.model.UserModel

/** The signed-in user as the server knows them: id and session token. */
class UserInput(val id: Long, val token: String?) {
    fun id(): Long = id

    fun toModel(): UserModel = UserModel(id, token = token)
}
