/*
 * Finishes loading the cached search result: stores it in the fragment's view model, stops the
 * refresh spinner and refreshes the main list and filter bar.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import com.galnotro.maa.data.toplink.Toplink

/**
 * The context must not be null here; the constructor asserts it.
 */
class SearchLoadCacheTask(private val fragment: BaseSearchFeedFragment, context: Context?) : BaseSearchFeedFragment.LoadCacheAsyncTask(fragment, context!!) {

    override fun onPostExecute(result: Toplink.Search.Result?) {
        super.onPostExecute(result)

        val v = fragment.view
        // All UI work is skipped once the fragment's view is gone, since the task may finish after
        // it is destroyed.
        if (v != null) {
            fragment.mViewModel?.resultForCurrentSearchWithFilters = result
            fragment.swipeLayout?.isRefreshing = false //since we loaded our cached data, we can assume the loading is terminated

            // A null result still stops the spinner and refreshes the filters, but keeps the list
            // content.
            if (result != null) fragment.getMainAdapter().setResult(result)
            fragment.updateFilterRecyclerView()
        }
    }
}
