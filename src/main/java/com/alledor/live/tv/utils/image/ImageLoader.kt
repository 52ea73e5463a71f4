package com.alledor.live.tv.utils.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.RequestListener

object ImageLoader {
    /** Loads a URL, Uri or resource into the view through Glide; placeholderRes also stands for a missing or failed image. */
    @JvmStatic
    @JvmOverloads
    fun displayImage(
        context: Context,
        imageView: ImageView,
        url: Any?,
        transformation: Transformation<Bitmap>? = null,
        listener: RequestListener<Drawable>? = null,
        placeholderRes: Int = 0
    ) {
        var request = Glide.with(context).load(url)
        if (placeholderRes != 0) request = request.placeholder(placeholderRes).error(placeholderRes).fallback(placeholderRes)
        if (transformation != null) request = request.transform(transformation)
        if (listener != null) request = request.listener(listener)
        request.into(imageView)
    }
}
