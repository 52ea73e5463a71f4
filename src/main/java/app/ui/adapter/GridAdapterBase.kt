/*
 * Extends BaseAdapter with a third view type. Models flagged nativeAds become ad cells with their
 * own layout and title. The header and ordinary rows keep the base path through getItemLayout and
 * onBindItem.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.core.adapter.BaseAdapter
import app.core.adapter.BaseViewHolder
import com.alledor.live.tv.R
import com.alledor.live.tv.databinding.GridNativeAdFbLayoutBinding
import com.ypylibs.data.model.BaseModel
import java.util.ArrayList

/**
 * Grid adapter whose nativeAds items show as ad cells: getAdLayout() with getAdTitle() as their
 * title (no ad SDK). Other rows go to the subclass as usual.
 */
abstract class GridAdapterBase<T : BaseModel>(context: Context, list: ArrayList<T>?, view: View? = null)
    : BaseAdapter<T>(context, list, view) {

    open fun getAdLayout(): Int = R.layout.grid_native_ad_fb_layout

    open fun getAdTitle(): String = context.getString(R.string.facebook_native)

    override fun getItemViewType(position: Int): Int {
        // Turns the adapter position into a list index: with a header, position 0 gives -1 and
        // stays the header type, while position 3 looks at model 2.
        val index = position - (if (header != null) 1 else 0)
        return if (index >= 0 && listModels!![index].nativeAds) TYPE_AD else super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType != TYPE_AD) return super.onCreateViewHolder(parent, viewType)
        val binding: ViewDataBinding = DataBindingUtil.inflate(LayoutInflater.from(context), getAdLayout(), parent, false)
        return BaseViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Ad cells get only a title and never reach onBindItem.
        if (holder.itemViewType == TYPE_AD) ((holder as BaseViewHolder).binding as GridNativeAdFbLayoutBinding).title = getAdTitle()
        else super.onBindViewHolder(holder, position)
    }

    companion object {
        /**
         * Must differ from TYPE_HEADER and TYPE_ITEM, which the other rows use.
         */
        const val TYPE_AD = 0x7ad
    }
}
