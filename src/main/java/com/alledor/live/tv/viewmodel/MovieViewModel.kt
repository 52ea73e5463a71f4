package com.alledor.live.tv.viewmodel

import androidx.lifecycle.MutableLiveData
import com.ypylibs.data.model.BaseModel
import com.ypylibs.data.model.MovieModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.data.storage.SharedPrefStorage
import com.ypylibs.domain.entity.YPYResult
import java.util.ArrayList

/**
 * A movie page of the given type (1 premieres, 4 for you, 5 featured, 6 by genre, 7 favourites).
 * Favourites are kept on the device, newest first, as JSON under KEY_FAVORITES.
 */
abstract class MovieViewModel(private val repository: ApiRepository, prefs: SharedPrefStorage, private val type: Int)
    : PageViewModel<MovieModel>(prefs, MovieModel::class.java, MoviePageModelInput()) {
    private val movieChanged = MutableLiveData<MovieModel>()

    fun getMovieChanged(): MutableLiveData<MovieModel> = movieChanged

    override suspend fun fetch(): YPYResult<MovieModel> = repository.getMovies(type, getModelInput().parent, 0, PAGE_SIZE)

    protected fun readFavorites(): ArrayList<MovieModel> = readCache(KEY_FAVORITES) ?: ArrayList()

    /** Stores or drops the movie; a movie already as asked changes nothing. */
    fun updateFavorite(model: MovieModel, added: Boolean) {
        val favorites = readFavorites()
        val index = favorites.indexOfFirst { it.id == model.id }
        if (added == (index >= 0)) return
        model.isFavorite = added
        if (added) favorites.add(0, model) else favorites.removeAt(index)
        prefs.put(KEY_FAVORITES, BaseModel.GSON.toJson(favorites))
        movieChanged.value = model
    }

    /** Marks each movie of the list by whether it is stored as a favourite. */
    fun checkFavorites(items: ArrayList<MovieModel>?) {
        val ids = readFavorites().map { it.id }.toSet()
        items?.forEach { if (!it.nativeAds) it.isFavorite = it.id in ids }
    }

    /** Sets the flag on the list's movie with this id; returns its index, -1 when none matches. */
    fun updateFavoriteInList(items: ArrayList<MovieModel>?, id: Long, isFavorite: Boolean): Int {
        val index = items?.indexOfFirst { !it.nativeAds && it.id == id } ?: -1
        if (index >= 0) items!![index].isFavorite = isFavorite
        return index
    }

    companion object {
        const val KEY_FAVORITES = "favorite_movies"
    }
}

class MoviePremieresViewModel(repository: ApiRepository, prefs: SharedPrefStorage) : MovieViewModel(repository, prefs, 1)

class ForYouViewModel(repository: ApiRepository, prefs: SharedPrefStorage) : MovieViewModel(repository, prefs, 4)

class MovieFeaturedViewModel(repository: ApiRepository, prefs: SharedPrefStorage) : MovieViewModel(repository, prefs, 5)

class MovieGenreViewModel(repository: ApiRepository, prefs: SharedPrefStorage) : MovieViewModel(repository, prefs, 6)

/** Page 7: the favourites stored on the device; no server and no cache. */
class MovieFavoriteViewModel(repository: ApiRepository, prefs: SharedPrefStorage) : MovieViewModel(repository, prefs, 7) {
    override suspend fun fetch() = YPYResult<MovieModel>(200).apply { datas = readFavorites() }

    override fun cacheKey(): String? = null
}
