/*
 * Searches projects linked to a single event, with filter headers hidden and a search run even for
 * an empty term. newInstance stores the event id in the arguments. Each request adds an "events"
 * filter carrying that id to the user's filters and hands the list to the events service. No
 * cached result is ever offered.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink

class EventProjectsSearchFragment : BaseSearchFeedFragment() {

    companion object {
        private val CLASS = EventProjectsSearchFragment::class.java.name
        /**
         * The key is prefixed with the class name so it does not clash with other argument keys.
         */
        private val ARG_EVENT_ID = "$CLASS.eventId"

        fun newInstance(eventId: String?) = EventProjectsSearchFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_EVENT_ID, eventId)
            }
        }
    }

    override fun getObjectTypeStringToBeSearchedIn() = "projects"
    override fun getDefaultFiltersForInit(): ArrayList<Toplink.FilterModelWithEverything>? = null

    private fun currentEventFilter(): Toplink.FilterModelWithEverything {
        return Toplink.FilterModelWithEverything().apply {
            isFirstLevelFilter = false
            keyWhichIsFilterCriteria = "events"
            // This is read on every call, and it is null when there are no arguments or
            // newInstance got a null id.
            valueToBeSentToTheServer = arguments?.getString(ARG_EVENT_ID)
        }
    }

    override fun shouldDisplayAnyFilterHeader(): Boolean {
        return false
    }

    override fun shouldDisplayLevel1Filters(): Boolean {
        return false
    }

    override fun shouldMakeSearchWithEmptyString(): Boolean {
        return true
    }

    @Throws(ConnectionException::class)
    override fun getToplinkSearchResults(searchTerm: String, nextPageUrl: String?, currentSelectedFiltersByUserToBeUsedForNextSearch: ArrayList<Toplink.FilterModelWithEverything>?): Toplink.Search.Result? {
        // When a list is given, the event filter is appended to that same list. When none is
        // given, a new one-item list is made.
        val filtersCopy = currentSelectedFiltersByUserToBeUsedForNextSearch?.apply {
            add(currentEventFilter())
        } ?: arrayListOf(currentEventFilter())

        return EventsServiceManager.instance.searchToplinkWithFilters(getObjectTypeStringToBeSearchedIn(), null, searchTerm, nextPageUrl, filtersCopy)
    }

    override fun getCachedSearchResult(context: Context): Toplink.Search.Result? {
        return null
    }
}
