/*
 * A RecyclerView that sets itself up as a vertical list or as a grid; in the grid, rows that a
 * BaseAdapter reports as headers span every column.
 */
package com.alledor.live.tv.ypylibs.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.adapter.BaseAdapter

class YPYRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    fun setUpAsList() {
        layoutManager = LinearLayoutManager(context)
    }

    /** A grid of span columns; a header row spans them all. */
    fun setUpAsGrid(span: Int, divider: Drawable?) {
        val manager = GridLayoutManager(context, span)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Other adapters, or no adapter yet, give every position one column; with span 3 and a
            // header at position 0, the first row holds only the header.
            override fun getSpanSize(position: Int): Int = if ((adapter as? BaseAdapter<*>)?.isHeader(position) == true) span else 1
        }
        layoutManager = manager
        if (divider != null) {
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply { setDrawable(divider) })
        }
    }
}
