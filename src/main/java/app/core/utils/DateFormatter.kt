package app.core.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    @JvmStatic
    fun formatTime(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    /** Reformats a server date ("yyyy-MM-dd HH:mm:ss"); text that doesn't parse is returned as it is. */
    @JvmStatic
    fun formatDate(date: String, pattern: String): String = try {
        val parsed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date)
        SimpleDateFormat(pattern, Locale.getDefault()).format(parsed!!)
    } catch (e: Exception) {
        date
    }
}
