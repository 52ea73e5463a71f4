/*
 * Static helpers for the connectivity state, MD5 hex digests and hiding the soft keyboard.
 */
package app.core.utils

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.security.MessageDigest

object NetworkUtils {
    @JvmStatic
    fun isOnline(context: Context): Boolean {
        // A missing connectivity service and a missing active network both count as offline.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** MD5 of the text as lower-case hex, or null when it can't be computed. */
    @JvmStatic
    fun encode(text: String?): String? = try {
        // A null text throws here and so gives null; each byte becomes two hex digits, so a digest
        // is 32 characters long.
        MessageDigest.getInstance("MD5").digest(text!!.toByteArray()).joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun hideKeyboard(context: Context, view: View?) {
        // The view's window token picks the window whose keyboard is hidden.
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (view != null) manager?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
