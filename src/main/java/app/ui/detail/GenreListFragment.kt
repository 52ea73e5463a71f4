/*
 * Shows genres as a padded vertical list backed by CategoriesViewModel, and tapping a genre asks
 * the main activity to show that genre's movies. The base grid fragment drives the hooks:
 * bindViewModel picks the view model and listens for loaded data, setupRecycler lays out the list,
 * and createAdapter wires taps. When loaded data was not fetched fresh and the device is online,
 * the items are republished through the view model's result data with code 204.
 */
package app.ui.detail

import androidx.lifecycle.ViewModelProvider

import com.alledor.live.tv.R
import com.ypylibs.data.model.GenreModel
import com.ypylibs.domain.entity.YPYResult

import app.ui.adapter.GenreAdapter
import com.alledor.live.tv.ui.base.fragment.BaseGridFragment
import com.alledor.live.tv.viewmodel.CategoriesViewModel
import app.core.adapter.BaseAdapter
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.alledor.live.tv.core.listener.OnDataLoadedListener
import app.core.utils.NetworkUtils
import com.library.base.utils.LogUtils

import java.util.ArrayList

class GenreListFragment : BaseGridFragment<GenreModel>() {

    override fun createAdapter(items: ArrayList<GenreModel>?): BaseAdapter<GenreModel> {
        val adapter = GenreAdapter(mainActivity, items)
        adapter.setOnItemClickListener(object : OnItemClickListener<GenreModel> {
            override fun onItemClick(model: GenreModel) {
                mainActivity.showGenreMovies(model)
            }
        })
        return adapter
    }

    override fun bindViewModel() {
        setViewModel(ViewModelProvider(this, mainActivity.getViewModelFactory()).get(CategoriesViewModel::class.java))
        (viewModel as CategoriesViewModel).setOnDataLoadedListener(object : OnDataLoadedListener<GenreModel> {
            override fun onDataLoaded(items: ArrayList<GenreModel>?, total: Int, isGetNew: Boolean, refresh: Boolean) {
                LogUtils.logD("DCM", "======>categories = $isGetNew size =" + items?.size)

                // Cached data (isGetNew false) is only pushed back out while online; offline, or
                // for fresh data, nothing is posted here.
                if (!isGetNew && NetworkUtils.isOnline(mainActivity)) {
                    val result = YPYResult<GenreModel>(204, "read from cache")
                    result.datas = items
                    viewModel.getResultData().postValue(result)
                }
            }
        })
    }

    override fun setupRecycler() {
        // Top and bottom padding use dialog_margin, while left and right use small_margin.
        val mPaddingDialog = mainActivity.resources.getDimensionPixelOffset(R.dimen.dialog_margin)
        val mPaddingHorizon = mainActivity.resources.getDimensionPixelOffset(R.dimen.small_margin)
        recyclerView.setUpAsList()
        recyclerView.setPadding(mPaddingHorizon, mPaddingDialog, mPaddingHorizon, mPaddingDialog)
    }
}
