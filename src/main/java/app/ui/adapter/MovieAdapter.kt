/*
 * Movie grid built on GridAdapterBase, which handles the ad cells. Each movie cell is bound with
 * the click listener and the favourite listener. SeriesViewHolder sizes its poster from itemWidth.
 */
package app.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import app.core.adapter.BaseViewHolder
import com.alledor.live.tv.R
import com.alledor.live.tv.databinding.ItemMovieBinding
import com.alledor.live.tv.listener.OnMovieSelectedListener
import com.ypylibs.data.model.MovieModel
import java.util.ArrayList

/** Grid of movie cells itemWidth wide; the heart of a cell goes to the OnMovieSelectedListener. */
class MovieAdapter(context: Context, list: ArrayList<MovieModel>?, private val itemWidth: Int, view: View? = null)
    : GridAdapterBase<MovieModel>(context, list, view) {
    /**
     * Kept apart from the click listener and bound as favoriteListener on each movie cell.
     */
    private var movieListener: OnMovieSelectedListener? = null

    fun setOnMovieSelectedListener(listener: OnMovieSelectedListener?) {
        movieListener = listener
    }

    override fun getItemLayout(viewType: Int): Int = R.layout.item_movie

    /**
     * With an itemWidth of 200 the poster is made 300 tall; a width of 0 or less leaves the
     * poster's layout height as it is.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int, dataBinding: ViewDataBinding): BaseViewHolder =
            SeriesViewHolder(dataBinding, itemWidth)

    override fun onBindItem(holder: BaseViewHolder, position: Int) {
        val binding = holder.binding as ItemMovieBinding
        binding.model = listModels!![position]
        binding.listener = listener
        binding.favoriteListener = movieListener
    }
}
