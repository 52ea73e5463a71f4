/*
 * A thin wrapper around Log.d; @JvmStatic lets Java callers call LogUtils.logD directly.
 */
package com.library.base.utils

import android.util.Log

object LogUtils {
    @JvmStatic
    fun logD(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
