package com.appkit.core.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** Files in the app's cache folder. */
class CacheDirectory(private val context: Context) {
    /** Writes the image at uri as a JPEG named name; returns its path, or null when it can't be read. */
    fun cacheImage(context: Context, uri: Uri?, name: String, quality: Int): String? = try {
        val bitmap = context.contentResolver.openInputStream(uri!!).use { BitmapFactory.decodeStream(it) }
        if (bitmap == null) {
            null
        } else {
            val file = File(context.cacheDir, name)
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            file.absolutePath
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun delete(name: String) {
        File(context.cacheDir, name).delete()
    }
}
