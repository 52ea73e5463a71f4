/*
 * Grid adapter for series rows that binds items the same way season rows are bound: a date string
 * is cached once from createdAt, then the model and listener are set on the binding. Every view
 * holder is built with the fixed itemWidth given to the constructor. It also returns the layout
 * and title that GridAdapterBase asks for through its ad hooks.
 */
package app.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import com.alledor.live.tv.R
import com.alledor.live.tv.databinding.ItemSeriesBinding
import com.ypylibs.data.model.SeriesModel
import app.core.utils.DateFormatter
import app.core.adapter.BaseViewHolder
import java.util.ArrayList

/**
 * Grid adapter for series items. itemWidth is passed to every view holder.
 */
class SeriesAdapter(context: Context, list: ArrayList<SeriesModel>?, private val itemWidth: Int, view: View? = null)
    : GridAdapterBase<SeriesModel>(context, list, view) {

    override fun getItemLayout(viewType: Int): Int {
        return R.layout.item_series
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int, dataBinding: ViewDataBinding): BaseViewHolder {
        // Each holder gets the same itemWidth, taken from the constructor.
        return SeriesViewHolder(dataBinding, itemWidth)
    }

    override fun onBindItem(holder: BaseViewHolder, position: Int) {
        val model = listModels!![position]
        model.createdAt?.apply {
            // The string is only written when strDate is still null or empty, so rebinding a row
            // never reformats it.
            if(model.strDate.isNullOrEmpty()) model.strDate = DateFormatter.formatDate(this, "dd MMMM")
        }
        (holder.binding as ItemSeriesBinding).model = model
        holder.binding.let { (it as ItemSeriesBinding).listener = listener }
    }

    /**
     * Layout resource used for native ad cells in the grid.
     */
    override fun getAdLayout(): Int = R.layout.grid_native_ad_fb_layout

    override fun getAdTitle(): String = context.getString(R.string.facebook_native)
}
