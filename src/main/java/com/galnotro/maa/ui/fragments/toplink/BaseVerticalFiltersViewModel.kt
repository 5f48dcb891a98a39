/*
 * Holds the list of filters and the one filter shown on a vertical values screen, and refreshes
 * that filter's possible values from the server. Assigning filtersParsedArray normalises the list.
 * The refresh builds its query from the search term, the object type and id, and the other filters
 * that have a value, so these should be set first. Observers get the displayed filter through a
 * LiveData, which the setter writes at once and the background refresh posts.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink.FilterModelWithEverything
import com.galnotro.maa.data.toplink.Toplink.PossibleValueFilterObject
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class BaseVerticalFiltersViewModel : BaseLiveViewModel() {
    var filtersParsedArray: ArrayList<FilterModelWithEverything>? = null
        set(toBeSet) {
            // Null clears the list; an empty list passes all() and so still becomes one merged
            // filter.
            field = if (toBeSet == null) {
                null
            } else {
                // Only first-level filters: merge them into a single filter
                if (toBeSet.all { it.isFirstLevelFilter }) {
                    val arrayToBeReturned = ArrayList<FilterModelWithEverything>()
                    val finalOneFilter = FilterModelWithEverything()
                    finalOneFilter.mergeFromFirstLevelFiltersArray(toBeSet)
                    arrayToBeReturned.add(finalOneFilter)
                    arrayToBeReturned
                } else {
                    // Mixed lists keep every filter except those flagged as one-value false
                    // filters that should not be displayed.
                    ArrayList(toBeSet.filter { !it.isAOneValueFalseFilterAndShouldNotBeDisplayed })
                }
            }
        }


    var currentSearchTerm: String? = null
    var currentObjectType: String? = null
    var currentObjectId: String? = null

    private val currentFilterUserForVerticalValuesFragmentLiveData =
        MutableLiveData<FilterModelWithEverything>()

    /**
     * Other filters that carry a value, leaving out the displayed one, so the refresh query is not
     * narrowed by the filter whose values are being fetched; null when nothing qualifies or when
     * no filter is displayed.
     */
    private val filtersToBeUsedForRefreshSearch: ArrayList<FilterModelWithEverything>?
        get() {
            filtersParsedArray?.let {
                val temporaryArray = ArrayList<FilterModelWithEverything>()
                for (f in it) {
                    if (f.valueToBeSentToTheServer != null && currentFilterUserForVerticalValuesFragmentLiveData.value != null && !f.isEqualToFilter(
                            currentFilterUserForVerticalValuesFragmentLiveData.value!!
                        )
                    ) {
                        temporaryArray.add(f)
                    }
                }
                if (temporaryArray.size > 0) {
                    return temporaryArray
                }
            }
            return null
        }

    var currentFilterUserForVerticalValuesFragment: FilterModelWithEverything?
        get() {
            return currentFilterUserForVerticalValuesFragmentLiveData.value
        }
        set(newFilter) {
            // Uses setValue, so by LiveData rules this must be called on the main thread.
            currentFilterUserForVerticalValuesFragmentLiveData.value = newFilter
        }

    fun hasOnlyFirstLevelFilters(): Boolean {
        filtersParsedArray?.let {
            return it.all { it.isFirstLevelFilter }
        }
        return false
    }

    fun reloadValuesForCurrentSelectedFilterFromTheServer() {
        executeAsync {
            try {
                val searchResult =
                    EventsServiceManager.instance.searchToplinkWithFilters(
                        currentObjectType, currentObjectId, currentSearchTerm,
                        null, filtersToBeUsedForRefreshSearch
                    )
                searchResult?.filtersParsedArray?.let {
                    for (f in it) {
                        // Only result filters equal to the displayed one are used; if several
                        // match, each one posts in turn and the last one wins.
                        currentFilterUserForVerticalValuesFragment?.let { filterToSeeFirst ->
                            if (f.isEqualToFilter(filterToSeeFirst)) {
                                val resultFilter = FilterModelWithEverything()
                                resultFilter.copyFromFilter(f)
                                // Keeps the user's current selection rather than whatever the
                                // server returned for it.
                                resultFilter.valueToBeSentToTheServer =
                                    filterToSeeFirst.valueToBeSentToTheServer

                                val emptyValue = PossibleValueFilterObject()
                                emptyValue.docCount = "1"
                                emptyValue.value = "Any"
                                // Prepends an "Any" choice with a document count of one; nothing
                                // is added when possibleValues is null.
                                resultFilter.possibleValues?.add(0, emptyValue)

                                // postValue rather than setValue lets this be delivered from a
                                // background thread.
                                currentFilterUserForVerticalValuesFragmentLiveData.postValue(
                                    resultFilter
                                )
                            }
                        }

                    }
                }
            } catch (e: Exception) {
                // Failures are logged and swallowed, so the displayed filter stays unchanged.
                Utils.printStackTrace(e)
            }
        }
    }

    fun observeCurrentAppliedFilteredUpdatedFromServer(
        owner: LifecycleOwner,
        observer: Observer<FilterModelWithEverything>
    ) {
        currentFilterUserForVerticalValuesFragmentLiveData.observe(owner, observer)
    }
}
