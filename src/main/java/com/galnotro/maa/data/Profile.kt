/*
 * save turns the whole object into JSON with Gson and load turns it back, so field names are the
 * stored keys, and renaming a field drops its value from profiles saved earlier. The permission
 * checks look up string codes in permissions. save writes with apply and then sends PROFILE_SET
 * locally with no extras, so receivers read the new profile back through load. clear removes the
 * stored profile without a broadcast.
 */
package com.galnotro.maa.data

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.galnotro.maa.App
import com.galnotro.maa.common.Key

/**
 * The signed-in participant's profile for the current event (`my_profile`): registration,
 * opportunity, logistics, access control and the event permissions. Kept in shared preferences;
 * saving it broadcasts PROFILE_SET.
 */
class Profile {
    /**
     * Codes such as EVENT_FEED; a null list grants nothing.
     */
    var permissions: ArrayList<String>? = null
    var forumStaff: Boolean? = null
    var registration: Registration? = null
    var opportunity: Opportunity? = null
    var logistics: Logistics? = null

    /**
     * Gives the property getter the Java name accessControl(), which leaves the JVM name
     * getAccessControl free for the explicit function below; both return the same field.
     */
    @get:JvmName("accessControl")
    var accessControl: AccessControl? = null

    fun getAccessControl(): AccessControl? = accessControl

    class Registration {
        var status: String? = null
        var badgeType: String? = null
        var primaryEngagementManager: EngagementManager? = null
    }

    class EngagementManager {
        var id: String? = null
        var name: String? = null
        /**
         * These snake_case names are matched as written by Gson with default naming, unlike the
         * camelCase fields beside them.
         */
        var full_name: String? = null
        var first_name: String? = null
        var last_name: String? = null
    }

    class Opportunity {
        var stageName: String? = null
    }

    class Logistics {
        var flights: ArrayList<Flight>? = null
        var transfers: ArrayList<Transfer>? = null
        var hotels: ArrayList<Hotel>? = null

        class Flight {
            var id: String? = null
            var type: String? = null
            var date: String? = null
            var number: String? = null
            var from: String? = null
            var to: String? = null
        }

        class Transfer {
            var id: String? = null
            var pickUpDateTime: String? = null
            var destination: String? = null
        }

        class Hotel {
            var id: String? = null
            var name: String? = null
            var checkInDate: String? = null
            var checkOutDate: String? = null
        }
    }

    /**
     * The health and access status card: status picks the colours, each line has a message and an
     * icon name, and the action opens actionExternalUrl or shows actionMessage.
     */
    class AccessControl {
        var status: String? = null
        var title: String? = null
        var firstLineMessage: String? = null
        var firstLineMaterialIcon: String? = null
        var secondLineMessage: String? = null
        var secondLineMaterialIcon: String? = null
        var actionTitle: String? = null
        var actionExternalUrl: String? = null
        var actionMessage: String? = null
    }

    /**
     * True only when the list exists and contains the exact code; a null list gives false.
     */
    private fun hasPermission(code: String) = permissions?.contains(code) == true

    fun hasEventFeedPermission() = hasPermission(EVENT_FEED)

    fun hasEventLibraryPermission() = hasPermission(EVENT_LIBRARY)

    fun hasEventLogisticsPermission() = hasPermission(EVENT_LOGISTICS)

    fun hasEventParticipantsListPermission() = hasPermission(EVENT_PARTICIPANTS_LIST)

    fun hasBilateralRequestPermission() = hasPermission(Permission.BILATERAL_BOOKING)

    /**
     * True when either code is held: a profile with only the meeting-request code can create
     * requests even though hasBilateralRequestPermission is false.
     */
    fun canCreateBilateralsOrMeetingRequests() =
        hasBilateralRequestPermission() || hasPermission(Permission.EVENT_MEETING_REQUEST)

    fun save() {
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value, so a load made by a receiver of the broadcast below sees it.
        App.instance.sharedPrefs.edit().putString(KEY, Gson().toJson(this)).apply()
        // The broadcast stays inside the app and carries no data.
        LocalBroadcastManager.getInstance(App.instance).sendBroadcast(Intent(PROFILE_SET))
    }

    companion object {
        const val PROFILE_SET = "com.galnotro.maa.PROFILE_SET"
        const val EVENT_FEED = "event:feed"
        const val EVENT_LIBRARY = "event:library"
        const val EVENT_LOGISTICS = "event:logistics"
        const val EVENT_PARTICIPANTS_LIST = "event:participants_list"
        private const val KEY = Key.PROFILE

        /**
         * With nothing saved, getString gives null and Gson's fromJson returns null for a null
         * string, so load returns null.
         */
        fun load(): Profile? =
            Gson().fromJson(App.instance.sharedPrefs.getString(KEY, null), Profile::class.java)

        fun clear() {
            // Unlike save, sends no PROFILE_SET broadcast.
            App.instance.sharedPrefs.edit().remove(KEY).apply()
        }
    }
}
