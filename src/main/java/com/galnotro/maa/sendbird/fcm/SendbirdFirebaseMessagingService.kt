/*
 * Turns Firebase Cloud Messaging traffic into app notifications and keeps the device's FCM token
 * registered. Firebase calls onNewToken and onMessageReceived. A message whose data holds a
 * "sendbird" key becomes a chat notification that opens a channel URL, and any other message
 * becomes a regular notification. Both paths broadcast locally to MainActivity. The companion
 * functions fetch the current FCM token and either register it with Sendbird, only when the events
 * service reports push enabled, or post or delete it with FWS. Those network calls run in order on
 * one shared single-thread executor, while the Sendbird SDK call is posted to the main looper.
 */
package com.galnotro.maa.sendbird.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sendbird.android.SendBird
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.sendbird.utils.SendbirdPreferenceUtils
import com.galnotro.maa.ui.IntroActivity
import com.galnotro.maa.ui.MainActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

class SendbirdFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Called when a new token is generated.
     *
     * @param token The new token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // A new token goes only to Sendbird registration, which checks whether push is enabled.
        // FWS registration is not refreshed here.
        registerTokenToSendbird(token)
    }

    /**
     * Called when a message is received.
     *
     * @param remoteMessage the remote message
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // The presence of the "sendbird" data key selects the chat path. Its value is a JSON
        // string parsed below.
        if (remoteMessage.data["sendbird"] != null) {
            // The sync broadcast goes out before parsing, so it fires even when the payload has no
            // channel URL or fails to parse.
            LocalBroadcastManager.getInstance(App.instance)
                .sendBroadcast(Intent(MainActivity.ACTION_SYNC_MESSAGES))
            val sendBird = remoteMessage.data["sendbird"]
            if (sendBird != null) {
                try {
                    val jsonObject = JSONObject(sendBird)
                    // A payload without a "channel" key makes get throw JSONException. That is
                    // caught below, so no notification is shown.
                    val channel = jsonObject["channel"] as JSONObject?
                    val channelUrl = channel?.get("channel_url") as String?
                    if (channelUrl != null) {
                        // The message text may be null. sendSendbirdNotification accepts null and
                        // uses it only when previews are enabled.
                        val message = remoteMessage.data["message"]
                        sendSendbirdNotification(this, message, channelUrl)

                    }
                } catch (e: JSONException) {
                    Utils.printStackTrace(e)
                }
            }
        } else {
            val message = remoteMessage.data["message"]
            // The text comes from the notification part of the message, with fixed text when there
            // is none.
            val body = remoteMessage.notification?.body ?: "Notification received"
            sendRegularNotification(this, body)
            // The broadcast action reuses the ARG_REGULAR_PUSH_NOTIFICATIONS constant as its
            // action string.
            LocalBroadcastManager.getInstance(App.instance).sendBroadcast(Intent(MainActivity.ARG_REGULAR_PUSH_NOTIFICATIONS))
        }
    }

    /**
     * Shows a notification for a regular push notification.
     *
     * @param context     the context
     * @param messageBody the notification body to be displayed
     */
    private fun sendRegularNotification(context: Context, messageBody: String) {
        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        // Notification channels exist only from API 26. Creating one on every call is harmless,
        // because the system keeps the settings of a channel that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel = NotificationChannel(
                CHANNEL_ID_REGULAR_NOTIFICATION,
                "CHANNEL_NAME_REGULAR_NOTIFICATION", NotificationManager.IMPORTANCE_HIGH
            )
            channel.setShowBadge(true)
            channel.enableVibration(true)
            channel.setSound(defaultSoundUri, audioAttributes)
            notificationManager.createNotificationChannel(channel)
        }
        // Passing null makes the click intent carry the regular-push extra instead of a channel
        // URL.
        val contentIntent = createNotificationClickIntent(
            context,
            null
        )
        val notification: NotificationCompat.Builder = NotificationCompat.Builder(context, CHANNEL_ID_REGULAR_NOTIFICATION)
            .setSmallIcon(R.drawable.ic_new_notification)
            .setColor(Color.BLACK)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
            .setContentTitle(context.resources.getString(R.string.app_name))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(-1)
            .setContentIntent(contentIntent)
        notification.setContentText(messageBody)
        // Id 0 is also used for Sendbird notifications. Each new notification of either kind
        // replaces the one currently shown.
        notificationManager.notify(0, notification.build())
    }

    /**
     * Shows a notification for a Sendbird message.
     *
     * @param context the context
     * @param channelUrl the channel url
     * @param messageBody the notification body to be displayed
     */
    private fun sendSendbirdNotification(
        context: Context, messageBody: String?, channelUrl: String
    ) {
        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel = NotificationChannel(
                CHANNEL_ID,
                "CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH
            )
            channel.setShowBadge(true)
            channel.enableVibration(true)
            channel.setSound(defaultSoundUri, audioAttributes)
            notificationManager.createNotificationChannel(channel)
        }
        val contentIntent = createNotificationClickIntent(
            context,
            channelUrl
        )
        val notification: NotificationCompat.Builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_new_notification)
            .setColor(Color.BLACK)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
            .setContentTitle(context.resources.getString(R.string.app_name))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(-1)
            .setContentIntent(contentIntent)
        // The preview preference is set to true after a Sendbird login. It decides between the
        // real message text and a generic line.
        if (SendbirdPreferenceUtils.getNotificationsShowPreviews()) {
            notification.setContentText(messageBody)
        } else {
            notification.setContentText("Somebody sent you a message.")
        }
        notificationManager.notify(0, notification.build())
    }

    /**
     * Creates a pending intent for a notification click.
     *
     * @param context the context
     * @param conversationId the channel url
     * @return the pending intent
     */
    private fun createNotificationClickIntent(
        context: Context, conversationId: String?
    ): PendingIntent {
        // The click always opens IntroActivity, and the extras set below tell it whether to open a
        // channel or the regular-push screen.
        val intent = Intent(context, IntroActivity::class.java)
            .setPackage(context.applicationContext.packageName)

        if (conversationId != null) {
            intent.putExtra(GROUP_CHANNEL_URL, conversationId)
        } else {
            intent.putExtra(MainActivity.ARG_REGULAR_PUSH_NOTIFICATIONS, MainActivity.ARG_REGULAR_PUSH_NOTIFICATIONS)
        }

        // CLEAR_TOP brings an existing IntroActivity instance forward and finishes the activities
        // above it, instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        // From API 31 a PendingIntent must declare its mutability, so that branch uses
        // FLAG_MUTABLE, while older versions use FLAG_ONE_SHOT. The counter gives each call a new
        // request code. Without it, intents differing only in extras would match the same
        // PendingIntent and keep the first channel URL.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(context, pendingIntentCounter.getAndIncrement(), intent, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(context, pendingIntentCounter.getAndIncrement(), intent, PendingIntent.FLAG_ONE_SHOT)
        }
    }

    companion object {
        const val GROUP_CHANNEL_URL: String = "groupChannelUrl"
        /**
         * The counter is shared by every instance of this service and only increases, so request
         * codes don't repeat while the process lives.
         */
        private val pendingIntentCounter: AtomicInteger = AtomicInteger(0)
        /**
         * A single thread keeps the blocking events-service calls off the main thread and runs
         * register and unregister requests in the order they were sent.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * This handler moves the Sendbird SDK call back to the main thread after the background
         * check.
         */
        private val handler = Handler(Looper.getMainLooper())

        // This is for Sendbird
        const val CHANNEL_ID: String = "CHANNEL_ID"

        // This is for regular push notifications
        const val CHANNEL_ID_REGULAR_NOTIFICATION: String = "CHANNEL_ID_REGULAR_NOTIFICATION"

        /**
         * Registers the device's FCM token to Sendbird.
         */
        fun registerToSendbird() {
            // The token is fetched asynchronously. If the fetch fails, the error is logged and
            // nothing is registered.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task: Task<String> ->
                    if (task.isSuccessful) {
                        val deviceToken = task.result
                        registerTokenToSendbird(deviceToken)
                    } else {
                        Utils.printStackTrace(task.exception)
                    }
                }
        }

        /**
         * Registers the device's FCM token to Sendbird.
         *
         * @param token the FCM token
         */
        private fun registerTokenToSendbird(token: String) {
            // arePushNotificationsEnabled runs on the executor because it calls the events
            // service. Any exception from it skips registration.
            executor.execute {
                try {
                    // Only register the token with Sendbird when push notifications are enabled in FWS
                    if (EventsServiceManager.instance.arePushNotificationsEnabled()) {
                        // Registration happens only after the enabled check returns true. The
                        // status in the callback is ignored, and errors are only logged.
                        handler.post {
                            SendBird.registerPushTokenForCurrentUser(
                                token
                            ) { status, e ->
                                if (e != null) {
                                    Utils.printStackTrace(e)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
            }
        }

        /**
         * Registers the device's FCM token to FWS for regular push notifications.
         */
        fun registerToFWSForRegularPushNotifications() {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task: Task<String> ->
                    if (task.isSuccessful) {
                        val deviceToken = task.result
                        // This follows the same fetch-then-register flow as registerToSendbird,
                        // but without the enabled check.
                        registerTokenToFWSForRegularPushNotifications(deviceToken)
                    } else {
                        Utils.printStackTrace(task.exception)
                    }
                }
        }

        private fun registerTokenToFWSForRegularPushNotifications(deviceToken: String?) {
            // A null token is dropped silently, so nothing is queued on the executor.
            deviceToken?.let {
                executor.execute {
                    try {
                        // The post runs on the shared executor, so it can't overlap a delete
                        // request queued before or after it.
                        EventsServiceManager.instance.postNewTokenToBeUsedForFWSPushNotifications(deviceToken)
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }
            }
        }

        /**
         * This mirrors registerToFWSForRegularPushNotifications. It fetches the current token and
         * asks the events service to delete it on the shared executor.
         */
        fun unregisterFromFWSForRegularPushNotifications() {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task: Task<String> ->
                    if (task.isSuccessful) {
                        val deviceToken = task.result
                        deviceToken?.let {
                            executor.execute {
                                try {
                                    EventsServiceManager.instance
                                        .deleteNewTokenToBeUsedForFWSPushNotifications(deviceToken)
                                } catch (e: Exception) {
                                    Utils.printStackTrace(e)
                                }
                            }
                        }
                    } else {
                        Utils.printStackTrace(task.exception)
                    }
                }
        }
    }
}
