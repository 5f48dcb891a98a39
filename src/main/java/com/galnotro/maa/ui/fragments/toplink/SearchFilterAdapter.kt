/*
 * Filter list adapter whose only job is to hand each tapped filter to the owning search fragment's
 * onFilterClick.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink

class SearchFilterAdapter(list: ArrayList<Toplink.FilterModelWithEverything>, private val fragment : BaseSearchFeedFragment) : BaseSearchFeedFragment.SimpleFilterAdapter(list) {

    override fun onFilterClick(filterModelWithEverything: Toplink.FilterModelWithEverything) {
        fragment.onFilterClick(filterModelWithEverything)
    }
}
