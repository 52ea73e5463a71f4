/*
 * Gives every screen the same plumbing. A connectivity receiver lives from onCreate to onDestroy
 * and passes each change to connectionListener. It also handles full-screen and toolbar setup and
 * toast messages, and gives Up and Back one path through navigateBack. Subclasses set state such
 * as setFullScreen before onCreate reads it, and call setupToolbar once their layout is in place.
 */
package app.core.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.core.utils.NetworkUtils
import app.di.component.AppComponent
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R

/**
 * Root of every screen: the app component, the toolbar, messages, back navigation and the
 * connection callbacks.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Called with the current online state on every connectivity broadcast while the screen
     * exists; while it is null, broadcasts are ignored.
     */
    var connectionListener: ConnectionListener? = null
    private var isFullScreen = false

    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            connectionListener?.onConnectionChanged(NetworkUtils.isOnline(context))
        }
    }

    abstract class ConnectionListener {
        abstract fun onConnectionChanged(isConnected: Boolean)
    }

    /**
     * Read only in onCreate, so it must be set before BaseActivity.onCreate runs; later calls
     * change nothing on the window.
     */
    fun setFullScreen(fullScreen: Boolean) {
        isFullScreen = fullScreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFullScreen) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Paired with the unregister in onDestroy, so the receiver is registered once for each
        // onCreate.
        registerReceiver(connectionReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onDestroy() {
        unregisterReceiver(connectionReceiver)
        super.onDestroy()
    }

    /**
     * Works only while the application is a MovieApplication, whose component is set in its own
     * onCreate.
     */
    fun getAppComponent(): AppComponent = (application as MovieApplication).component

    @JvmOverloads
    fun setupToolbar(colorRes: Int = 0, showHome: Boolean = false, homeIconRes: Int = 0) {
        // Does nothing when the layout has no my_toolbar, so it has to be called after the content
        // view is set.
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar) ?: return
        if (colorRes != 0) toolbar.setBackgroundColor(ContextCompat.getColor(this, colorRes))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(showHome)
        if (homeIconRes != 0) supportActionBar?.setHomeAsUpIndicator(homeIconRes)
    }

    fun setToolbarTitle(@StringRes titleRes: Int) {
        setToolbarTitle(getString(titleRes))
    }

    fun setToolbarTitle(title: String) {
        supportActionBar?.title = title
    }

    fun showToast(@StringRes resId: Int) {
        showToast(getString(resId))
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The message wins over resId; with neither one, nothing is shown.
     */
    fun showError(@StringRes resId: Int? = null, message: String? = null) {
        val text = message ?: resId?.let { getString(it) } ?: return
        showToast(text)
    }

    /**
     * Runs an action that the count of openings would time (every frequency-th one); no ad SDK is
     * present, so the action runs at once.
     */
    fun scheduleAction(count: Int, frequency: Int, action: () -> Unit) {
        action()
    }

    /** Up and Back land here; true when the screen handled it. */
    open fun navigateBack(): Boolean {
        finish()
        return true
    }

    override fun onSupportNavigateUp(): Boolean = navigateBack()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The default navigateBack finishes and returns true, so the system back handling is
        // reached only when an override returns false.
        if (!navigateBack()) super.onBackPressed()
    }

    open fun getRootLayout(): RelativeLayout? = null

    open fun showLoadingView() {}
}
