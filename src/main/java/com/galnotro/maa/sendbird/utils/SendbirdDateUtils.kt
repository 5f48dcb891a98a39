package com.galnotro.maa.sendbird.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Message timestamps are epoch milliseconds, shown in the device's time zone.
 */
object SendbirdDateUtils {

    /**
     * The time of day, e.g. "14:05".
     */
    fun formatTime(timeInMillis: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(timeInMillis)

    /**
     * The date of a day divider, e.g. "December 16, 2026".
     */
    fun formatDate(timeInMillis: Long): String =
        SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(timeInMillis)

    fun hasSameDate(millisFirst: Long, millisSecond: Long): Boolean {
        val first = Calendar.getInstance().apply { timeInMillis = millisFirst }
        val second = Calendar.getInstance().apply { timeInMillis = millisSecond }
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
    }
}
