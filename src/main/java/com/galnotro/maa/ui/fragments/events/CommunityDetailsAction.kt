/*
 * Invokable action that opens the details screen for the community given at construction. It shows
 * that screen as a detail in the host main activity, and does nothing when the fragment has no
 * activity.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment

internal class CommunityDetailsAction(private val firstCommunity: Toplink.Community,
                                      private val baseFragment: BaseMoreFragment) : (() -> Unit) {

    override fun invoke() {
        val fragment = CommunityDetailsFragment.newInstance(firstCommunity)
        (baseFragment.activity as MainActivity?)?.showDetail(fragment, false)
    }

}
