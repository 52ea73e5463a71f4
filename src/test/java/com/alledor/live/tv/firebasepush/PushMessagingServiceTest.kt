/*
 * Drives PushMessagingService directly under Robolectric, calling onMessageReceived with
 * hand-built RemoteMessage bundles and onNewToken with the prefs and ApiServerStub. Notifications
 * are read back through the shadow NotificationManager as "channel|title|text|target activity"
 * strings, so one assert covers the channel, both texts and the screen a tap opens. Scheduled work
 * is counted after the main looper runs. The server side is polled, since the token upload
 * finishes later.
 */
package com.alledor.live.tv.firebasepush

import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkManager
import apistub.ApiServerStub
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.alledor.live.tv.ui.chathome.ChatHomeActivity
import com.alledor.live.tv.ui.main.MainActivity
import com.google.firebase.messaging.RemoteMessage
import com.live.tv.app.model.SignInInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MovieApplication
    private val service = Robolectric.buildService(PushMessagingService::class.java).create().get()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)

    /**
     * "gcm.n.e" set to "1" marks the bundle as a notification message, so the gcm.notification.*
     * keys are read as its title and body.
     */
    private fun message(vararg values: Pair<String, String>) =
        RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); values.forEach { putString(it.first, it.second) } })

    /** "channel|title|text|screen" of the notification shown, or null. */
    private fun shown(): String? = notifications.getNotification(0)?.let {
        // Looks only at notification id 0, where the asserts expect the service to post. cancelAll
        // empties it between cases.
        val extras = it.extras
        "${it.channelId}|${extras.getString("android.title")}|${extras.getString("android.text")}|" +
                shadowOf(it.contentIntent).savedIntent.component!!.className
    }

    @Test
    fun postsChatOrGeneralNotificationsAndSchedulesWork() {
        val pkg = app.packageName
        // A private_chat action should post to channel N4 with the sender as title, and a tap
        // opens ChatHomeActivity.
        service.onMessageReceived(message("gcm.notification.title" to "Ann", "gcm.notification.body" to "hello",
                "action" to "private_chat"))
        assertEquals("$pkg.N4|Ann|hello|${ChatHomeActivity::class.java.name}", shown())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("$pkg.N4").importance)

        manager.cancelAll()
        // A title with no body is expected to post nothing.
        service.onMessageReceived(message("gcm.notification.title" to "News"))
        assertEquals(null, shown())
        // A general push goes to channel N3: the title becomes the app name, the body is kept, and
        // a tap opens MainActivity.
        service.onMessageReceived(message("gcm.notification.title" to "News", "gcm.notification.body" to "new film"))
        assertEquals("$pkg.N3|${app.getString(R.string.app_name)}|new film|${MainActivity::class.java.name}", shown())

        shadowOf(Looper.getMainLooper()).idle()
        // Three messages give three work entries under the worker's class-name tag, so even the
        // message that showed nothing schedules work.
        assertEquals(3, WorkManager.getInstance(app).getWorkInfosByTag(PushMessageWorker::class.java.name).get().size)
    }

    @Test
    fun newTokenIsStoredAndSentWhenLoggedIn() {
        ApiServerStub.start()
        ApiServerStub.reset()
        val prefs = app.component.prefs()
        service.onNewToken("tok-0")
        assertEquals("tok-0", prefs.get("push_tokens", String::class))
        // An empty token leaves the stored token unchanged.
        service.onNewToken("")
        assertEquals("tok-0", prefs.get("push_tokens", String::class))

        // Signing in through the repository gives a user with id and token. saveUser makes the
        // prefs logged in, so the next token is also sent to the server.
        val user = runBlocking { app.component.repository().signIn(SignInInput("Ann", "ann@x.test", "pw")) }.firstModel()!!
        prefs.saveUser(user)
        service.onNewToken("tok-1")
        // The upload finishes off the test thread, so this polls up to 1000 × 10 ms (about 10 s)
        // for the stub to hold tok-1.
        for (i in 0 until 1000) if (ApiServerStub.user(user.id).pushToken != "tok-1") Thread.sleep(10)
        assertEquals("tok-1", ApiServerStub.user(user.id).pushToken)
        assertEquals("tok-1", prefs.get("push_tokens", String::class))
    }
}
