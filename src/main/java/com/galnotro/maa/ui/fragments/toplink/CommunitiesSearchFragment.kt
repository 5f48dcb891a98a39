/*
 * Provides a search feed that returns only communities. newInstance packs the search options into
 * the arguments that BaseSearchFeedFragment reads. getToplinkSearchResults sends every query with
 * a single first-level filter of objectType set to community. The remaining overrides turn off
 * cached results, searches on an empty term, display of level-1 filters and default filters.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink

class CommunitiesSearchFragment : BaseSearchFeedFragment() {

    companion object {

        fun newInstance(
            searchObjectType: String?,
            itemId: String?,
            itemType: BaseSearchFeedFragment.ItemType?,
            useCache: Boolean
        ): CommunitiesSearchFragment {
            val args = Bundle()
            args.putString(BaseSearchFeedFragment.ARG_ITEM_ID, itemId)
            args.putSerializable(BaseSearchFeedFragment.ARG_ITEM_TYPE, itemType)
            args.putString(BaseSearchFeedFragment.ARG_MIXPANEL_PAGE, "Community")
            args.putString(BaseSearchFeedFragment.ARG_SEARCH_OBJECT_TYPE, searchObjectType)
            args.putBoolean(BaseSearchFeedFragment.ARG_USE_CACHE, useCache)
            val fragment = CommunitiesSearchFragment()
            fragment.arguments = args
            // Asks the base fragment to show the keyboard when it opens.
            fragment.mShowKeyboard = true
            return fragment
        }

    }

    override fun getToplinkSearchResults(
        searchTerm: String,
        nextPageUrl: String?,
        currentSelectedFiltersByUserToBeUsedForNextSearch: ArrayList<Toplink.FilterModelWithEverything>?
    ): Toplink.Search.Result? {
        val objectTypeFilter = Toplink.FilterModelWithEverything()
        objectTypeFilter.isFirstLevelFilter = true
        objectTypeFilter.keyWhichIsFilterCriteria = "objectType"
        objectTypeFilter.valueToBeSentToTheServer = "community"
        // This local list shadows the parameter, so every search sends only the community filter
        // and not the filters passed in.
        val currentSelectedFiltersByUserToBeUsedForNextSearch =
            ArrayList<Toplink.FilterModelWithEverything>()
        currentSelectedFiltersByUserToBeUsedForNextSearch.add(objectTypeFilter)
        return EventsServiceManager.instance
            .searchToplinkWithFilters(
                getObjectTypeStringToBeSearchedIn(),
                null,
                searchTerm,
                nextPageUrl,
                currentSelectedFiltersByUserToBeUsedForNextSearch
            )
    }

    /**
     * No cache is used, so results always come from a fresh search.
     */
    override fun getCachedSearchResult(context: Context): Toplink.Search.Result? {
        return null
    }

    /**
     * An empty term does not trigger a search.
     */
    override fun shouldMakeSearchWithEmptyString(): Boolean {
        return false
    }

    /**
     * The user is not shown level-1 filters, since the object type is fixed.
     */
    override fun shouldDisplayLevel1Filters(): Boolean {
        return false
    }

    override fun getObjectTypeStringToBeSearchedIn(): String? {
        return null
    }

    override fun getDefaultFiltersForInit(): ArrayList<Toplink.FilterModelWithEverything>? {
        return null
    }
}
