/*
 * Reads the app's own version name; a failed lookup or a null name gives an empty string.
 */
package com.shared.lib.utils

import android.content.Context

object ApplicationUtils {
    fun getVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }
}
