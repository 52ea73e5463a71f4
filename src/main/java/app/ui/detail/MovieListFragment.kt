/*
 * Shows a two-column grid of movies whose source depends on the page type: bindViewModel maps the
 * type to a movie view model. That MovieViewModel then checks favourites, feeds items into the
 * grid and reports changed movies to the main activity. Tapping a movie asks the main activity to
 * show its detail, and toggling its selection updates the favourite through the view model.
 * setupRecycler computes the cell width that the adapter later receives and, for type 4, adds a
 * welcome header, while the genre used for type 6 is kept across recreation through saved instance
 * state.
 */
package app.ui.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.alledor.live.tv.R
import com.ypylibs.data.model.GenreModel
import com.ypylibs.data.model.MovieModel
import com.ypylibs.domain.entity.YPYResult

import app.ui.adapter.MovieAdapter
import com.alledor.live.tv.ui.base.fragment.BaseGridFragment
import com.alledor.live.tv.listener.OnMovieSelectedListener
import com.alledor.live.tv.viewmodel.ForYouViewModel
import com.alledor.live.tv.viewmodel.MovieFavoriteViewModel
import com.alledor.live.tv.viewmodel.MovieFeaturedViewModel
import com.alledor.live.tv.viewmodel.MovieGenreViewModel
import com.alledor.live.tv.viewmodel.MoviePageModelInput
import com.alledor.live.tv.viewmodel.MoviePremieresViewModel
import com.alledor.live.tv.viewmodel.MovieViewModel
import app.core.adapter.BaseAdapter
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.alledor.live.tv.core.listener.OnDataLoadedListener
import app.core.utils.NetworkUtils
import com.library.base.utils.LogUtils

import java.util.ArrayList

class MovieListFragment : BaseGridFragment<MovieModel>() {

    /**
     * Cell width in pixels, set by setupRecycler; it stays 0 until that runs, and createAdapter
     * passes whatever value it holds.
     */
    private var itemWidth: Int = 0
    /**
     * Only restoreState assigns this, so on a first creation it is null and the type 6 parent id
     * falls back to 0.
     */
    private var genre: GenreModel? = null

    override fun createAdapter(items: ArrayList<MovieModel>?): BaseAdapter<MovieModel> {
        val adapter = MovieAdapter(mainActivity, items, itemWidth, header)
        adapter.setOnItemClickListener(object : OnItemClickListener<MovieModel> {
            override fun onItemClick(model: MovieModel) {
                mainActivity.showMovieDetail(model)
            }
        })
        adapter.setOnMovieSelectedListener(object : OnMovieSelectedListener {
            override fun onMovieSelected(model: MovieModel, added: Boolean) {
                (viewModel as MovieViewModel).updateFavorite(model, added)
            }
        })
        return adapter
    }

    override fun getEmptyTitleRes(): Int {
        return R.string.title_no_film
    }

    override fun bindViewModel() {
        // the view model depends on the page type
        when (pageState!!.type) {
            1 -> setViewModel(ViewModelProvider(this, mainActivity.getViewModelFactory()).get(MoviePremieresViewModel::class.java))
            4 -> setViewModel(ViewModelProvider(this, mainActivity.getViewModelFactory()).get(ForYouViewModel::class.java))
            5 -> setViewModel(ViewModelProvider(this, mainActivity.getViewModelFactory()).get(MovieFeaturedViewModel::class.java))
            6 -> {
                setViewModel(ViewModelProvider(this, mainActivity.getViewModelFactory()).get(MovieGenreViewModel::class.java))
                (viewModel.getModelInput() as MoviePageModelInput).setParentId(genre?.id ?: 0L)
            }
            7 -> setViewModel(ViewModelProvider(this, mainActivity.getViewModelFactory()).get(MovieFavoriteViewModel::class.java))
        }

        (viewModel as MovieViewModel).getMovieChanged().observe(this, Observer {
            mainActivity.onMovieChanged(it)
        })
        (viewModel as MovieViewModel).setOnDataLoadedListener(object : OnDataLoadedListener<MovieModel> {
            override fun onDataLoaded(items: ArrayList<MovieModel>?, total: Int, isGetNew: Boolean, refresh: Boolean) {
                (viewModel as MovieViewModel).checkFavorites(items)
                loadItems(items, refresh)
                LogUtils.logD("DCM", "======>movies= $isGetNew size =" + items?.size)

                // A batch not fetched fresh (isGetNew false) is reposted to the result data with
                // code 204 only while online.
                if (!isGetNew && NetworkUtils.isOnline(mainActivity)) {
                    val result = YPYResult<MovieModel>(204, "read from cache")
                    result.datas = items
                    viewModel.getResultData().postValue(result)
                }
            }
        })
    }

    override fun setupRecycler() {
        val mPaddingDialog = mainActivity.resources.getDimensionPixelOffset(R.dimen.dialog_margin)
        val mPaddingHorizon = mainActivity.resources.getDimensionPixelOffset(R.dimen.small_margin)
        val decoration = ContextCompat.getDrawable(mainActivity, R.drawable.alpha_divider_small_verti)
        recyclerView.setUpAsGrid(2, decoration)
        recyclerView.setPadding(mPaddingHorizon, mPaddingDialog, mPaddingHorizon, mPaddingDialog)

        // Subtracts four dialog_margin widths from the screen width and halves the rest for two
        // columns; for example, a 1080 px screen with a 24 px margin gives (1080 - 24 - 72) / 2 =
        // 492.
        itemWidth = ((mainActivity.getScreenWidth() - mPaddingDialog.toFloat() - mPaddingDialog.toFloat() * 3) / 2).toInt()

        if (pageState!!.type == 4) {
            addHeader()
        }
    }

    /**
     * Creates an item for the given index with nativeAds set to true.
     */
    override fun createPlaceholder(index: Int): MovieModel {
        val model = MovieModel(index)
        model.nativeAds = true
        return model
    }

    /**
     * Updates the grid after a movie's favourite state changes. On type 7 the movie is removed and
     * the whole list redrawn; otherwise the view model updates the matching entry by id, and only
     * that position is redrawn. A negative position means no match, so nothing is redrawn. Nothing
     * happens when no adapter exists, and any exception, such as a null page state or list, is
     * printed and swallowed.
     */
    fun removeMovie(model: MovieModel) {
        try {
            adapter?.let {
                if (pageState!!.type == 7) {
                    items!!.remove(model)
                    notifyDataChanged()
                } else {
                    val position = (viewModel as MovieViewModel).updateFavoriteInList(items, model.id, model.isFavorite)
                    if (position >= 0) {
                        notifyItemChanged(position)
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun addHeader() {
        addHeaderView(LayoutInflater.from(mainActivity).inflate(R.layout.item_header_for_you, recyclerView, false))
        // Both header texts fill a format string with the app name.
        var text = String.format(mainActivity.getString(R.string.format_welcome_app), mainActivity.getString(R.string.app_name))
        header!!.findViewById<TextView>(R.id.mTvWelcome).text = text
        text = String.format(mainActivity.getString(R.string.format_see_film), mainActivity.getString(R.string.app_name))
        header!!.findViewById<TextView>(R.id.mTvInfoWelcome).text = text
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The genre is saved only when set, so restoreState reads null back when it was absent.
        genre?.let {
            outState.putParcelable(KEY_MODEL, it)
        }
    }

    override fun restoreState(savedInstance: Bundle) {
        super.restoreState(savedInstance)
        genre = savedInstance.getParcelable(KEY_MODEL)
    }
}
