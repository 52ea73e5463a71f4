package app.ui.adapter

import androidx.databinding.ViewDataBinding
import app.core.adapter.BaseViewHolder

/** A season row. */
class SeasonViewHolder(binding: ViewDataBinding) : BaseViewHolder(binding)
