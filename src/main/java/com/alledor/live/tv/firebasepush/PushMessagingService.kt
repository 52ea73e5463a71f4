/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. Every incoming message enqueues a
 * one-time PushMessageWorker. If the message carries a notification payload, it then posts either
 * a chat notification (when the data "action" contains "private_chat") or a general one. A
 * refreshed token is saved to shared preferences. For a logged-in, online user it is also sent to
 * the server through PushTokenUseCase with a logging callback. onCreate must run first, because it
 * sets the lateinit dependencies that onNewToken reads.
 */
package com.alledor.live.tv.firebasepush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.alledor.live.tv.domain.PushTokenParams
import com.alledor.live.tv.domain.PushTokenUseCase
import com.alledor.live.tv.ui.chathome.ChatHomeActivity
import com.alledor.live.tv.ui.main.MainActivity
import com.alledor.live.tv.utils.callback.CallbackWrapper
import app.core.utils.NetworkUtils
import com.ypylibs.data.model.BaseModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.data.storage.SharedPrefStorage
import com.library.base.utils.LogUtils
import com.ypylibs.data.util.VersionUtils
import com.ypylibs.domain.callback.ResultCallback
import com.ypylibs.domain.entity.YPYResult

class PushMessagingService : FirebaseMessagingService() {
    companion object {
        private val TAG = "DCM"
    }

    private lateinit var sharedPrefStorage: SharedPrefStorage
    private lateinit var apiRepository: ApiRepository
    private lateinit var pushTokenUseCase: PushTokenUseCase
    override fun onCreate() {
        super.onCreate()
        // The cast requires the app's Application class to be MovieApplication, or onCreate throws
        // ClassCastException.
        sharedPrefStorage = (applicationContext as MovieApplication).component.prefs()
        apiRepository = (applicationContext as MovieApplication).component.repository()
        // Built from the repository fetched on the previous line, so these two assignments must
        // stay in this order.
        pushTokenUseCase = PushTokenUseCase(apiRepository)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Any exception from parsing, scheduling or posting is caught and only printed, so one bad
        // message cannot crash the service.
        try {
            LogUtils.logD(TAG, "===>onMessageReceived: " + remoteMessage.from)

            LogUtils.logD(TAG, "===Message data payload: " + remoteMessage.data)

            val userId = getDataValue(remoteMessage.data, "user_id")
            // A missing "action" key gives null, which sends the message down the general branch.
            // The worker below is scheduled for every message, before either notification branch
            // and whether or not anything is shown.
            val action = getDataValue(remoteMessage.data, "action")

            // Schedule work
            scheduleWorker()

            // =========================================
            // Notification
            // =========================================
            // Presence of notification in the object indicates notification payload
            if (action != null && action.contains("private_chat")) {
                // Data-only messages produce no notification here. A null title or body falls back
                // to the app name.
                remoteMessage.notification?.let { remoteNotification ->
                    val title = remoteNotification.title ?: getString(R.string.app_name)
                    val body = remoteNotification.body ?: getString(R.string.app_name)
                    showChatNotification(title, body, userId)
                }
            } else {
                // The general branch needs both a notification payload and a non-null body, and it
                // ignores the payload's title.
                remoteMessage.notification?.let { remoteNotification ->
                    remoteNotification.body?.let { body ->
                        showGeneralNotification(body)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A nested class, not inner, so it holds no reference to the service. It only logs success and
     * leaves the other outcomes to ResultCallback's defaults.
     */
    class PushTokenCallback : ResultCallback<YPYResult<BaseModel?>> {
        override fun onSuccess(data: YPYResult<BaseModel?>) {
            super.onSuccess(data)
            LogUtils.logD(TAG, "=====>update push token=${data.msg}")
        }

    }

    override fun onNewToken(token: String) {
       LogUtils.logD(TAG, "=====>pushToken=$token")
        // update token to server
        if (token.isNotEmpty()) {
            // The token is saved before the login and network check, so it is stored even when no
            // upload happens.
            sharedPrefStorage.put("push_tokens", token)
            if (sharedPrefStorage.isLoggedIn() && NetworkUtils.isOnline(this)) {
                // The stored "id" and "user_token" are combined with the new token into the
                // request parameters.
                val userId = sharedPrefStorage.get("id", Long::class)
                val userCode = sharedPrefStorage.get("user_token", String::class)
                val data = PushTokenParams(userId, userCode, token)
                val callback = PushTokenCallback()
                val pushCallback: ResultCallback<YPYResult<BaseModel?>> = CallbackWrapper(callback)
                pushTokenUseCase.execute(data, pushCallback)
            }
        }
    }

    /**
     * Returns the value for key, or null when the key is absent. For data {"action":
     * "private_chat_7"}, the key "action" gives "private_chat_7", which contains "private_chat"
     * and selects the chat branch.
     */
    private fun getDataValue(data: Map<String, String>, key: String): String? {
        try {
            if (data.containsKey(key)) {
                return data[key]
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * Each call enqueues a new, separate request with no constraints or input data, so repeated
     * messages queue repeated work.
     */
    private fun scheduleWorker() {
        //Create request to schedule work
        val workRequest = OneTimeWorkRequest.Builder(PushMessageWorker::class.java).build()

        //Schedule work
        WorkManager.getInstance(applicationContext).beginWith(workRequest).enqueue()
    }

    private fun showChatNotification(title: String, message: String, userId: String?) {
        try {
            // A null body was already replaced by the app name, but an empty body reaches this
            // check and posts nothing.
            if (message.isEmpty()) {
                return
            }
            // Tapping opens ChatHomeActivity. FLAG_ACTIVITY_CLEAR_TOP clears activities above an
            // existing instance, and the pending intent uses request code 0 with FLAG_ONE_SHOT.
            val intent = Intent(this, ChatHomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            // For package "com.alledor.live.tv" this gives channel ID "com.alledor.live.tv.N4",
            // and the channel name below becomes "com.alledor.live.tv_CHANNEL4".
            val channelId = packageName + ".N4"
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_chat_notification_24dp)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The channel is created on every call. Android keeps an existing channel's importance
            // when the same ID is created again.
            if (VersionUtils.supportsNotificationChannels()) {
                val channel = NotificationChannel(
                    channelId, packageName + "_CHANNEL" + 4,
                    NotificationManager.IMPORTANCE_HIGH
                )
                notificationManager.createNotificationChannel(channel)
            }
            // Both notification methods post with ID 0, so a new chat or general notification
            // replaces whichever of the two is currently shown.
            notificationManager.notify(0, notificationBuilder.build())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showGeneralNotification(message: String) {
        try {
            if (message.isEmpty()) {
                return
            }
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            // A separate channel, "<package>.N3" with default importance, keeps general pushes
            // apart from the high-importance chat channel.
            val channelId = packageName + ".N3"
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Unlike the chat notification, the title here is always the app name.
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (VersionUtils.supportsNotificationChannels()) {
                val channel = NotificationChannel(
                    channelId, packageName + "_CHANNEL" + 1,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }
            // Shares ID 0 with chat notifications.
            notificationManager.notify(0, notificationBuilder.build())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
