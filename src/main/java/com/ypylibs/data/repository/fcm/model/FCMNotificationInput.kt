package com.ypylibs.data.repository.fcm.model

import com.google.gson.annotations.SerializedName

/** A push to one device token, as FCM's send call takes it: to, notification, data. */
class FCMNotificationInput(
    @field:SerializedName("to") var token: String,
    @field:SerializedName("notification") var message: FCMMessageModel
) {
    @field:SerializedName("data")
    var payload: MutableMap<String, Any> = HashMap()
}
