/*
 * Binds each GenreModel and the shared click listener into a genre row; the adapter has no header,
 * so positions are list indexes.
 */
package app.ui.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import app.core.adapter.BaseAdapter
import app.core.adapter.BaseViewHolder
import com.alledor.live.tv.R
import com.alledor.live.tv.databinding.ItemGenreBinding
import com.ypylibs.data.model.GenreModel
import java.util.ArrayList

/** One row per genre. */
class GenreAdapter(context: Context, list: ArrayList<GenreModel>?) : BaseAdapter<GenreModel>(context, list) {

    override fun getItemLayout(viewType: Int): Int = R.layout.item_genre

    override fun createViewHolder(parent: ViewGroup, viewType: Int, dataBinding: ViewDataBinding): BaseViewHolder =
            BaseViewHolder(dataBinding)

    /**
     * Runs only for existing rows, so listModels is non-null here; a null list gives zero rows and
     * no binds.
     */
    override fun onBindItem(holder: BaseViewHolder, position: Int) {
        (holder.binding as ItemGenreBinding).model = listModels!![position]
        (holder.binding as ItemGenreBinding).listener = listener
    }
}
