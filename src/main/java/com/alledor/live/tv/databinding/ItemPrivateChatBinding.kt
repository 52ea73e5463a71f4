/*
 * Fills a private-chat row from a PrivateChatModel on each model assignment. friendUser gives the
 * name and the avatar, and last gives the time text and the last message text. listener receives
 * the model on a tap.
 */
package com.alledor.live.tv.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.alledor.live.tv.R
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.alledor.live.tv.utils.image.ImageLoader
import com.ypylibs.data.model.PrivateChatModel
import jp.wasabeef.glide.transformations.CropCircleTransformation

/**
 * Binding of item_private_chat: the friend's name and avatar, the last message's time and text;
 * a tap goes to listener.
 */
class ItemPrivateChatBinding(component: DataBindingComponent?, root: View) : RowBinding(component, root) {
    var model: PrivateChatModel? = null
        set(value) {
            field = value
            // A null model, friend or last leaves the matching text empty instead of throwing.
            val friend = value?.friendUser
            root.findViewById<TextView>(R.id.mTvFriendName).text = friend?.name
            root.findViewById<TextView>(R.id.mTvTime).text = value?.last?.strCompareDate
            root.findViewById<TextView>(R.id.mTvLastMsg).text = value?.last?.strLastMsg
            // A new CropCircleTransformation is made for each bind; the default avatar covers a
            // missing or failed image.
            ImageLoader.displayImage(root.context, root.findViewById<ImageView>(R.id.mImgFriendAvatar), friend?.img,
                    CropCircleTransformation(), placeholderRes = R.drawable.ic_avatar_default)
        }

    var listener: OnItemClickListener<PrivateChatModel>? = null
        set(value) {
            field = value
            root.setOnClickListener { model?.let { value?.onItemClick(it) } }
        }
}
