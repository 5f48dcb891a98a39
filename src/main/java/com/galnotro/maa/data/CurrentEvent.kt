package com.galnotro.maa.data

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.galnotro.maa.App
import com.galnotro.maa.data.toplink.Toplink

/**
 * Event selected by the user as the current one, persisted in shared preferences.
 */
class CurrentEvent : Toplink.Event() {
    /**
     * Saves CurrentEvent to shared preferences
     */
    fun save() {
        val gson = Gson()

        // Gson serializes every field, including those from Toplink.Event.
        val som = gson.toJson(this)

        App.instance.sharedPrefs.edit().putString(CURRENT_EVENT, som).apply()

        // apply() updates the in-memory prefs at once, so receivers calling load() see the new
        // value before it reaches disk.
        LocalBroadcastManager.getInstance(App.instance)
                             .sendBroadcast(Intent(CURRENT_EVENT_SET))
    }

    companion object {
        private val CLASS: String = CurrentEvent::class.java.name
        private val CURRENT_EVENT = "currentEvent"
        /**
         * Prefixed with the class name so the action does not clash with other broadcasts.
         */
        val CURRENT_EVENT_SET = "$CLASS.currentEventSet"

        /**
         * Loads the CurrentEvent from shared preferences
         *
         * @return the saved current event, or null if none is saved
         */
        fun load(): CurrentEvent? {
            var result: CurrentEvent?
            val som: String?

            val gson = Gson()

            som = App.instance.sharedPrefs.getString(CURRENT_EVENT, null)

            // Gson returns null for a null string, so no saved event yields null.
            result = gson.fromJson(som, CurrentEvent::class.java)

            return result
        }

        /**
         * Removes the saved current event from shared preferences.
         */
        fun clear() {
            // No CURRENT_EVENT_SET broadcast is sent on clear.
            App.instance.sharedPrefs.edit().remove(CURRENT_EVENT).apply()
        }

        /**
         * Saves the given event as the current event and broadcasts CURRENT_EVENT_SET.
         *
         * @param newEvent (the new event to change the current event to)
         */
        fun switch(newEvent: Toplink.Event) {
            val gson = Gson()

            // Stored under the same key, so load() later reads this JSON back as a CurrentEvent.
            val som = gson.toJson(newEvent)

            App.instance.sharedPrefs.edit().putString(CURRENT_EVENT, som).apply()

            LocalBroadcastManager.getInstance(App.instance)
                .sendBroadcast(Intent(CURRENT_EVENT_SET))
        }
    }
}
