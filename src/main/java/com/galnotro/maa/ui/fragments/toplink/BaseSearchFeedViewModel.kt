/*
 * Holds the current search term and the latest search result, and keeps the user's filter choices
 * alive across new results. Assigning a non-null result first reads the selected filters from the
 * result being replaced, then copies their values onto the matching filters of the new one. The
 * read must run before the field changes, because it works on the stored result. Assigning null,
 * as clearAllFilters does, drops the selections. The companion comparator sets the order in which
 * filters are listed.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

/**
 * Store the current search result and filters using which it was generated and the current search term
 */
class BaseSearchFeedViewModel : BaseLiveViewModel() {
    var currentSearchTerm: String? = null
    var resultForCurrentSearchWithFilters: Toplink.Search.Result? = null
        set(newResult) {
            // Null skips the carry-over, so any selected values are lost.
            if (newResult == null) {
                field = newResult
                return
            }
            // Carry the user's selected filter values over to the matching filters of the new result
            val oldFilterSelectedByTheUser = getCurrentSelectedFiltersByTheUserToBeUsedForNextSearch()
            if (oldFilterSelectedByTheUser != null) {
                for (existingFilterByTheUser in oldFilterSelectedByTheUser) {
                    newResult.filtersParsedArray?.let { filterList ->
                        for (newFilter in filterList) {
                            // Only the value is copied. A filter with no match in the new result
                            // loses its selection.
                            if (existingFilterByTheUser.isEqualToFilter(newFilter)) {
                                newFilter.valueToBeSentToTheServer =
                                    existingFilterByTheUser.valueToBeSentToTheServer
                            }
                        }
                    }
                }
            }
            field = newResult
        }

    /**
     * Returns null, never an empty list, when there is no result, no filter array, or no filter
     * with a value.
     */
    fun getCurrentSelectedFiltersByTheUserToBeUsedForNextSearch(): ArrayList<Toplink.FilterModelWithEverything>? {
        resultForCurrentSearchWithFilters?.filtersParsedArray?.let { filterList ->
            val selectedFilters = ArrayList<Toplink.FilterModelWithEverything>()
            for (filter in filterList) {
                if (filter.valueToBeSentToTheServer != null) {
                    selectedFilters.add(filter)
                }
            }
            if (selectedFilters.size > 0)
                return selectedFilters
        }
        return null
    }

    fun clearAllFilters() {
        resultForCurrentSearchWithFilters = null
    }

    companion object {
        /**
         * Each read builds a new comparator. The order is: the currently-applied sentinel, then
         * first-level filters, then filters with a value, then by ascending position, then by key.
         */
        val filterComparator: Comparator<Toplink.FilterModelWithEverything>
            get() = Comparator<Toplink.FilterModelWithEverything> { o1, o2 ->
                return@Comparator if (o1 === Toplink.FilterModelWithEverything.FILTERS_VERTICAL_CURRENTLY_APPLIED) {
                    -1
                } else if (o2 === Toplink.FilterModelWithEverything.FILTERS_VERTICAL_CURRENTLY_APPLIED) {
                    1
                } else if (o1.isFirstLevelFilter && !o2.isFirstLevelFilter) {
                    -1
                } else if (o2.isFirstLevelFilter && !o1.isFirstLevelFilter) {
                    1
                } else if (o1.valueToBeSentToTheServer != null && o2.valueToBeSentToTheServer == null) {
                    -1
                } else if (o1.valueToBeSentToTheServer == null && o2.valueToBeSentToTheServer != null) {
                    1
                } else if (o1.position != null && o2.position != null) {
                    o1.position!!.compareTo(o2.position!!)
                } else {
                    val keyWhichIsFilterCriteria1 = o1.keyWhichIsFilterCriteria
                    val keyWhichIsFilterCriteria2 = o2.keyWhichIsFilterCriteria
                    // If either key is null, the pair is treated as equal. Two unselected filters
                    // keyed "a" and "b" with no positions sort "a" first.
                    if (keyWhichIsFilterCriteria1 != null && keyWhichIsFilterCriteria2 != null) {
                        if (o1.valueToBeSentToTheServer != null && o2.valueToBeSentToTheServer != null) {
                            keyWhichIsFilterCriteria1.compareTo(keyWhichIsFilterCriteria2)
                        } else if (o1.valueToBeSentToTheServer == null && o2.valueToBeSentToTheServer == null) {
                            keyWhichIsFilterCriteria1.compareTo(keyWhichIsFilterCriteria2)
                        } else {
                            0
                        }
                    } else {
                        0
                    }
                }
            }
    }


}
