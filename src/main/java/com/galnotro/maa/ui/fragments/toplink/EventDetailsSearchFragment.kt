/*
 * Runs a search within one event by supplying event-specific settings to BaseSearchFeedFragment.
 * The event id and item type come from the arguments that newInstance writes. The id scopes every
 * EventsServiceManager search, and the item type picks the first-level filter applied at startup.
 * Both search methods always pass the object type "events", and the base class is told to show
 * level-one filters and to search even with an empty term.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.data.toplink.Toplink.FilterModelWithEverything

class EventDetailsSearchFragment : BaseSearchFeedFragment() {

    private val objectTypeStringToBeSearchedIn: String = "events"

    override fun getObjectTypeStringToBeSearchedIn(): String = objectTypeStringToBeSearchedIn

    override fun getDefaultFiltersForInit(): ArrayList<FilterModelWithEverything>? {
        var itemType = arguments?.getSerializable(ARG_ITEM_TYPE) as? ItemType
        var filters: ArrayList<FilterModelWithEverything>? = null
        if (itemType != null) {
            // Example: ItemType.SESSION yields one first-level filter that sends "session", and
            // MEMBER yields one that sends "member". Any other type, or a missing argument, yields
            // null, so no filter is preselected.
            return when (itemType) {
                ItemType.SESSION -> {
                    var session = FilterModelWithEverything()
                    session.isFirstLevelFilter = true
                    session.valueToBeSentToTheServer = "session"
                    return arrayListOf(session)
                }
                ItemType.MEMBER -> {
                    var member = FilterModelWithEverything()
                    member.isFirstLevelFilter = true
                    member.valueToBeSentToTheServer = "member"
                    return arrayListOf(member)
                }
                else -> null
            }
        }
        return filters
    }

    /**
     * Runs the event search with no term, page URL or filters. On any exception it prints the
     * error and returns null instead of throwing.
     */
    override fun getCachedSearchResult(context: Context): Toplink.Search.Result? {
        try {
            val eventId = arguments?.getString(ARG_ITEM_ID)
            return EventsServiceManager.instance.searchToplinkWithFilters(
                objectTypeStringToBeSearchedIn,
                eventId,
                null,
                null,
                null
            )
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
        return null
    }

    /**
     * Unlike getCachedSearchResult, this method does not catch, so connection errors reach the
     * caller. The term, page URL and the user's current filters are passed on unchanged.
     */
    @Throws(ConnectionException::class)
    override fun getToplinkSearchResults(
        searchTerm: String,
        nextPageUrl: String?,
        currentSelectedFiltersByUserToBeUsedForNextSearch: ArrayList<FilterModelWithEverything>?
    ): Toplink.Search.Result? {
        val eventId = arguments?.getString(ARG_ITEM_ID)
        return EventsServiceManager.instance.searchToplinkWithFilters(
            objectTypeStringToBeSearchedIn,
            eventId,
            searchTerm,
            nextPageUrl,
            currentSelectedFiltersByUserToBeUsedForNextSearch
        )
    }

    override fun shouldDisplayLevel1Filters(): Boolean {
        return true
    }

    override fun shouldMakeSearchWithEmptyString(): Boolean {
        return true
    }


    companion object {
        fun newInstance(
            searchObjectType: String?,
            itemId: String?,
            itemName: String?,
            itemType: ItemType?,
            useCache: Boolean,
            mixpanelType: String?
        ): EventDetailsSearchFragment =
            EventDetailsSearchFragment().apply {
                arguments = Bundle().apply {
                    // mShowKeyboard is not a Bundle member, so inside this apply it resolves to
                    // the fragment's own property and is set on the fragment, not stored in the
                    // bundle.
                    mShowKeyboard = true
                    putString(ARG_ITEM_ID, itemId)
                    putSerializable(ARG_ITEM_TYPE, itemType)
                    putString(ARG_SEARCH_OBJECT_TYPE, searchObjectType)

                    putBoolean(ARG_USE_CACHE, useCache)
                    putString(ARG_ITEM_NAME, itemName)
                    // The page label is fixed to "Event", while the type label comes from the
                    // caller.
                    putString(ARG_MIXPANEL_PAGE, "Event")
                    putString(ARG_MIXPANEL_TYPE, mixpanelType)
                }
            }
    }
}
