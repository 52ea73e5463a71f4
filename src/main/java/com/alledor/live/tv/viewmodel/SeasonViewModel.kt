package com.alledor.live.tv.viewmodel

import com.ypylibs.data.model.SeasonModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.data.storage.SharedPrefStorage

/** The seasons of the series whose id is the model input's parent. */
class SeasonViewModel(private val repository: ApiRepository, prefs: SharedPrefStorage)
    : PageViewModel<SeasonModel>(prefs, SeasonModel::class.java, SeasonPageModelInput()) {
    override suspend fun fetch() = repository.getSeasons(getModelInput().parent)
}
