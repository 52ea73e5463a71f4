/*
 * Shows a season's name and date text on each model assignment and, once listener is set, reports
 * the current model on a tap.
 */
package com.alledor.live.tv.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.alledor.live.tv.R
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.ypylibs.data.model.SeasonModel

/** Binding of item_season: the season's name and date; a tap goes to listener. */
class ItemSeasonBinding(component: DataBindingComponent?, root: View) : RowBinding(component, root) {
    var model: SeasonModel? = null
        set(value) {
            field = value
            root.findViewById<TextView>(R.id.mTvSeasonName).text = value?.name
            root.findViewById<TextView>(R.id.mTvSeasonDate).text = value?.strDate
        }

    var listener: OnItemClickListener<SeasonModel>? = null
        set(value) {
            field = value
            // The lambda keeps the listener passed in and skips the call while model is null.
            root.setOnClickListener { model?.let { value?.onItemClick(it) } }
        }
}
