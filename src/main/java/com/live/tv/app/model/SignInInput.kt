package com.live.tv.app.model

/** The account a sign-in sends to the server. */
class SignInInput(
    var name: String? = null,
    var email: String? = null,
    var password: String? = null,
    var photoUrl: String? = null,
    var pushToken: String? = null,
    var appVersion: String? = null
) {
    /** For the log: everything but the password. */
    fun getInfo(): String = "name=$name, email=$email, photoUrl=$photoUrl, pushToken=$pushToken, appVersion=$appVersion"
}
