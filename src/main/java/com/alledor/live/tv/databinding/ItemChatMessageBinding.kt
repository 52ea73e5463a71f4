package com.alledor.live.tv.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.alledor.live.tv.R
import com.ypylibs.data.model.MessageModel

/**
 * Binding of layout item_chat_message (written by hand in place of the data-binding generator):
 * the sender's name and the text, dimmed while pending.
 */
class ItemChatMessageBinding(bindingComponent: DataBindingComponent?, root: View) :
        ViewDataBinding(bindingComponent, root, 0) {
    private val tvName: TextView = root.findViewById(R.id.mTvMsgName)
    private val tvMsg: TextView = root.findViewById(R.id.mTvMsgContent)

    var isPending = false

    var model: MessageModel? = null
        set(value) {
            field = value
            executeBindings()
        }

    init {
        setRootTag(root)
    }

    override fun executeBindings() {
        tvName.text = model?.name
        tvMsg.text = model?.msg
        root.alpha = if (isPending) 0.5f else 1f
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun invalidateAll() = executeBindings()

    override fun hasPendingBindings(): Boolean = false
}
