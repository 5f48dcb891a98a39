/*
 * Supplies EventsListFragment with the current user's ended events, computed once when the
 * fragment is constructed.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import java.util.ArrayList
import java.util.Collections
import java.util.Date

class EventsPastListFragment : EventsListFragment() {

    // Events of the current user that have already ended, newest start first
    override var events: ArrayList<Toplink.BaseEvent>? = run {
        val user = User.getCurrent()
        val events = user?.events
        // A missing user or missing events gives null, and an empty list is never cached.
        if (user == null || events == null) null
        else {
            val now = Date()
            val filtered = events.filterTo(ArrayList<Toplink.BaseEvent>()) {
                val endDate = it.endDate()
                // Events without an end date are left out, and the comparison with now is strict.
                endDate != null && endDate.before(now)
            }
            if (filtered.size > 1) {
                Collections.sort(filtered, object : Comparator<Toplink.BaseEvent> {
                    override fun compare(left: Toplink.BaseEvent, right: Toplink.BaseEvent): Int {
                        // The arguments are swapped to sort in descending order, and because
                        // compareValues puts null first, events with a null start date end up
                        // last.
                        return compareValues(
                            right.startDate(),
                            left.startDate()
                        )
                    }
                })
            }
            filtered
        }
    }
}
