/*
 * Orders project engagements for display by status group first, breaking ties by creation time
 * with the newest first.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.text.TextUtils

import com.galnotro.maa.data.toplink.Toplink

/**
 * Pending offers sort first, newest first among them. Declined offers sort after all other
 * non-pending ones. All other pairs go newest first.
 */
class ComparatorOffers : java.util.Comparator<Toplink.ProjectEngagement> {
    override fun compare(engagement1: Toplink.ProjectEngagement, engagement2: Toplink.ProjectEngagement): Int {
        return when {
            // Arguments are swapped so a later createdAt sorts earlier; createdAt must be non-null
            // here and in the final branch, or the !! throws.
            TextUtils.equals(engagement1.status, "Pending") && TextUtils.equals(engagement2.status, "Pending") -> engagement2.createdAt!!.compareTo(engagement1.createdAt!!)
            TextUtils.equals(engagement1.status, "Pending") && !TextUtils.equals(engagement2.status, "Pending") -> -1
            TextUtils.equals(engagement2.status, "Pending") && !TextUtils.equals(engagement1.status, "Pending") -> 1
            // Reached only when neither side is Pending, so a Declined offer goes after any other
            // status; two Declined offers fall to the newest-first branch, and a null status
            // counts as neither Pending nor Declined.
            TextUtils.equals(engagement1.status, "Declined") && !TextUtils.equals(engagement2.status, "Declined") -> 1
            TextUtils.equals(engagement2.status, "Declined") && !TextUtils.equals(engagement1.status, "Declined") -> -1
            else -> engagement2.createdAt!!.compareTo(engagement1.createdAt!!)
        }
    }
}
