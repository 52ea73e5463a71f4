/*
 * Row bindings call onItemClick with the tapped row's non-null model.
 */
package com.alledor.live.tv.core.adapter

interface OnItemClickListener<T> {
    fun onItemClick(model: T)
}
