package com.galnotro.maa.sendbird.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Chat state kept across launches in its own preferences file: the Sendbird user id, whether the
 * last connect succeeded, the notification-preview choice, and the last read position of each
 * channel. init must run first; SendbirdMessagesService calls it when the chat starts.
 */
object SendbirdPreferenceUtils {
    private const val PREFERENCE_FILE = "sendbird"
    private const val KEY_USER_ID = "userId"
    private const val KEY_CONNECTED = "connected"
    private const val KEY_NOTIFICATIONS_SHOW_PREVIEWS = "notificationsShowPreviews"
    private const val KEY_LAST_READ_PREFIX = "lastRead."

    private var mContext: Context? = null

    private val preferences: SharedPreferences
        get() = mContext!!.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)

    fun init(context: Context) {
        mContext = context.applicationContext
    }

    fun setUserId(userId: String?) {
        preferences.edit().putString(KEY_USER_ID, userId).apply()
    }

    fun getUserId(): String? = preferences.getString(KEY_USER_ID, null)

    fun setConnected(connected: Boolean) {
        preferences.edit().putBoolean(KEY_CONNECTED, connected).apply()
    }

    fun getConnected(): Boolean = preferences.getBoolean(KEY_CONNECTED, false)

    fun setNotificationsShowPreviews(showPreviews: Boolean) {
        preferences.edit().putBoolean(KEY_NOTIFICATIONS_SHOW_PREVIEWS, showPreviews).apply()
    }

    fun getNotificationsShowPreviews(): Boolean = preferences.getBoolean(KEY_NOTIFICATIONS_SHOW_PREVIEWS, true)

    /**
     * Long.MAX_VALUE when the channel has never been read, which the chat treats as "start at the
     * newest message".
     */
    fun getLastRead(channelUrl: String?): Long = preferences.getLong(KEY_LAST_READ_PREFIX + channelUrl, Long.MAX_VALUE)

    fun setLastRead(channelUrl: String?, timestamp: Long) {
        preferences.edit().putLong(KEY_LAST_READ_PREFIX + channelUrl, timestamp).apply()
    }

    fun clearAll() {
        preferences.edit().clear().apply()
    }
}
