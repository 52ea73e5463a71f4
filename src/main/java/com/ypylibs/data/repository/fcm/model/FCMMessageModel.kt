package com.ypylibs.data.repository.fcm.model

import com.google.gson.annotations.SerializedName

/** The visible part of a push: FCM's "notification" object. */
class FCMMessageModel(
    var title: String,
    var body: String,
    @field:SerializedName("android_channel_id") var channel: String
)
