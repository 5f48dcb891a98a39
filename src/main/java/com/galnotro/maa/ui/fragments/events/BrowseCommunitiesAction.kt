/*
 * Invokable action that opens a fresh communities browser as a detail screen in the host main
 * activity, doing nothing without an activity.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.BrowseCommunitiesFragment

internal class BrowseCommunitiesAction(private val baseFragment: BaseMoreFragment) : (() -> Unit) {

    override fun invoke() {
        val fragment = BrowseCommunitiesFragment()
        (baseFragment.activity as MainActivity?)?.showDetail(fragment, false)
    }

}
