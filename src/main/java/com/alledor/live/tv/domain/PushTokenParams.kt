package com.alledor.live.tv.domain

/** A device push token for the signed-in user (userCode is the user's session token). */
class PushTokenParams(val userId: Long, val userCode: String?, val token: String)
