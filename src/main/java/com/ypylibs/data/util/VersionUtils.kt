/*
 * Notification channels exist from Android 8.0 (API 26, O) onward.
 */
package com.ypylibs.data.util

import android.os.Build

object VersionUtils {
    fun supportsNotificationChannels(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
