/*
 * Global search screen built on BaseSearchFeedFragment, which calls EventsServiceManager with no
 * object type and no default filters. It skips searching on an empty term and shows level-1
 * filters. Before the user types, getCachedSearchResult builds the starting list: recent entries
 * in reversed order, then trending results. Each block gets a header row only when it has entries.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import java.util.ArrayList
import java.util.Collections

class SearchFeedFragment : BaseSearchFeedFragment() {

	/**
	 * The first two arguments are null, while nextPageUrl and the user's selected filters are
	 * passed through unchanged; ConnectionException propagates to the caller.
	 */
	@Throws(ConnectionException::class)
	override fun getToplinkSearchResults(searchTerm: String, nextPageUrl: String?, currentSelectedFiltersByUserToBeUsedForNextSearch: java.util.ArrayList<Toplink.FilterModelWithEverything>?): Toplink.Search.Result? =
		EventsServiceManager.instance.searchToplinkWithFilters(null, null, searchTerm, nextPageUrl, currentSelectedFiltersByUserToBeUsedForNextSearch)

	override fun shouldMakeSearchWithEmptyString() = false

	override fun shouldDisplayLevel1Filters(): Boolean {
		return true
	}
	override fun getObjectTypeStringToBeSearchedIn(): String? {
		return null
	}

	override fun getDefaultFiltersForInit(): java.util.ArrayList<Toplink.FilterModelWithEverything>? {
		return null
	}

	override fun getCachedSearchResult(
		context : Context
	) : Toplink.Search.Result?
	{
		var initialAdapterList = Toplink.Search.Result()
		initialAdapterList.data = ArrayList()
		// Reversing a copy puts the map's last values first and leaves the shared recent map
		// unchanged.
		var recent = ArrayList(Toplink.Search.recent.values)
		Collections.reverse(recent)

		if (!recent.isNullOrEmpty())
		{
			recent.let {
				// A header row is an Object with a null first argument and a SectionHeader
				// carrying the title and icon.
				initialAdapterList.data?.add((Toplink.Search.Object(null,Toplink.Search.SectionHeader(context.getString(R.string.recent),R.drawable.icon_time_rounded))))
				initialAdapterList.data?.addAll(it)
			}
		}

		// Trending needs a network call; any exception is swallowed so recent entries still show,
		// and a null reply counts as empty.
		try {
			var trending = EventsServiceManager.instance.searchToplinkTrending() ?: arrayListOf()
			if (trending.isNotEmpty())
			{
				trending.let {
					initialAdapterList.data?.add((Toplink.Search.Object(null,Toplink.Search.SectionHeader(context.getString(R.string.trending),R.drawable.icon_trending_rounded))))
					initialAdapterList.data?.addAll(it)
				}
			}
		}
		catch (e : Exception) { }

		return initialAdapterList
	}


	companion object {

		fun newInstance(

			searchObjectType : String?,
			itemId: String?,
			itemType: ItemType?,
			mixpanelPage: String?,
			useCache : Boolean

		): SearchFeedFragment {
			val fragment = SearchFeedFragment()

			val args = Bundle()
			args.putString(ARG_ITEM_ID, itemId)
			args.putSerializable(ARG_ITEM_TYPE, itemType)
			args.putString(ARG_SEARCH_OBJECT_TYPE, searchObjectType)
			args.putBoolean(ARG_USE_CACHE, useCache)
			args.putString(ARG_MIXPANEL_PAGE, mixpanelPage)
			fragment.arguments = args
			// This flag lives only on this instance, not in the arguments bundle.
			fragment.mShowKeyboard = true
			return fragment
		}
	}


}
