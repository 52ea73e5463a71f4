/*
 * Binds season rows. Each row's createdAt is formatted once into a day-and-month string and cached
 * in strDate. The model and the adapter's listener are then set on the item binding.
 */
package app.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import com.alledor.live.tv.R
import com.alledor.live.tv.databinding.ItemSeasonBinding
import com.ypylibs.data.model.SeasonModel
import app.core.adapter.BaseAdapter
import app.core.adapter.BaseViewHolder
import app.core.utils.DateFormatter
import java.util.ArrayList

class SeasonAdapter(context: Context, list: ArrayList<SeasonModel>?, view: View?) : BaseAdapter<SeasonModel>(context, list, view) {

    override fun getItemLayout(viewType: Int): Int {
        return R.layout.item_season
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int, dataBinding: ViewDataBinding): BaseViewHolder {
        return SeasonViewHolder(dataBinding)
    }

    override fun onBindItem(holder: BaseViewHolder, position: Int) {
        val model = listModels!![position]
        // Formatting runs only when createdAt is non-null and strDate is still null or empty, so
        // the value is computed once per model.
        model.createdAt?.apply {
            if(model.strDate.isNullOrEmpty()) model.strDate = DateFormatter.formatDate(this, "dd MMMM")
        }
        holder.binding.let {
            (it as ItemSeasonBinding).model = model
            // The cast on the line above smart-casts it to ItemSeasonBinding, so listener resolves
            // on the typed binding.
            it.listener = listener
        }
    }
}
