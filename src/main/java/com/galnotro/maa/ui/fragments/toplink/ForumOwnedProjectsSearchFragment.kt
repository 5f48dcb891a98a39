/*
 * Runs project searches on the server that always carry a fixed forumProjects filter, both for the
 * first result set and for later user searches. getCachedSearchResult and defaultFilters share the
 * same one-entry filter list, built fresh on each call. getToplinkSearchResults instead sends
 * whatever filter list the caller passes in. The remaining overrides fix the searched object type
 * to "projects", allow searching with an empty term and hide level-1 filters.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink

class ForumOwnedProjectsSearchFragment : BaseSearchFeedFragment() {

    /**
     * Starts from an empty result with an empty data list, so that a failed request still returns
     * a non-null, empty result; a successful call replaces it with whatever the service returns,
     * which may be null.
     */
    override fun getCachedSearchResult(context: Context): Toplink.Search.Result? {
        var forumProjects: Toplink.Search.Result? = Toplink.Search.Result()
        forumProjects?.data = ArrayList()

        try {
            // The second through fourth arguments are null: no term and no next-page URL. Only the
            // default forumProjects filter is sent.
            val result = EventsServiceManager.instance.searchToplinkWithFilters(getObjectTypeStringToBeSearchedIn(), null, null, null, defaultFilters())
            forumProjects = result
        } catch (e: Exception) {

            e.printStackTrace()
        }

        return forumProjects
    }

    override fun getObjectTypeStringToBeSearchedIn(): String {
        return "projects"
    }

    @Throws(ConnectionException::class)
    override fun getToplinkSearchResults(searchTerm: String, nextPageUrl: String?, currentSelectedFiltersByUserToBeUsedForNextSearch: ArrayList<Toplink.FilterModelWithEverything>?): Toplink.Search.Result? {
        return EventsServiceManager.instance.searchToplinkWithFilters(getObjectTypeStringToBeSearchedIn(), null, searchTerm, nextPageUrl, currentSelectedFiltersByUserToBeUsedForNextSearch)
    }

    override fun getDefaultFiltersForInit(): ArrayList<Toplink.FilterModelWithEverything>? {
        return defaultFilters()
    }

    override fun shouldMakeSearchWithEmptyString(): Boolean {
        // Opts in to running a search even when the term is empty.
        return true
    }

    override fun shouldDisplayLevel1Filters(): Boolean {
        return false
    }

    companion object {

        /**
         * Item, type, object type and cache flag go into the argument Bundle along with two fixed
         * labels, "Initiatives" and "Project". mShowKeyboard is set on the instance only, so it is
         * not part of the arguments.
         */
        fun newInstance(searchObjectType: String?, itemId: String?, itemType: ItemType?, useCache: Boolean): ForumOwnedProjectsSearchFragment {
            val args = Bundle()
            args.putString(ARG_ITEM_ID, itemId)
            args.putSerializable(ARG_ITEM_TYPE, itemType)
            args.putString(ARG_SEARCH_OBJECT_TYPE, searchObjectType)
            args.putBoolean(ARG_USE_CACHE, useCache)
            args.putString(ARG_MIXPANEL_PAGE, "Initiatives")
            args.putString(ARG_MIXPANEL_TYPE, "Project")
            val fragment = ForumOwnedProjectsSearchFragment()
            fragment.arguments = args
            fragment.mShowKeyboard = true
            return fragment
        }

        /**
         * Returns a new list on each call holding one filter: key forumProjects, value "true", not
         * first-level. Callers can change the list without affecting other callers, and the result
         * is never null despite the nullable type.
         */
        fun defaultFilters(): ArrayList<Toplink.FilterModelWithEverything>? {
            val forumProjects = Toplink.FilterModelWithEverything()
            forumProjects.isFirstLevelFilter = false
            forumProjects.keyWhichIsFilterCriteria = "forumProjects"
            forumProjects.valueToBeSentToTheServer = "true"

            val tmp = ArrayList<Toplink.FilterModelWithEverything>()
            tmp.add(forumProjects)
            return tmp
        }
    }
}
