package com.alledor.live.tv.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.alledor.live.tv.R
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.ypylibs.data.model.MessageModel

/**
 * Binding of layout item_chat_message (written by hand in place of the data-binding generator):
 * the sender's name and the text, dimmed while pending; a tap goes to listener.
 */
class ItemChatMessageBinding(bindingComponent: DataBindingComponent?, root: View) : RowBinding(bindingComponent, root) {
    var isPending = false

    var model: MessageModel? = null
        set(value) {
            field = value
            root.findViewById<TextView>(R.id.mTvMsgName).text = value?.name
            root.findViewById<TextView>(R.id.mTvMsgContent).text = value?.msg
            root.alpha = if (isPending) 0.5f else 1f
        }

    var listener: OnItemClickListener<MessageModel>? = null
        set(value) {
            field = value
            root.setOnClickListener { model?.let { value?.onItemClick(it) } }
        }
}
