package com.alledor.live.tv.ui.main

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.tv.live.core.common.factory.ViewModelFactory
import app.ui.base.MovieBaseActivity
import app.ui.detail.GenreListFragment
import app.ui.detail.MovieListFragment
import app.ui.detail.SeriesDetailFragment
import app.ui.detail.SeriesListFragment
import com.alledor.live.tv.R
import com.alledor.live.tv.ui.base.fragment.BaseGridFragment
import com.alledor.live.tv.ui.chathome.ChatHomeActivity
import com.alledor.live.tv.ui.setting.SettingActivity
import com.alledor.live.tv.ui.signin.SignInActivity
import com.ypylibs.data.model.GenreModel
import com.ypylibs.data.model.MovieModel
import com.ypylibs.data.model.SeasonModel
import com.ypylibs.data.model.SeriesModel
import javax.inject.Inject

/**
 * The launcher: a row of buttons for the pages (movies 1 premieres, 4 for you - shown at start,
 * 5 featured, 7 favourites; genres; series), the chat and the settings, above the container that
 * holds the page. Genre movies, series detail and the detail views go on the back stack.
 */
class MainActivity : MovieBaseActivity() {
    @Inject
    lateinit var factory: ViewModelFactory

    override fun getLayoutResource(): Int = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        // before super: the pages it restores ask for the factory
        getAppComponent().mainComponentBuilder().activity(this).build().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun initViews() {
        val pages = mapOf(R.id.mBtnPremieres to 1, R.id.mBtnForYou to 4, R.id.mBtnFeatured to 5, R.id.mBtnFavorites to 7)
        pages.forEach { (id, type) -> findViewById<View>(id).setOnClickListener { showPage(MovieListFragment(), type) } }
        findViewById<View>(R.id.mBtnGenres).setOnClickListener { showPage(GenreListFragment()) }
        findViewById<View>(R.id.mBtnSeries).setOnClickListener { showPage(SeriesListFragment()) }
        findViewById<View>(R.id.mBtnChat).setOnClickListener {
            val screen = if (mAppComponent.prefs().isLoggedIn()) ChatHomeActivity::class.java else SignInActivity::class.java
            startActivity(Intent(this, screen))
        }
        findViewById<View>(R.id.mBtnSettings).setOnClickListener { startActivity(Intent(this, SettingActivity::class.java)) }
        if (savedState == null) showPage(MovieListFragment(), 4)
    }

    fun getViewModelFactory(): ViewModelFactory = factory

    fun getScreenWidth(): Int = resources.displayMetrics.widthPixels

    fun showGenreMovies(genre: GenreModel) = showOver(withArguments(MovieListFragment(), 6, genre))

    fun showSeriesDetail(series: SeriesModel) = showOver(withArguments(SeriesDetailFragment(), 0, series))

    fun showMovieDetail(movie: MovieModel) = showOver(DetailFragment.newInstance(movie.name, null, movie.img, movie.des))

    fun showSeasonDetail(season: SeasonModel) = showOver(DetailFragment.newInstance(season.name, season.series, season.img, season.des))

    /** A movie's favourite flag changed: each open movie page drops or refreshes its row. */
    fun onMovieChanged(movie: MovieModel) {
        supportFragmentManager.fragments.filterIsInstance<MovieListFragment>().forEach { it.removeMovie(movie) }
    }

    /** Up and Back leave a page opened over another before they leave the app. */
    override fun navigateBack(): Boolean {
        if (supportFragmentManager.backStackEntryCount == 0) return super.navigateBack()
        supportFragmentManager.popBackStack()
        return true
    }

    private fun showPage(fragment: Fragment, type: Int = 0) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.mContainer, withArguments(fragment, type, null)).commit()
    }

    private fun showOver(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.mContainer, fragment).addToBackStack(null).commit()
    }

    private fun withArguments(fragment: Fragment, type: Int, model: Parcelable?): Fragment {
        fragment.arguments = Bundle().apply {
            putInt(BaseGridFragment.KEY_TYPE, type)
            putParcelable(BaseGridFragment.KEY_MODEL, model)
        }
        return fragment
    }
}
