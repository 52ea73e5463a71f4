package app.ui.adapter

import android.view.View
import androidx.databinding.ViewDataBinding
import app.core.adapter.BaseViewHolder

/** A grid cell (series or movie) whose poster, the view tagged "poster", keeps a 2:3 shape for columnWidth. */
class SeriesViewHolder(binding: ViewDataBinding, columnWidth: Int) : BaseViewHolder(binding) {
    init {
        if (columnWidth > 0) {
            binding.root.findViewWithTag<View>(POSTER_TAG)?.layoutParams?.height = columnWidth * 3 / 2
        }
    }

    companion object {
        const val POSTER_TAG = "poster"
    }
}
