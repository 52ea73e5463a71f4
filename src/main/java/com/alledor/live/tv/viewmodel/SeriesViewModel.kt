/*
 * A series list page: fetch passes 0 and PAGE_SIZE (60) to getSeries, and loadData caches and
 * delivers the list.
 */
package com.alledor.live.tv.viewmodel

import com.ypylibs.data.model.SeriesModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.data.storage.SharedPrefStorage

class SeriesViewModel(private val repository: ApiRepository, prefs: SharedPrefStorage)
    : PageViewModel<SeriesModel>(prefs, SeriesModel::class.java) {
    override suspend fun fetch() = repository.getSeries(0, PAGE_SIZE)
}
