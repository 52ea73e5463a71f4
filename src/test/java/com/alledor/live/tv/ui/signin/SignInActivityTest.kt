/*
 * Runs the sign-in screen against ApiServerStub, an HTTP server in the same process, with the
 * app's preferences wiped before each test. The first test follows the chat button from
 * MainActivity. A cancelled Google sign-in sends nothing. A chosen account then creates user 1
 * with a shortened name, a derived password and the saved push token, stores id and session token
 * in preferences and opens ChatHomeActivity. The second test checks how display names are cut or
 * replaced. Results that arrive later are awaited with waitFor.
 */
package com.alledor.live.tv.ui.signin

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import apistub.ApiServerStub
import app.core.utils.NetworkUtils
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.alledor.live.tv.ui.chathome.ChatHomeActivity
import com.alledor.live.tv.ui.main.MainActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {
    private val prefs = (RuntimeEnvironment.getApplication() as MovieApplication).component.prefs()

    @Before
    fun setUp() {
        // start does nothing once the server runs, and reset then empties its users, so the first
        // account created in each test gets id 1.
        ApiServerStub.start()
        ApiServerStub.reset()
        prefs.clear()
    }

    /**
     * Polls up to 1000 rounds, each running pending main-looper tasks, checking done and sleeping
     * 10 ms. On timeout it returns silently, so a condition that never holds shows up as the next
     * assertion failing.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** Taps sign-in and answers with what the sign-in screen hands back. */
    private fun signIn(activity: SignInActivity, account: GoogleSignInAccount?) {
        // The account the sign-in result will carry is set before the click; the test passes null
        // to stand for a cancelled sign-in.
        GoogleSignIn.chosenAccount = account
        activity.findViewById<View>(R.id.mBtnSignIn).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The request's own intent is handed back as the result data with RESULT_OK, so the
        // activity's result handling runs for the request code it used.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, request.intent)
    }

    @Test
    fun chosenAccountIsSignedInSavedAndOpensChatHome() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.mBtnChat).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, opened.component!!.className)
        // Saved before SignInActivity is built and expected back as the server user's pushToken.
        prefs.put("push_tokens", "push-1")
        val activity = Robolectric.buildActivity(SignInActivity::class.java, opened).setup().get()

        signIn(activity, null) // cancelled: nothing is sent
        shadowOf(Looper.getMainLooper()).idle()
        // User 1 would be the first account created since reset, so null shows that no sign-in
        // reached the server.
        assertNull(ApiServerStub.user(1))

        signIn(activity, GoogleSignInAccount("g42", "Annabelle Longname-Smith", "ann@x.test", Uri.parse("http://img.test/a.png")))
        waitFor { activity.isFinishing }
        val user = ApiServerStub.user(1)!!
        // The 24-character name keeps its first 20 characters, "Annabelle Longname-S", and gets
        // "..." appended.
        assertEquals("Annabelle Longname-S...", user.name)
        // The password sent is NetworkUtils.encode of "gg_" followed by the Google id.
        assertEquals(NetworkUtils.encode("gg_g42"), user.password)
        assertEquals("push-1", user.pushToken)
        assertEquals("http://img.test/a.png", user.img)
        // The session token the server generated must be the one stored under user_token, next to
        // id 1.
        assertEquals(listOf(1L, user.token), listOf(prefs.get("id", Long::class), prefs.get("user_token", String::class)))
        assertEquals(ChatHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<View>(R.id.mBtnTos).performClick()
        assertEquals("https://site.example/privacy-policy.html", shadowOf(activity).nextStartedActivity.dataString)
        // Navigating up is expected to start MainActivity, not only finish this screen.
        activity.onSupportNavigateUp()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun namesOverTwentyCharactersAreCut() {
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        activity.signInWithAccount(GoogleSignInAccount("1", "Twenty-one characters", "a@x.test", null))
        activity.signInWithAccount(GoogleSignInAccount("2", "Twenty characters!!!", "b@x.test", null))
        activity.signInWithAccount(GoogleSignInAccount("3", null, "c@x.test", null))
        waitFor { ApiServerStub.user(3) != null }
        // Names are keyed by email, so the order in which the three requests reach the server and
        // get their ids does not change the result.
        val names = (1L..3L).associate { ApiServerStub.user(it).let { u -> u.email to u.name } }
        // Worked cases: 21 characters become the first 20 plus "...", exactly 20 are kept whole,
        // and a null name becomes "Unknown".
        assertEquals(mapOf("a@x.test" to "Twenty-one character...", "b@x.test" to "Twenty characters!!!",
                "c@x.test" to "Unknown"), names)
    }
}
