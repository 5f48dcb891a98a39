/*
 * Provides the community search feed inside one item, reading that item's id from the fragment
 * arguments. newInstance packs the id, type, name, cache flag and analytics keys into a Bundle
 * before the fragment is shown. Both the cached lookup and each live search send that id plus the
 * fixed "communities" object type to EventsServiceManager. Searches run even for an empty term,
 * with no default filters and level-1 filters hidden.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink

// Search feed over communities, scoped to the item id passed in the arguments
class CommunityDetailsSearchFragment : BaseSearchFeedFragment() {

    companion object {
        fun newInstance(searchObjectType: String?, itemId: String?, itemName: String?,
                        itemType: BaseSearchFeedFragment.ItemType?, useCache: Boolean,
                        mixpanelType: String?): CommunityDetailsSearchFragment {
            val args = Bundle()
            args.putString(BaseSearchFeedFragment.ARG_ITEM_ID, itemId)
            args.putSerializable(BaseSearchFeedFragment.ARG_ITEM_TYPE, itemType)
            args.putString(BaseSearchFeedFragment.ARG_SEARCH_OBJECT_TYPE, searchObjectType)
            args.putBoolean(BaseSearchFeedFragment.ARG_USE_CACHE, useCache)
            args.putString(BaseSearchFeedFragment.ARG_ITEM_NAME, itemName)

            // The mixpanel type is used for both the page and the type
            args.putString(BaseSearchFeedFragment.ARG_MIXPANEL_PAGE, mixpanelType)
            args.putString(BaseSearchFeedFragment.ARG_MIXPANEL_TYPE, mixpanelType)

            val fragment = CommunityDetailsSearchFragment()
            fragment.arguments = args
            // Kept as a field on this instance, not in the Bundle, so only this newly built
            // fragment asks for the keyboard.
            fragment.mShowKeyboard = true
            return fragment
        }
    }

    override fun getObjectTypeStringToBeSearchedIn(): String {
        return "communities"
    }

    override fun getDefaultFiltersForInit(): ArrayList<Toplink.FilterModelWithEverything>? {
        return null
    }

    override fun getCachedSearchResult(context: Context): Toplink.Search.Result? {
        // Starts as an empty result with an empty data list, so if the service call throws, the
        // caller still gets an empty list rather than null.
        var cachedSearch: Toplink.Search.Result? = Toplink.Search.Result()
        cachedSearch?.data = ArrayList()
        try {
            val itemId = arguments?.getString(BaseSearchFeedFragment.ARG_ITEM_ID)
            // Term, next-page URL and filters are all null here, so this fetches the plain first
            // page for the item.
            cachedSearch = EventsServiceManager.instance
                    .searchToplinkWithFilters(getObjectTypeStringToBeSearchedIn(), itemId, null,
                            null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return cachedSearch
    }

    /**
     * Unlike the cached path, connection failures are not caught here and reach the caller.
     */
    @Throws(ConnectionException::class)
    override fun getToplinkSearchResults(searchTerm: String, nextPageUrl: String?,
                                         currentSelectedFiltersByUserToBeUsedForNextSearch: ArrayList<Toplink.FilterModelWithEverything>?): Toplink.Search.Result? {
        // With no arguments set, itemId is null and is passed on as is.
        val itemId = arguments?.getString(BaseSearchFeedFragment.ARG_ITEM_ID)
        return EventsServiceManager.instance.searchToplinkWithFilters(
                getObjectTypeStringToBeSearchedIn(), itemId, searchTerm, nextPageUrl,
                currentSelectedFiltersByUserToBeUsedForNextSearch)
    }

    /**
     * True so that a blank query still loads the item's communities.
     */
    override fun shouldMakeSearchWithEmptyString(): Boolean {
        return true
    }

    override fun shouldDisplayLevel1Filters(): Boolean {
        return false
    }

}
