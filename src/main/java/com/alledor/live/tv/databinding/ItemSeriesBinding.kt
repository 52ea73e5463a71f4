/*
 * Binds a series cell: assigning model sets the name and date texts and loads the artwork.
 * Assigning listener makes a tap report the model held at that moment.
 */
package com.alledor.live.tv.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.alledor.live.tv.R
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.alledor.live.tv.utils.image.ImageLoader
import com.ypylibs.data.model.SeriesModel

/** Binding of item_series: the series' artwork, name and date; a tap goes to listener. */
class ItemSeriesBinding(component: DataBindingComponent?, root: View) : RowBinding(component, root) {
    var model: SeriesModel? = null
        set(value) {
            field = value
            root.findViewById<TextView>(R.id.mTvSeriesName).text = value?.name
            root.findViewById<TextView>(R.id.mTvSeriesDate).text = value?.strDate
            // logo_splash stands in while the artwork loads and when it is null or fails.
            ImageLoader.displayImage(root.context, root.findViewById<ImageView>(R.id.mImgSeriesCover), value?.artWork,
                    placeholderRes = R.drawable.logo_splash)
        }

    var listener: OnItemClickListener<SeriesModel>? = null
        set(value) {
            field = value
            // Setting listener to null leaves a click handler that does nothing.
            root.setOnClickListener { model?.let { value?.onItemClick(it) } }
        }
}
