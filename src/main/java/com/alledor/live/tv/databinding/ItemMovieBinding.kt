package com.alledor.live.tv.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.alledor.live.tv.R
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.alledor.live.tv.listener.OnMovieSelectedListener
import com.alledor.live.tv.utils.image.ImageLoader
import com.ypylibs.data.model.MovieModel

/**
 * Binding of item_movie: poster, name and the favourite heart (selected when isFavorite). A tap on
 * the cell goes to listener, a tap on the heart asks favoriteListener for the other state.
 */
class ItemMovieBinding(component: DataBindingComponent?, root: View) : RowBinding(component, root) {
    private val imgFavorite = root.findViewById<ImageView>(R.id.mImgFavorite)

    var model: MovieModel? = null
        set(value) {
            field = value
            root.findViewById<TextView>(R.id.mTvMovieName).text = value?.name
            imgFavorite.isSelected = value?.isFavorite == true
            ImageLoader.displayImage(root.context, root.findViewById<ImageView>(R.id.mImgMovie), value?.artWork,
                    placeholderRes = R.drawable.logo_splash)
        }

    var listener: OnItemClickListener<MovieModel>? = null
        set(value) {
            field = value
            root.setOnClickListener { model?.let { value?.onItemClick(it) } }
        }

    var favoriteListener: OnMovieSelectedListener? = null
        set(value) {
            field = value
            imgFavorite.setOnClickListener { model?.let { value?.onMovieSelected(it, !it.isFavorite) } }
        }
}
