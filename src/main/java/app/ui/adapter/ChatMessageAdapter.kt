package app.ui.adapter

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.databinding.ViewDataBinding
import app.core.adapter.BaseAdapter
import app.core.adapter.BaseViewHolder
import com.alledor.live.tv.R
import com.alledor.live.tv.databinding.ItemChatMessageBinding
import com.ypylibs.data.model.MessageModel

/**
 * Chat message rows: sender name and text, the user's own at the row's end and the others' at its
 * start. While the friend cannot receive messages, the user's own unread messages are dimmed.
 */
class ChatMessageAdapter(context: Context, listModels: ArrayList<MessageModel>, private val currentUserId: Long) :
    BaseAdapter<MessageModel>(context, listModels) {
    var canReceiveMsg = true

    override fun getItemLayout(viewType: Int): Int = R.layout.item_chat_message

    override fun createViewHolder(parent: ViewGroup, viewType: Int, dataBinding: ViewDataBinding): BaseViewHolder =
        BaseViewHolder(dataBinding)

    override fun onBindItem(holder: BaseViewHolder, position: Int) {
        val model = listModels!![position]
        val binding = holder.binding as ItemChatMessageBinding
        binding.isPending = model.uid == currentUserId && model.seen == 0 && !canReceiveMsg
        (binding.root as LinearLayout).gravity = if (model.uid == currentUserId) Gravity.END else Gravity.START
        binding.model = model
        binding.listener = listener
    }
}
