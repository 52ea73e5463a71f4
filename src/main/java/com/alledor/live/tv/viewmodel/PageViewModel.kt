package com.alledor.live.tv.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alledor.live.tv.core.listener.OnDataLoadedListener
import com.google.gson.reflect.TypeToken
import com.ypylibs.data.model.BaseModel
import com.ypylibs.data.storage.SharedPrefStorage
import com.ypylibs.domain.entity.YPYResult
import kotlinx.coroutines.launch
import java.util.ArrayList

/**
 * Base of the catalogue pages' view models. loadData hands the cached list to the listener first
 * (isGetNew false), then fetches the fresh list, keeps it as the next cache, hands it on (isGetNew
 * true) and posts it as the result the page observes. Posted like the pages' 204 "read from cache"
 * result that comes before it, it always reaches the page after that one (or in its place).
 */
abstract class PageViewModel<T : BaseModel>(
        protected val prefs: SharedPrefStorage,
        private val modelClass: Class<T>,
        private val modelInput: PageModelInput = PageModelInput()
) : ViewModel() {
    private val resultData = MutableLiveData<YPYResult<T>>()
    private var listener: OnDataLoadedListener<T>? = null

    fun getResultData(): MutableLiveData<YPYResult<T>> = resultData

    fun getModelInput(): PageModelInput = modelInput

    fun setOnDataLoadedListener(listener: OnDataLoadedListener<T>?) {
        this.listener = listener
    }

    /** The page's fresh list from its source. */
    protected abstract suspend fun fetch(): YPYResult<T>

    /** Where the last fresh list is kept, per page and parent; null keeps none. */
    protected open fun cacheKey(): String? = "cache_" + javaClass.simpleName + "_" + modelInput.parent

    fun loadData(refresh: Boolean) {
        viewModelScope.launch {
            val key = cacheKey()
            readCache(key)?.let { listener?.onDataLoaded(it, it.size, false, refresh) }
            val result = fetch()
            if (result.status == 200) {
                val items = result.datas ?: ArrayList()
                result.datas = items
                if (key != null) prefs.put(key, BaseModel.GSON.toJson(items))
                listener?.onDataLoaded(items, items.size, true, refresh)
            }
            resultData.postValue(result)
        }
    }

    protected fun readCache(key: String?): ArrayList<T>? {
        val json = if (key != null) prefs.get(key, String::class) else ""
        if (json.isEmpty()) return null
        return BaseModel.GSON.fromJson(json, TypeToken.getParameterized(ArrayList::class.java, modelClass).type)
    }

    companion object {
        const val PAGE_SIZE = 60
    }
}
