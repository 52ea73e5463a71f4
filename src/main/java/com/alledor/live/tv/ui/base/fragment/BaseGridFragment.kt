package com.alledor.live.tv.ui.base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.core.adapter.BaseAdapter
import com.alledor.live.tv.R
import com.alledor.live.tv.ui.main.MainActivity
import com.alledor.live.tv.viewmodel.PageViewModel
import com.alledor.live.tv.ypylibs.view.YPYRecyclerView
import com.ypylibs.data.model.BaseModel
import com.ypylibs.domain.entity.YPYResult
import java.util.ArrayList

/**
 * Base of the catalogue pages: a list or grid of T filled from a PageViewModel. The arguments
 * bundle (or the saved state) goes to restoreState, then bindViewModel picks the view model; the
 * view model's results (200 fresh, 204 cached) fill the list, other results show an error, and a
 * page left with no items shows getEmptyTitleRes(). A createPlaceholder item follows every
 * AD_INTERVAL items.
 */
abstract class BaseGridFragment<T : BaseModel> : Fragment() {

    /** The page's type (movie pages 1, 4, 5, 6, 7; 0 for the others). */
    class PageState(val type: Int)

    var pageState: PageState? = null
    var items: ArrayList<T>? = null
    var adapter: BaseAdapter<T>? = null
    var header: View? = null
    lateinit var recyclerView: YPYRecyclerView
    private var model: PageViewModel<T>? = null
    private var tvEmpty: TextView? = null
    private var progressBar: ProgressBar? = null

    val viewModel: PageViewModel<T> get() = model!!

    val mainActivity: MainActivity get() = requireActivity() as MainActivity

    abstract fun createAdapter(items: ArrayList<T>?): BaseAdapter<T>

    abstract fun bindViewModel()

    abstract fun setupRecycler()

    open fun getEmptyTitleRes(): Int = R.string.title_no_data

    /** The ad cell put at index; null puts none. */
    open fun createPlaceholder(index: Int): T? = null

    fun setViewModel(viewModel: PageViewModel<T>) {
        model = viewModel
    }

    fun addHeaderView(view: View) {
        header = view
    }

    open fun restoreState(savedInstance: Bundle) {
        pageState = PageState(savedInstance.getInt(KEY_TYPE))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (savedInstanceState ?: arguments)?.let { restoreState(it) }
        bindViewModel()
        viewModel.getResultData().observe(this, Observer { showResult(it) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_grid, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.mRecyclerView)
        tvEmpty = view.findViewById(R.id.mTvNoResult)
        progressBar = view.findViewById(R.id.mProgressBar)
        tvEmpty?.setText(getEmptyTitleRes())
        header = null
        setupRecycler()
        val list = items ?: ArrayList<T>().also { items = it }
        adapter = createAdapter(list)
        recyclerView.adapter = adapter
        viewModel.loadData(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
        tvEmpty = null
        progressBar = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TYPE, pageState?.type ?: 0)
    }

    /** Shows newItems: in place of the list when refresh, else after it. */
    fun loadItems(newItems: ArrayList<T>?, refresh: Boolean) {
        val list = items ?: ArrayList<T>().also { items = it }
        if (refresh) list.clear()
        var count = list.count { !it.nativeAds }
        newItems?.forEach {
            list.add(it)
            count++
            if (count % AD_INTERVAL == 0) createPlaceholder(list.size)?.let { ad -> list.add(ad) }
        }
        notifyDataChanged()
    }

    fun notifyDataChanged() {
        adapter?.notifyDataSetChanged()
        if (progressBar?.visibility != View.VISIBLE) showEmptyState()
    }

    /** Refreshes the row of items[index]. */
    fun notifyItemChanged(index: Int) {
        adapter?.notifyItemChanged(index + if (header != null) 1 else 0)
    }

    private fun showResult(result: YPYResult<T>) {
        if (result.status == 200 || result.status == 204) loadItems(result.datas, true)
        else mainActivity.showError(message = result.msg ?: getString(R.string.info_server_error))
        // a 204 list is the cache: the fresh one is still coming
        if (result.status != 204) {
            progressBar?.visibility = View.GONE
            showEmptyState()
        }
    }

    private fun showEmptyState() {
        tvEmpty?.visibility = if (items.orEmpty().any { !it.nativeAds }) View.GONE else View.VISIBLE
    }

    companion object {
        const val KEY_TYPE = "type"
        const val KEY_MODEL = "model"
        const val AD_INTERVAL = 4
    }
}
