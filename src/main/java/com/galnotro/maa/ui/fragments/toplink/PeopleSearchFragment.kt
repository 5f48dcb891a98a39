/*
 * Adapts the shared search feed to the "people" object type. Cached and live searches both call
 * EventsServiceManager.searchToplinkWithFilters with that type string. Default filters and
 * level-one filters are turned off, and an empty search term still runs a search.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink

class PeopleSearchFragment : BaseSearchFeedFragment() {

    override fun getObjectTypeStringToBeSearchedIn(): String {
        return "people"
    }

    /**
     * Starts from a result with empty data. If the service call throws, that empty result is
     * returned. If the service returns null, null is returned.
     */
    override fun getCachedSearchResult(context: Context): Toplink.Search.Result? {
        var searchResultTemp: Toplink.Search.Result? = Toplink.Search.Result()
        searchResultTemp?.data = ArrayList()
        try {
            // All other arguments are null, so no search term, page or filters are sent.
            searchResultTemp = EventsServiceManager.instance
                .searchToplinkWithFilters(getObjectTypeStringToBeSearchedIn(), null, null, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return searchResultTemp
    }

    /**
     * Unlike the cached search, errors are not caught here, so a ConnectionException reaches the
     * caller.
     */
    @Throws(ConnectionException::class)
    override fun getToplinkSearchResults(
        searchTerm: String,
        nextPageUrl: String?,
        currentSelectedFiltersByUserToBeUsedForNextSearch: ArrayList<Toplink.FilterModelWithEverything>?
    ): Toplink.Search.Result? {
        return EventsServiceManager.instance.searchToplinkWithFilters(
            getObjectTypeStringToBeSearchedIn(),
            null,
            searchTerm,
            nextPageUrl,
            currentSelectedFiltersByUserToBeUsedForNextSearch
        )
    }

    override fun getDefaultFiltersForInit(): ArrayList<Toplink.FilterModelWithEverything>? {
        return null
    }

    override fun shouldDisplayLevel1Filters(): Boolean {
        return false
    }

    /**
     * True means a search runs even when the term is empty.
     */
    override fun shouldMakeSearchWithEmptyString(): Boolean {
        return true
    }

    companion object {
        fun newInstance(
            searchObjectType: String?,
            itemId: String?,
            itemType: ItemType?,
            useCache: Boolean
        ): PeopleSearchFragment {
            val args = Bundle()
            args.putString(ARG_ITEM_ID, itemId)
            // itemType is stored as Serializable, so ItemType must be serializable for the bundle
            // to be saved.
            args.putSerializable(ARG_ITEM_TYPE, itemType)
            args.putString(ARG_SEARCH_OBJECT_TYPE, searchObjectType)
            args.putBoolean(ARG_USE_CACHE, useCache)
            args.putString(ARG_MIXPANEL_PAGE, "People")
            args.putString(ARG_MIXPANEL_TYPE, "User")
            val fragment = PeopleSearchFragment()
            fragment.arguments = args
            // Set on the field rather than in the arguments bundle.
            fragment.mShowKeyboard = true

            return fragment
        }
    }
}
