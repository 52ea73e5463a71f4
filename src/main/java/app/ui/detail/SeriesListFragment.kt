/*
 * Shows series in a two-column grid fed by SeriesViewModel, and each tap asks the main activity to
 * show that series' detail. Loaded batches go straight to loadItems, and a batch not fetched fresh
 * is reposted to the view model's result data with code 204 while the device is online.
 * setupRecycler also stores the cell width that createAdapter passes to the adapter.
 */
package app.ui.detail

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.alledor.live.tv.R
import com.ypylibs.data.model.SeriesModel
import com.ypylibs.domain.entity.YPYResult

import app.ui.adapter.SeriesAdapter
import com.alledor.live.tv.ui.base.fragment.BaseGridFragment
import com.alledor.live.tv.viewmodel.SeriesViewModel
import app.core.adapter.BaseAdapter
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.alledor.live.tv.core.listener.OnDataLoadedListener
import app.core.utils.NetworkUtils
import com.library.base.utils.LogUtils

import java.util.ArrayList

class SeriesListFragment : BaseGridFragment<SeriesModel>() {

    /**
     * Zero until setupRecycler computes it.
     */
    private var itemWidth: Int = 0

    override fun createAdapter(items: ArrayList<SeriesModel>?): BaseAdapter<SeriesModel> {
        val adapter = SeriesAdapter(mainActivity, items, itemWidth)
        adapter.setOnItemClickListener(object : OnItemClickListener<SeriesModel> {
            override fun onItemClick(model: SeriesModel) {
                mainActivity.showSeriesDetail(model)
            }
        })
        return adapter
    }

    override fun getEmptyTitleRes(): Int {
        return R.string.title_no_series
    }

    override fun bindViewModel() {
        setViewModel(ViewModelProvider(this, mainActivity.getViewModelFactory()).get(SeriesViewModel::class.java))
        (viewModel as SeriesViewModel).setOnDataLoadedListener(object : OnDataLoadedListener<SeriesModel> {
            override fun onDataLoaded(items: ArrayList<SeriesModel>?, total: Int, isGetNew: Boolean, refresh: Boolean) {
                // The refresh flag is passed through to loadItems unchanged.
                loadItems(items, refresh)
                LogUtils.logD("DCM", "======>series isGetNew=$isGetNew size =" + items?.size)

                // Offline, cached batches are shown but not reposted.
                if (!isGetNew && NetworkUtils.isOnline(mainActivity)) {
                    val result = YPYResult<SeriesModel>(204, "read from cache")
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

        // Screen width minus four dialog_margin widths, halved; for example, a 720 px screen with
        // a 16 px margin gives (720 - 16 - 48) / 2 = 328.
        itemWidth = ((mainActivity.getScreenWidth() - mPaddingDialog.toFloat() - mPaddingDialog.toFloat() * 3) / 2).toInt()
    }

    /**
     * Each created item carries its index and has nativeAds set.
     */
    override fun createPlaceholder(index: Int): SeriesModel {
        val model = SeriesModel(index)
        model.nativeAds = true
        return model
    }
}
