/*
 * A genre list page: PageViewModel's loadData shows the cached list, then the server genres from
 * this fetch, and caches them.
 */
package com.alledor.live.tv.viewmodel

import com.ypylibs.data.model.GenreModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.data.storage.SharedPrefStorage

class CategoriesViewModel(private val repository: ApiRepository, prefs: SharedPrefStorage)
    : PageViewModel<GenreModel>(prefs, GenreModel::class.java) {
    override suspend fun fetch() = repository.getGenres()
}
