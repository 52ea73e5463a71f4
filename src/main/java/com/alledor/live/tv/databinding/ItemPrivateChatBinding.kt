package com.alledor.live.tv.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.alledor.live.tv.R
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.alledor.live.tv.utils.image.ImageLoader
import com.ypylibs.data.model.PrivateChatModel
import jp.wasabeef.glide.transformations.CropCircleTransformation

/**
 * Binding of layout item_private_chat (written by hand in place of the data-binding generator):
 * the friend's name and avatar, the last message's time and text, and the row click.
 */
class ItemPrivateChatBinding(bindingComponent: DataBindingComponent?, root: View) :
        ViewDataBinding(bindingComponent, root, 0) {
    private val imgAvatar: ImageView = root.findViewById(R.id.mImgFriendAvatar)
    private val tvName: TextView = root.findViewById(R.id.mTvFriendName)
    private val tvTime: TextView = root.findViewById(R.id.mTvTime)
    private val tvLastMsg: TextView = root.findViewById(R.id.mTvLastMsg)

    var model: PrivateChatModel? = null
        set(value) {
            field = value
            executeBindings()
        }

    var listener: OnItemClickListener<PrivateChatModel>? = null

    init {
        setRootTag(root)
        root.setOnClickListener { model?.let { listener?.onItemClick(it) } }
    }

    override fun executeBindings() {
        val friend = model?.friendUser
        tvName.text = friend?.name
        tvTime.text = model?.last?.strCompareDate
        tvLastMsg.text = model?.last?.strLastMsg
        ImageLoader.displayImage(root.context, imgAvatar, friend?.img, CropCircleTransformation(),
                placeholderRes = R.drawable.ic_avatar_default)
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun invalidateAll() = executeBindings()

    override fun hasPendingBindings(): Boolean = false
}
