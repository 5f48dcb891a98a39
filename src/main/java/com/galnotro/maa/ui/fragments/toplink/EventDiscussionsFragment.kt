/*
 * Supplies the group pages for BaseGroupsFragment by reading the event ID from the fragment
 * arguments and asking ToplinkServiceManager for that event's communities at the given offset and
 * limit.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseGroupsFragment

class EventDiscussionsFragment : BaseGroupsFragment() {

    companion object {
        val ARG_EVENT_ID = EventDiscussionsFragment::class.java.name + ".eventId"

        private val CLASS = EventDiscussionsFragment::class.java.name
    }

    @Throws(ConnectionException::class)
    override fun getGroups(offset: Int, limit: Int): Array<Toplink.Community>? {
        val arguments = arguments
        // Missing arguments or a missing ID give null instead of a request.
        val eventId = arguments?.getString(ARG_EVENT_ID)

        // Get list of groups for the event ID
        return if (eventId != null) ToplinkServiceManager.instance.getEventCommunities(eventId, offset, limit) else null
    }
}
