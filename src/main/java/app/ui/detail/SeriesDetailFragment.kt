/*
 * Shows one series as a header with its title, artwork, season count and description, followed by
 * a list of its seasons loaded by SeasonViewModel with the series id as parent id. The series is
 * only set from saved instance state, and it is saved back when present. Tapping a season copies
 * the series image, description and name onto that season before the main activity shows it.
 */
package app.ui.detail

import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider

import com.alledor.live.tv.R
import com.ypylibs.data.model.SeasonModel
import com.ypylibs.data.model.SeriesModel

import app.ui.adapter.SeasonAdapter
import com.alledor.live.tv.ui.base.fragment.BaseGridFragment
import com.alledor.live.tv.viewmodel.SeasonPageModelInput
import com.alledor.live.tv.viewmodel.SeasonViewModel
import app.core.adapter.BaseAdapter
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.alledor.live.tv.utils.image.ImageLoader
import com.library.base.utils.TextFilter
import jp.wasabeef.glide.transformations.BlurTransformation

import java.util.ArrayList

class SeriesDetailFragment : BaseGridFragment<SeasonModel>() {

    /**
     * Only the background header image is blurred.
     */
    private val blurTransformation = BlurTransformation()
    /**
     * Null unless restored; every use falls back to an empty string, 0 or the app name.
     */
    private var series: SeriesModel? = null

    override fun createAdapter(items: ArrayList<SeasonModel>?): BaseAdapter<SeasonModel> {
        val adapter = SeasonAdapter(mainActivity, items, header)
        adapter.setOnItemClickListener(object : OnItemClickListener<SeasonModel> {
            override fun onItemClick(model: SeasonModel) {
                // Empty strings replace missing series values, so these assignments never receive
                // null.
                model.img = series?.img ?: ""
                model.des = series?.des ?: ""
                model.series = series?.name ?: ""
                mainActivity.showSeasonDetail(model)
            }
        })
        return adapter
    }

    override fun getEmptyTitleRes(): Int {
        return R.string.title_no_seasons
    }

    override fun bindViewModel() {
        setViewModel(ViewModelProvider(this, mainActivity.getViewModelFactory()).get(SeasonViewModel::class.java))
        (viewModel.getModelInput() as SeasonPageModelInput).setParentId(series?.id ?: 0L)
    }

    override fun setupRecycler() {
        val mPaddingDialog = mainActivity.resources.getDimensionPixelOffset(R.dimen.dialog_margin)
        recyclerView.setUpAsList()
        // Only bottom padding is set, so the header sits flush with the top and sides.
        recyclerView.setPadding(0, 0, 0, mPaddingDialog)

        addSeriesHeader()
    }

    private fun addSeriesHeader() {
        addHeaderView(LayoutInflater.from(mainActivity).inflate(R.layout.item_header_detail_series, recyclerView, false))

        header!!.findViewById<AppCompatTextView>(R.id.mTvTitleHeader).text = series?.name
                ?: mainActivity.getString(R.string.app_name)

        // The same artwork feeds both the blurred background and the sharp foreground image, and
        // each has its own placeholder.
        val artWork = series?.artWork ?: ""
        ImageLoader.displayImage(mainActivity, header!!.findViewById<AppCompatImageView>(R.id.mImgSeriesBg), artWork, blurTransformation,
                placeholderRes = R.drawable.background_transparent)
        ImageLoader.displayImage(mainActivity, header!!.findViewById<AppCompatImageView>(R.id.mImgSeries), artWork,
                placeholderRes = R.drawable.logo_splash)

        // formatQuantity picks between the singular and plural season formats for the count, using
        // 0 when there is no series.
        header!!.findViewById<AppCompatTextView>(R.id.mTvSubInfoHeader).text =
                TextFilter.formatQuantity(mainActivity, series?.numSeason
                        ?: 0L, R.string.format_season, R.string.format_seasons)

        // The description is HTML, so it is converted to text and trimmed before display.
        val text = TextFilter.fromHtml(series?.des ?: "").toString().trim()
        header!!.findViewById<AppCompatTextView>(R.id.mTvHeaderDes).text = text
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        series?.let {
            outState.putParcelable(KEY_MODEL, it)
        }
    }

    override fun restoreState(savedInstance: Bundle) {
        super.restoreState(savedInstance)
        series = savedInstance.getParcelable(KEY_MODEL)
    }
}
