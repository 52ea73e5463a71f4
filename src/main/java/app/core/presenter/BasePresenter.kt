/*
 * Creates a ProgressBar on the first call with a non-null container, centred in that container,
 * and afterwards only changes its visibility and description.
 */
package app.core.presenter

import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout

/** Screen helper that shows a centred progress spinner in a container. */
open class BasePresenter {
    private var progressBar: ProgressBar? = null

    @JvmOverloads
    fun showLoading(container: RelativeLayout?, isShow: Boolean, message: String? = null) {
        if (container == null) return
        // Later calls reuse this bar, even when they pass another container.
        val bar = progressBar ?: ProgressBar(container.context).also {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            container.addView(it, params)
            progressBar = it
        }
        bar.contentDescription = message
        bar.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    open fun onDestroy() {
        // Only drops the reference; the bar stays in its layout, and the next showLoading adds a
        // new one.
        progressBar = null
    }
}
