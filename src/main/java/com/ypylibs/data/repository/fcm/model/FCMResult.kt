package com.ypylibs.data.repository.fcm.model

/** FCM's answer to a send: how many messages were accepted (0 when the call failed). */
class FCMResult(var success: Int = 0)
