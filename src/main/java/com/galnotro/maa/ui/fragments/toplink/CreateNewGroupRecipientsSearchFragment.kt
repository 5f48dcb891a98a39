/*
 * Provides a recipient-search screen that reports fragment type 1 to its base class. Each
 * newInstance call records a "Create conversation" browse-page tracking event.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.common.Tracker

class CreateNewGroupRecipientsSearchFragment : RecipientSearchFragment() {

    override fun getFragmentType(): Int {
        return 1
    }

    companion object {
        const val EXTRA_NEW_CHANNEL_URL = "EXTRA_NEW_CHANNEL_URL"

        fun newInstance(isToplink: Boolean): CreateNewGroupRecipientsSearchFragment {
            Tracker.track(isToplink, "Browse page", *arrayOf("page", "Create conversation"))
            return CreateNewGroupRecipientsSearchFragment()
        }
    }
}
