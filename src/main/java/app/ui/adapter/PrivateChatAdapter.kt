/*
 * Binds private chat rows, computing two display strings on each item's last message the first
 * time the row is shown and storing them on the model so later binds reuse them. The date string
 * becomes a time of day when the day matches previousDate. The message summary depends on who sent
 * the last message and its seen flag. The model and the adapter's listener are then handed to the
 * item binding.
 */
package app.ui.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import com.alledor.live.tv.R
import com.alledor.live.tv.databinding.ItemPrivateChatBinding
import com.ypylibs.data.model.PrivateChatModel
import app.core.adapter.BaseAdapter
import app.core.adapter.BaseViewHolder
import app.core.utils.DateFormatter
import com.library.base.utils.TextFilter
import java.util.ArrayList

class PrivateChatAdapter(
        context: Context,
        listModels: ArrayList<PrivateChatModel>,
        private val currentUserId: Long,
        private val previousDate: String
) : BaseAdapter<PrivateChatModel>(context, listModels) {
    override fun getItemLayout(viewType: Int): Int {
        return R.layout.item_private_chat
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int, dataBinding: ViewDataBinding): BaseViewHolder {
        return PrivateChatViewHolder(dataBinding)
    }

    override fun onBindItem(holder: BaseViewHolder, position: Int) {
        val current = listModels!![position]
        // An empty strCompareDate means it has not been computed yet; items without a last message
        // skip both computations.
        val strTime = current.last?.strCompareDate ?: ""
        if (strTime.isEmpty() && current.last != null) {
            current.last!!.strCompareDate = DateFormatter.formatTime(current.last!!.time, "dd/MM/yyyy")
            // When the formatted day equals previousDate, the stored value is replaced with HH:mm,
            // so that row shows only the time.
            if (current.last!!.strCompareDate == previousDate) {
                current.last!!.strCompareDate = DateFormatter.formatTime(current.last!!.time, "HH:mm")
            }
        }

        var strMsg = current.last?.strLastMsg ?: ""
        if (strMsg.isEmpty() && current.last != null) {
            // Only messages sent by currentUserId are wrapped in a format string; anyone else's
            // message is cached as the raw msg.
            if (current.last!!.uid == currentUserId) {
                var format = if (current.last!!.seen == 1) {
                    context.getString(R.string.format_msg_read)
                } else {
                    context.getString(R.string.format_msg_receive_not_read)
                }
                // An unseen message whose friendUser cannot receive messages uses a third format,
                // overriding the unseen one chosen above.
                if (current.last!!.seen == 0 && !current.friendUser!!.canReceiveMsg()) {
                    format = context.getString(R.string.format_msg_not_receive)
                }
                // The format's placeholder is filled with msg, and the result goes through
                // TextFilter.filter before it is cached.
                if (current.last != null) current.last!!.strLastMsg = TextFilter.filter(format.format(current.last!!.msg))
            } else current.last?.strLastMsg = current.last!!.msg
        }

        (holder.binding as ItemPrivateChatBinding).model = current
        (holder.binding as ItemPrivateChatBinding).listener = listener
    }
}
