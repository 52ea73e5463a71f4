/*
 * Checks the main screen's pages under Robolectric against the API stub: list pages behind the
 * bottom buttons, cached lists, artwork, genres, favourites and series detail. setUp starts the
 * stub and builds MainActivity. Most helpers resolve the fragment in R.id.mContainer through
 * page(), which polls until that fragment's progress bar is no longer visible, so assertions see a
 * finished load. Rows are read by laying the RecyclerView out at a fixed size and joining each
 * row's TextViews with "|". The stub can hold its replies, and release() turns that off after
 * every test.
 */
package com.alledor.live.tv.ui.main

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import apistub.ApiServerStub
import app.ui.detail.MovieListFragment
import app.ui.detail.SeriesDetailFragment
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.alledor.live.tv.viewmodel.MovieViewModel
import com.ypylibs.data.model.BaseModel
import com.ypylibs.data.model.MovieModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * The getter goes through the controller, so after recreate() it returns the new instance.
     */
    private val activity get() = controller.get()

    /** Stores a page's cached list as if an earlier visit had loaded it. */
    private fun cache(key: String, name: String) = (activity.application as MovieApplication).component.prefs()
            .put("cache_$key", BaseModel.GSON.toJson(listOf(MovieModel(19L, name))))

    @After
    fun release() = ApiServerStub.hold(false)

    @Before
    fun setUp() {
        ApiServerStub.start()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The page in the container once its final result (fresh list or error) is shown. */
    private fun page(): Fragment {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val f = activity.supportFragmentManager.findFragmentById(R.id.mContainer)!!
            // This also returns when the fragment has no view or no progress bar, because the null
            // result is not VISIBLE.
            if (f.view?.findViewById<View>(R.id.mProgressBar)?.visibility != View.VISIBLE) return f
            Thread.sleep(10)
        }
        // Reached after about 1000 rounds of 10 ms each.
        throw AssertionError("page not loaded")
    }

    /**
     * Walks the tree depth first and drops empty texts, so a row with a title and a date reads
     * "Title|Date". Views that are neither TextViews nor groups add nothing.
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("|")
        else -> ""
    }

    /** The rows of the page's list, laid out. */
    private fun rows(page: Fragment = page()): List<View> {
        val list = page.requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
        // A height of 4000 is enough for every row of these short lists to be created and bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Each row as its texts joined by "|". */
    private fun rowTexts(page: Fragment = page()) = rows(page).map { texts(it) }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Null unless the no-result text is visible.
     */
    private fun emptyText() = page().requireView().findViewById<TextView>(R.id.mTvNoResult).takeIf { it.visibility == View.VISIBLE }?.text

    @Test
    fun forYouFirstWithHeaderAndAdThenPremieresAndMovieDetail() {
        assertEquals(4, (page() as MovieListFragment).pageState!!.type)
        // The first page has a header row with title and subtitle, then four movies, then a
        // "Sponsored" row.
        assertEquals(listOf("Welcome to Live TV|Movies picked for you on Live TV", "Harbour Lights", "The Borrowed Dog",
                "Iron Canyon", "Small Talk", "Sponsored"), rowTexts())
        click(R.id.mBtnPremieres)
        assertEquals(listOf("Harbour Lights", "Full Throttle Run", "Iron Canyon"), rowTexts())
        // Row 1 of Premieres is Full Throttle Run; clicking it replaces the page with its detail.
        rows()[1].performClick()
        assertTrue(page() is DetailFragment)
        assertEquals("Full Throttle Run|Two couriers race across the city before dawn.", texts(page().requireView()))
    }

    /** The page's cached list is shown while the server has not answered; the fresh one shows at the end. */
    @Test
    fun cachedListShowsFirstAndTheFreshOneLast() {
        // page() is called first so the initial load finishes before the cache entry is written.
        page()
        cache("MovieFeaturedViewModel_0", "Old Feature")
        ApiServerStub.hold(true)
        click(R.id.mBtnFeatured)
        shadowOf(Looper.getMainLooper()).idle()
        // The container's fragment is read directly, because page() would keep waiting while the
        // held request leaves the progress bar visible.
        assertEquals(listOf("Old Feature"), rowTexts(activity.supportFragmentManager.findFragmentById(R.id.mContainer)!!))
        ApiServerStub.hold(false)
        // Once the hold is released, page() waits for the fresh list, which replaces the cached
        // one.
        assertEquals(listOf("Full Throttle Run", "The Borrowed Dog", "Iron Canyon"), rowTexts())
        // offline: the cache is shown but not reposted as a 204
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val statuses = mutableListOf<Int>()
        click(R.id.mBtnForYou)
        // Pending transactions run first so the new MovieListFragment and its view model exist
        // before the observer is attached.
        activity.supportFragmentManager.executePendingTransactions()
        (activity.supportFragmentManager.findFragmentById(R.id.mContainer) as MovieListFragment).viewModel.getResultData()
                .observeForever { statuses.add(it.status) }
        page()
        assertEquals(listOf(200), statuses)
    }

    /** Waits until the image view shows the stand-in's artwork of that colour (JPEG keeps it within a few steps), not the placeholder. */
    private fun assertShowsArtwork(view: ImageView, colour: Int) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val bitmap = (view.drawable as? BitmapDrawable)?.bitmap
            // The centre pixel is sampled. No bitmap yields 0, which matches only a black colour.
            val pixel = bitmap?.getPixel(bitmap.width / 2, bitmap.height / 2) ?: 0
            // Red, green and blue are taken with shifts of 16, 8 and 0, and each must be within 4
            // of the expected colour's byte.
            if (listOf(16, 8, 0).all { Math.abs((pixel shr it and 0xFF) - (colour shr it and 0xFF)) <= 4 }) return
            Thread.sleep(10)
        }
        throw AssertionError("artwork not shown")
    }

    @Test
    fun posterAndGenreIconLoadFromTheServer() {
        // Row 0 of the first page is the header, so row 1 is the first poster.
        assertShowsArtwork(rows()[1].findViewById(R.id.mImgMovie), 0xE53935)
        click(R.id.mBtnGenres)
        assertShowsArtwork(rows()[0].findViewById(R.id.mImgGenre), 0xC62828)
    }

    @Test
    fun genreOpensItsMoviesAndKeepsThemOnRecreation() {
        click(R.id.mBtnGenres)
        assertEquals(listOf("Action", "Comedy", "Drama", "Documentary"), rowTexts())
        // The first genre opens a MovieListFragment of type 6 with two movies, and recreate()
        // keeps both the type and the list.
        rows()[0].performClick()
        assertEquals(6, (page() as MovieListFragment).pageState!!.type)
        assertEquals(listOf("Full Throttle Run", "Iron Canyon"), rowTexts())
        controller.recreate()
        assertEquals(6, (page() as MovieListFragment).pageState!!.type)
        assertEquals(listOf("Full Throttle Run", "Iron Canyon"), rowTexts())
        activity.onBackPressed()
        // the genre's cached movie shows until its empty fresh list comes
        cache("MovieGenreViewModel_4", "Old Documentary")
        // The cached entry is written before the fourth genre is opened. Its fresh list is empty,
        // so the final rows are empty and the empty text is shown.
        rows()[3].performClick()
        assertEquals(emptyList<String>(), rowTexts())
        assertEquals("No movies here yet", emptyText())
    }

    @Test
    fun favouriteOnAndOffThroughPage7() {
        // Rows are fetched again on each call, so the heart is read from the views bound at that
        // moment.
        val heart = { row: Int -> rows()[row].findViewById<View>(R.id.mImgFavorite) }
        heart(1).performClick()
        assertTrue(heart(1).isSelected)
        click(R.id.mBtnFavorites)
        assertEquals(listOf("Harbour Lights"), rowTexts())
        assertTrue(heart(0).isSelected)
        val page7 = page() as MovieListFragment
        val vm = page7.viewModel as MovieViewModel
        // Returns the movie's index in the list, or -1 when the id is absent: 99 gives -1 and 11
        // gives 0.
        assertEquals(-1, vm.updateFavoriteInList(page7.items, 99, true))
        assertEquals(0, vm.updateFavoriteInList(page7.items, 11, true))
        // Unfavouriting a movie that is not stored posts no change.
        vm.updateFavorite(MovieModel(99L, "Not stored"), false)
        assertEquals(null, vm.getMovieChanged().value)
        // Unfavouriting the only movie on page 7 empties it, and For You then shows that movie's
        // heart off.
        heart(0).performClick()
        assertEquals(emptyList<String>(), rowTexts())
        assertEquals("No movies here yet", emptyText())
        click(R.id.mBtnForYou)
        assertTrue(!heart(1).isSelected)
    }

    @Test
    fun seriesOpenTheirSeasonsAndASeasonItsDetail() {
        click(R.id.mBtnSeries)
        // Each series row reads "name|date".
        assertEquals(listOf("Northern Station|14 March", "Kitchen Rules|02 September", "Coming Soon|20 May"), rowTexts())
        rows()[0].performClick()
        assertTrue(page() is SeriesDetailFragment)
        // The series detail list starts with a header row, "2 seasons" and the description,
        // followed by one row per season.
        assertEquals(listOf("Northern Station|2 seasons|Life at a research station above the Arctic Circle.",
                "Season 1|14 March", "Season 2|10 January"), rowTexts())
        rows()[2].performClick()
        assertEquals("Season 2|Northern Station|Life at a research station above the Arctic Circle.", texts(page().requireView()))
        // Two backs return from season detail through series detail to the series list.
        activity.onBackPressed()
        activity.onBackPressed()
        rows()[1].performClick()
        // A single season reads "1 season".
        assertEquals("Kitchen Rules|1 season|A small restaurant fights to keep its doors open.", rowTexts()[0])
        activity.onBackPressed()
        rows()[2].performClick()
        // A series with no seasons shows only its header row, along with "No seasons yet".
        assertEquals(1, rowTexts().size)
        assertEquals("No seasons yet", emptyText())
    }
}
