package com.library.base.utils

import android.content.Context
import android.text.Spanned
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat

object TextFilter {
    /** Folds line breaks and runs of spaces into single spaces, for one-line previews. */
    @JvmStatic
    fun filter(text: String?): String = text?.replace(Regex("\\s+"), " ")?.trim() ?: ""

    /** The singular format for a quantity of 1, else the plural one; both take the quantity as %d. */
    @JvmStatic
    fun formatQuantity(context: Context, quantity: Long, @StringRes singularRes: Int, @StringRes pluralRes: Int): String =
        String.format(context.getString(if (quantity == 1L) singularRes else pluralRes), quantity)

    @JvmStatic
    fun fromHtml(text: String): Spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
