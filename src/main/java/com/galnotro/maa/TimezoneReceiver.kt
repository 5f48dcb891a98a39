/*
 * Relays the system time zone change as an in-process LocalBroadcastManager broadcast with the
 * TIMEZONE_CHANGED action, so app components can listen without a system receiver of their own.
 */
package com.galnotro.maa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class TimezoneReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        if (Intent.ACTION_TIMEZONE_CHANGED == intent?.action) {
            val localBroadcastManager: LocalBroadcastManager =
                LocalBroadcastManager.getInstance(
                    App.Companion.instance
                )
            localBroadcastManager.sendBroadcast(Intent(TIMEZONE_CHANGED))
        }
    }

    companion object {
        val CLASS: String = TimezoneReceiver::class.java.getName()

        /**
         * Built from the class name, so the action stays distinct from other local actions.
         */
        val TIMEZONE_CHANGED: String = "$CLASS.timezoneChanged"
    }
}
