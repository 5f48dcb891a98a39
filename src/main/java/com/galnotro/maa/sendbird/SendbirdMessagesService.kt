package com.galnotro.maa.sendbird

import android.content.Intent
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessaging
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.User
import com.sendbird.syncmanager.SendBirdSyncManager
import com.galnotro.maa.App
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.print
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.fcm.SendbirdFirebaseMessagingService
import com.galnotro.maa.sendbird.main.ConnectionManager
import com.galnotro.maa.sendbird.utils.SendbirdPreferenceUtils
import com.galnotro.maa.ui.MainActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic

/**
 * Singleton: the constructor is private and the only instance is the companion's `instance`.
 */
class SendbirdMessagesService private constructor() {
    /**
     * One worker thread, so overlapping connect() calls run one after another rather than fetching
     * tokens in parallel.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Either source is enough. The stored flag can report connected even while the SDK's
     * connection is not OPEN.
     */
    val isConnected: Boolean
        get() = SendbirdPreferenceUtils.getConnected()
                || SendBird.getConnectionState() == SendBird.ConnectionState.OPEN

    /**
     * Executes the given `task` on a single thread executor.
     *
     * @param task the task to execute
     */
    private fun executeAsync(task: Runnable) {
        executorService.execute(task)
    }

    /**
     * Initializes the Sendbird preferences and the Sendbird SDK.
     */
    fun initSendbirdApplication() {
        SendbirdPreferenceUtils.init(App.instance)
        SendBird.init(APP_ID, App.instance)
        SendBirdSyncManager.setLoggerLevel(1)
    }

    /**
     * Connects to the Sendbird server with the given `user`.
     *
     * @param userId the unique identifier for the user
     */
    fun connect(userId: String) {
        // Run the login process in a background thread
        executeAsync {
            // Any exception inside the task is logged here and not rethrown, so connect() gives
            // the caller no failure signal.
            try {
                var token = Toplink.SendbirdToken.cachedToken
                // A cached token is reused as long as it exists and has not expired.
                if (token == null || token.isExpired) {
                    token = null
                    // At most two fetches. Only an HTTP 500 ConnectionException uses up an attempt
                    // and tries again at once, with no delay. Any other error, or a success, ends
                    // the loop.
                    var attempts = 2 // Total number of attempts
                    while (attempts > 0) {
                        try {
                            // Try to get a new token from the events service
                            token =
                                EventsServiceManager.instance.getSendbirdToken()
                            break // Break out of the loop if successful

                        } catch (e: Exception) {
                            if (e is ConnectionException && e.responseCode == 500) // Internal server error
                            {
                                attempts--
                            } else {
                                break
                            }
                        }
                    }
                }

                // If a token with a value is available
                if (token != null && token.token != null) {
                    // Log in to the Sendbird server using the provided authentication code
                    ConnectionManager.loginWithAuthCode(
                        userId, token.token!!
                    ) { user, e ->
                        if (e != null) {
                            // Log the error message and show an error message to the user
                            Utils.printStackTrace(e)
                            Toast.makeText(
                                App.instance,
                                "Login to SendBird failed. Please verify your internet connection and try again",
                                Toast.LENGTH_LONG
                            ).show()
                            // On failure only the flag is cleared. No push registration, handler
                            // or broadcast follows.
                            SendbirdPreferenceUtils.setConnected(false)
                            return@loginWithAuthCode
                        }

                        // If login is successful, set the connection status to true and set the user ID and notifications preferences
                        SendbirdPreferenceUtils.setConnected(true)
                        SendbirdPreferenceUtils.setUserId(userId)
                        // Previews are switched back on at every successful login.
                        SendbirdPreferenceUtils.setNotificationsShowPreviews(true)
                        SendbirdFirebaseMessagingService.registerToSendbird()
                        // Runs on every successful login, always under the same fixed handler ID.
                        createListenerForChannelUpdateChangesNeededForTabBarUpdate()
                        LocalBroadcastManager.getInstance(App.instance)
                            .sendBroadcast(Intent(MainActivity.ACTION_SYNC_MESSAGES))
                        LocalBroadcastManager.getInstance(App.instance)
                            .sendBroadcast(Intent(MainActivity.ACTION_FETCH_INITIAL_CHANNELS))
                    }
                }
            } catch (e: Exception) {
                // Log the error message
                Utils.logError("Cannot connect to Sendbird", e)
            }
        }
    }

    private fun createListenerForChannelUpdateChangesNeededForTabBarUpdate() {
        // This string is the handler's key. Removing the handler needs exactly the same string.
        val CHANNEL_LISTENER_ID = "My handler Id for channels update to test badge tab updates"
        SendBird.addChannelHandler(CHANNEL_LISTENER_ID, object : SendBird.ChannelHandler() {
            override fun onMessageReceived(baseChannel: BaseChannel, baseMessage: BaseMessage) {
                // Fires for every message in every channel. Receivers only learn that a sync is
                // needed, not which channel.
                LocalBroadcastManager.getInstance(App.instance).sendBroadcast(Intent(MainActivity.ACTION_SYNC_MESSAGES))
            }

            override fun onUserJoined(channel: GroupChannel?, user: User?) {
                // Only when the current user is the one joining a channel whose custom type is
                // "SESSION": push for that channel is then turned off.
                if ((SendBird.getCurrentUser().userId == user?.userId) && channel?.customType == "SESSION") {
                    channel?.setMyPushTriggerOption(GroupChannel.PushTriggerOption.OFF) { e ->
                        print(e)
                    }
                }
            }

            override fun onChannelChanged(channel: BaseChannel?) {

            }
        })
    }

    /**
     * Disconnects from the Sendbird server.
     */
    fun disconnect() {
        // If this token fetch does not succeed, neither unregistration nor logout runs, and the
        // connected flag stays as it was.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val deviceToken = task.result
                SendBird.unregisterPushTokenForCurrentUser(deviceToken) { e ->
                    if (e != null) {
                        Utils.printStackTrace(e)
                    }
                    // Logout continues even when unregistering the push token failed.
                    ConnectionManager.logout{
                        // The cache is cleared only when the sync manager was set up. A failure
                        // there is logged and does not stop the flag reset.
                        if (App.instance.isSyncManagerSetup) {
                            try {
                                val userId = SendbirdPreferenceUtils.getUserId()
                                SendBirdSyncManager.getInstance().clearCache(userId)
                            } catch (cacheError: Exception) {
                                Utils.printStackTrace(cacheError)
                            }
                        }
                        SendbirdPreferenceUtils.setConnected(false)
                    }
                }
            }
        }
    }

    /**
     * Fetches the total number of unread channels and passes it to `handler`.
     */
    fun getUnreadConversationsCountWithHandler(handler: GroupChannel.GroupChannelTotalUnreadChannelCountHandler) {
        SendBird.getTotalUnreadChannelCount(handler)
    }

    companion object {
        private const val APP_ID = "YOUR_SENDBIRD_APP_ID"
        @JvmStatic
        val instance = SendbirdMessagesService()
        /**
         * False when there is no current user or no permissions object.
         */
        @JvmStatic
        fun isMessagingEnabled(): Boolean =
            com.galnotro.maa.data.User.getCurrent()?.userMePermissions?.canAccess("messaging:access") ?: false
    }
}
