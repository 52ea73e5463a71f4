/*
 * Base activity that fixes the startup order. It sets full screen before super.onCreate, then sets
 * the content view, reads the dependency component from the application, keeps the saved state,
 * initialises analytics and starts connection watching. Only after that do the initData and
 * initViews hooks run. It also routes server results into callbacks or error messages and maps
 * response states onto a loading dialog. A pause flag makes onResumeDelayed run only on resumes
 * that follow a pause.
 */
package app.ui.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import com.google.firebase.analytics.FirebaseAnalytics
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.ypylibs.domain.entity.YPYResponse
import com.ypylibs.domain.entity.YPYResult
import app.di.component.AppComponent
import app.core.activity.BaseActivity
import app.core.presenter.BasePresenter
import app.core.dialog.DialogManager
import app.core.utils.NetworkUtils

abstract class MovieBaseActivity : BaseActivity() {
    var savedState: Bundle? = null
    /**
     * Starts false, so the first onResume after onCreate does not call onResumeDelayed.
     */
    private var isPaused: Boolean = false
    lateinit var mAppComponent: AppComponent
    var presenter: BasePresenter? = null
    @LayoutRes
    abstract fun getLayoutResource(): Int
    open fun initData() {}
    open fun initViews() {}

    open fun observeConnection() {
        // When already online, onConnectionAvailable runs at once, before the listener is
        // registered and before initData and initViews run.
        if (NetworkUtils.isOnline(this)) {
            onConnectionAvailable()
        }
        connectionListener = object: BaseActivity.ConnectionListener() {
            override fun onConnectionChanged(isConnected: Boolean) {
                if (isConnected) {
                    onConnectionAvailable()
                } else {
                    onConnectionLost()
                }
            }
        }
    }

    open fun onConnectionLost() {}
    open fun onConnectionAvailable() {}
    open fun onResumeDelayed() {}

    fun <T> deliverData(data: T?, onData: ((data: T) -> Unit)?) {
        try {
            // Null data shows info_server_error. Any exception thrown by onData is caught and
            // printed rather than propagated.
            if (data != null) onData?.invoke(data) else showError(R.string.info_server_error)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun handleResponse(response: YPYResponse, dialogManager: DialogManager) {
        // State 0 shows loading, 1 dismisses it, and 2 dismisses it and shows msg or the no-data
        // text; any other state does nothing.
        when (response.state) {
            0 -> dialogManager.showLoading(R.string.info_process_loading)
            1 -> dialogManager.dismissLoading()
            2 -> {
                dialogManager.dismissLoading()
                showError(message = response.msg ?: getString(R.string.title_no_data))
            }
        }
    }

    fun <T> processResult(
            result: YPYResult<T>,
            onModel: ((data: T) -> Unit)? = null,
            onMessage: ((data: String?) -> Unit)? = null,
            onList: ((datas: ArrayList<T>) -> Unit)? = null,
            onError: (() -> Unit)? = null) {
        try {
            // A non-200 status calls onError if given, otherwise it shows msg or the server error
            // text.
            if (result.status != 200) {
                if (onError != null) onError.invoke()
                else showError(message = result.msg ?: getString(R.string.info_server_error))
            } else if (onModel != null || onList != null) {
                // An empty result calls nothing; when both onList and onModel are given, only
                // onList runs.
                if(result.isNotEmpty()) {
                    if (onList != null) onList.invoke(result.datas!!)
                    else if (onModel != null) onModel.invoke(result.firstModel()!!)
                }
            } else onMessage?.invoke(result.msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullScreen(true)
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResource())
        mAppComponent = (applicationContext as MovieApplication).component
        this.savedState = savedInstanceState
        // Initialize Firebase Analytics
        FirebaseAnalytics.getInstance(this)
        // observeConnection runs before initData and initViews, so a connection hook can fire
        // while those are still unset.
        observeConnection()
        initData()
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is told to destroy after the activity's own teardown.
        presenter?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared first, so onResumeDelayed runs once per pause and resume.
        if (isPaused) {
            isPaused = false
            onResumeDelayed()
        }
    }

}
