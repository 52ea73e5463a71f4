/*
 * Builds MaterialDialog dialogs for one activity and keeps at most one non-cancelable loading
 * dialog, which showLoading replaces and dismissLoading closes.
 */
package app.core.dialog

import android.app.Activity
import androidx.annotation.StringRes
import com.afollestad.materialdialogs.MaterialDialog
import com.alledor.live.tv.R

/** The screen's dialogs: a loading dialog, plain dialogs and confirmations. */
class DialogManager(private val activity: Activity) {
    private var loadingDialog: MaterialDialog? = null

    @JvmOverloads
    fun showLoading(@StringRes messageRes: Int = R.string.info_process_loading) {
        // Closes any earlier loading dialog first, so the field never loses track of one that is
        // still shown.
        dismissLoading()
        loadingDialog = MaterialDialog(activity).message(messageRes).cancelable(false).also { it.show() }
    }

    fun dismissLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /** A resource id of 0 leaves that part out. */
    fun createDialog(@StringRes titleRes: Int, @StringRes positiveRes: Int, @StringRes negativeRes: Int): MaterialDialog {
        val dialog = MaterialDialog(activity)
        if (titleRes != 0) dialog.title(titleRes)
        if (positiveRes != 0) dialog.positiveButton(positiveRes)
        if (negativeRes != 0) dialog.negativeButton(negativeRes)
        return dialog
    }

    fun showConfirmDialog(
        iconRes: Int? = null,
        @StringRes titleRes: Int,
        @StringRes positiveRes: Int,
        @StringRes negativeRes: Int,
        message: String,
        onPositive: () -> Unit
    ) {
        // The positive button is left out here and added next with its callback, so onPositive
        // runs only when that button is pressed; a titleRes or negativeRes of 0 leaves that part
        // out.
        val dialog = createDialog(titleRes, 0, negativeRes).message(text = message)
        dialog.positiveButton(positiveRes) { onPositive() }
        iconRes?.let { dialog.icon(it) }
        dialog.show()
    }
}
