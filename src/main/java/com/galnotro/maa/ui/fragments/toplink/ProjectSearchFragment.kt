/*
 * Runs the shared search feed against the "projects" object type, with no default filters and no
 * level-1 filters. The initial result and every typed or paged query both go to
 * EventsServiceManager.searchToplinkWithFilters. An empty search term is allowed to trigger a
 * search.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink

class ProjectSearchFragment : BaseSearchFeedFragment() {

    override fun getDefaultFiltersForInit(): ArrayList<Toplink.FilterModelWithEverything>? {
        return null
    }

    override fun shouldDisplayLevel1Filters(): Boolean {
        return false
    }

    override fun getObjectTypeStringToBeSearchedIn(): String {
        return "projects"
    }

    override fun getCachedSearchResult(context: Context): Toplink.Search.Result? {
        // Starts as an empty result with an empty data list; that value is what is returned if the
        // request below throws.
        var result: Toplink.Search.Result? = Toplink.Search.Result()
        result?.data = ArrayList()
        try {
            // Despite the name, this is a live request with no term, page URL or filters, not a
            // read from storage.
            result = EventsServiceManager.instance.searchToplinkWithFilters(getObjectTypeStringToBeSearchedIn(), null, null, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    override fun shouldMakeSearchWithEmptyString(): Boolean {
        return true
    }

    /**
     * Unlike getCachedSearchResult, nothing is caught here, so a ConnectionException reaches the
     * caller.
     */
    @Throws(ConnectionException::class)
    override fun getToplinkSearchResults(searchTerm: String, nextPageUrl: String?, currentSelectedFiltersByUserToBeUsedForNextSearch: ArrayList<Toplink.FilterModelWithEverything>?): Toplink.Search.Result? {
        return EventsServiceManager.instance.searchToplinkWithFilters(getObjectTypeStringToBeSearchedIn(), null, searchTerm, nextPageUrl, currentSelectedFiltersByUserToBeUsedForNextSearch)
    }

    companion object {

        fun newInstance(searchObjectType: String?, itemId: String?, itemType: ItemType?, useCache: Boolean) =
            ProjectSearchFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ITEM_ID, itemId)
                    putSerializable(ARG_ITEM_TYPE, itemType)
                    putString(ARG_SEARCH_OBJECT_TYPE, searchObjectType)
                    putBoolean(ARG_USE_CACHE, useCache)
                    // The tracking page and type are fixed to "Initiatives" and "Project" for
                    // every instance.
                    putString(ARG_MIXPANEL_PAGE, "Initiatives")
                    putString(ARG_MIXPANEL_TYPE, "Project")
                }
                // Set on the instance rather than in the arguments Bundle.
                mShowKeyboard = true
            }
    }
}
