package com.alledor.live.tv.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.alledor.live.tv.R

/** Binding of grid_native_ad_fb_layout, the plain ad cell: only its title. */
class GridNativeAdFbLayoutBinding(component: DataBindingComponent?, root: View) : RowBinding(component, root) {
    var title: String? = null
        set(value) {
            field = value
            root.findViewById<TextView>(R.id.mTvAdTitle).text = value
        }
}
