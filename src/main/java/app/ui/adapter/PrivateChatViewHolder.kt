package app.ui.adapter

import androidx.databinding.ViewDataBinding
import app.core.adapter.BaseViewHolder

/** A private chat row; its ItemPrivateChatBinding shows the chat. */
class PrivateChatViewHolder(binding: ViewDataBinding) : BaseViewHolder(binding)
