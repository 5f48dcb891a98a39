/*
 * Holds the filter list that filter screens share through LiveData. It merges filters from search
 * results, clears them, and turns the chosen values into a map of server keys to values, plus a
 * count of active filters. The value "Any" counts as no selection in every method. Most methods
 * read and write the stored list in place, so changes to filter objects are visible to every
 * holder of that list.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class FiltersViewModel : BaseLiveViewModel() {

    private val mutableFilters = MutableLiveData<ArrayList<Toplink.FilterModelWithEverything>>()

    val filters: LiveData<ArrayList<Toplink.FilterModelWithEverything>> =
        mutableFilters

    val currentFilters: ArrayList<Toplink.FilterModelWithEverything>?
        get() = mutableFilters.value

    /**
     * Reuses the current list object, if there is one, and appends only non-first-level filters.
     * When the list already had entries, filters whose criteria key is present are skipped; when
     * it was empty or null, all are added without duplicate checks. postValue delivers the result
     * asynchronously, and an empty result posts nothing.
     */
    fun setFilters(result: Toplink.Search.Result?) {
        var newList = mutableFilters.value
        if (newList == null) {
            newList = ArrayList()
        }
        result?.filtersParsedArray?.forEach {
            if (!it.isFirstLevelFilter) {
                if (mutableFilters.value != null && mutableFilters.value?.isNotEmpty() == true) {
                    if (newList.firstOrNull { id ->
                            id.keyWhichIsFilterCriteria == it.keyWhichIsFilterCriteria
                        } == null) {
                        newList.add(it)
                    }
                } else {
                    newList.add(it)
                }
            }
        }
        if (newList.isNotEmpty()) {
            mutableFilters.postValue(newList)
        }
    }

    fun deleteFilters() {
        mutableFilters.value = null
    }

    fun getActiveFilters(): HashMap<String, String>? {
        // A filter becomes a pair of its event-search key and its value only when both are
        // non-null and the value is not "Any". For example, a key "city" with value "Paris"
        // becomes "city" to "Paris", and "Any" is dropped. The result is null when no list is
        // stored.
        return mutableFilters.value?.mapNotNull {
            ((it.valueToBeSentToTheServer?.let { value -> value != "Any" }) ?: true).let { notAny ->
                if (notAny) {
                    return@mapNotNull ((it.valueToBeSentToTheServer?.let { value -> value != "Any" })
                        ?: true).let { valueIsNotAny ->
                        if (valueIsNotAny) {
                            it.valueToBeSentToTheServer
                        } else {
                            null
                        }
                    }?.let { value ->
                        it.keyToBeSentToTheServerForEventSearch
                            ?.to(value)
                    }
                } else {
                    null
                }
            }
        }?.toMap(HashMap())
    }

    fun getActiveFiltersCount(): Int {
        // Blank values are skipped here but not in getActiveFilters, so the count can be lower
        // than the map size.
        return mutableFilters.value?.count {
            it.valueToBeSentToTheServer.isNullOrBlank().not()
                    && it.valueToBeSentToTheServer != "Any"
        } ?: 0
    }

    /**
     * Writes each matching map value into the filter objects, storing "Any" as null. A null or
     * empty map, a map with no matching key, or a map whose matching values are all "Any" clears
     * the whole list.
     */
    fun setActiveFilters(filtersMap: HashMap<String, String>?) {
        var allFilterStateWouldBeAny = true
        filtersMap?.forEach { innerMap ->
            val key = innerMap.key
            val value = innerMap.value
            val allFilters = mutableFilters.value
            allFilters?.forEach { filterInTheList ->
                if (key == filterInTheList.keyWhichIsFilterCriteria) {
                    if (value != "Any") {
                        allFilterStateWouldBeAny = false
                    }
                    filterInTheList.valueToBeSentToTheServer = if (value == "Any") null else value
                }
            }
        }
        if (allFilterStateWouldBeAny) {
            deleteFilters()
        } else {
            // Reassigns the same list so observers fire after the in-place edits; unlike
            // postValue, this setter must run on the main thread.
            mutableFilters.value = mutableFilters.value
        }
    }
}
