/*
 * Infinite scrolling for search results: as the user scrolls, it checks how far down the list they
 * are and, near the end, starts the next page request with the current text and filters. It
 * removes itself first so only one request starts per listener.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.text.TextUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.data.toplink.Toplink

class SearchWithFiltersScrollListener(private val list: RecyclerView, private val result: Toplink.Search.Result, private val fragment: BaseSearchFeedFragment) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount = recyclerView.childCount
        val totalItemCount = list.layoutManager!!.itemCount
        val firstVisibleItemPosition = (list.layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition()
        firstVisibleItemPosition?.let {
            // Share of items reached so far; with 15 as first visible position, 5 visible children
            // and 25 items, (15 + 5) / 25 = 0.8, which triggers loading.
            val itemSeenRatio = (firstVisibleItemPosition + visibleItemCount).toFloat() / totalItemCount

            // A result without a next page URL never triggers loading, however far the user
            // scrolls.
            if (itemSeenRatio >= 0.8f && !TextUtils.isEmpty(result.nextPageUrl)) {
                // Removed before the request starts so further scroll events cannot start
                // duplicate page loads.
                list.removeOnScrollListener(this)

                val currentSearchText = fragment.getCurrentSearchText()
                // The URL comes from the view model's current result, not from the result given to
                // this listener.
                val nextPageUrl = fragment.mViewModel?.resultForCurrentSearchWithFilters?.nextPageUrl
                val selectedFilter = fragment.mViewModel?.getCurrentSelectedFiltersByTheUserToBeUsedForNextSearch()
                fragment.SearchWithFiltersAsyncTask(currentSearchText, nextPageUrl, selectedFilter).execute()
            }
        }
    }
}
