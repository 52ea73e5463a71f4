/*
 * Adapts a list of models to RecyclerView rows inflated from data-binding layouts chosen by
 * getItemLayout, with an optional header view as row 0. Subclasses create the holders and bind the
 * items, while this class turns adapter positions back into list indexes.
 */
package app.core.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.alledor.live.tv.core.adapter.OnItemClickListener

/**
 * List adapter whose rows are data-bound layouts. A header, when set, is the first row; positions
 * handed to onBindItem are indexes into listModels.
 */
abstract class BaseAdapter<T>(val context: Context, var listModels: ArrayList<T>?, var header: View? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var listener: OnItemClickListener<T>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<T>?) {
        this.listener = listener
    }

    abstract fun getItemLayout(viewType: Int): Int

    abstract fun createViewHolder(parent: ViewGroup, viewType: Int, dataBinding: ViewDataBinding): BaseViewHolder

    abstract fun onBindItem(holder: BaseViewHolder, position: Int)

    fun isHeader(position: Int): Boolean = header != null && position == 0

    /**
     * A null list counts as empty, and the header adds one row, so 5 models plus a header give 6
     * rows.
     */
    override fun getItemCount(): Int = (listModels?.size ?: 0) + if (header != null) 1 else 0

    override fun getItemViewType(position: Int): Int = if (isHeader(position)) TYPE_HEADER else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Reached only when header is set, since TYPE_HEADER is returned only then; the single
        // header view backs that row.
        if (viewType == TYPE_HEADER) return object : RecyclerView.ViewHolder(header!!) {}
        val binding = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(context), getItemLayout(viewType), parent, false)
        return createViewHolder(parent, viewType, binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header holder is not a BaseViewHolder, so it stops here; with a header, adapter
        // position 3 binds list index 2.
        if (holder !is BaseViewHolder) return
        onBindItem(holder, if (header != null) position - 1 else position)
    }

    companion object {
        const val TYPE_HEADER = -1
        const val TYPE_ITEM = 0
    }
}
