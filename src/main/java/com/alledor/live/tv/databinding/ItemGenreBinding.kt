/*
 * Sets the genre cell's name and image whenever model is assigned. Assigning listener installs a
 * click handler that reports the model held at tap time.
 */
package com.alledor.live.tv.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.alledor.live.tv.R
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.alledor.live.tv.utils.image.ImageLoader
import com.ypylibs.data.model.GenreModel

/** Binding of item_genre: the genre's name and image; a tap goes to listener. */
class ItemGenreBinding(component: DataBindingComponent?, root: View) : RowBinding(component, root) {
    var model: GenreModel? = null
        set(value) {
            field = value
            root.findViewById<TextView>(R.id.mTvGenreName).text = value?.name
            // logo_splash shows while loading and when the image URL is null or fails.
            ImageLoader.displayImage(root.context, root.findViewById<ImageView>(R.id.mImgGenre), value?.img,
                    placeholderRes = R.drawable.logo_splash)
        }

    var listener: OnItemClickListener<GenreModel>? = null
        set(value) {
            field = value
            // model is read at tap time, so a tap before any model is set does nothing.
            root.setOnClickListener { model?.let { value?.onItemClick(it) } }
        }
}
