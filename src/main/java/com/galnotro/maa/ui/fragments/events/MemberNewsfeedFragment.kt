/*
 * Shows feed type 6 with the member id from the arguments as its reference object, and the base
 * newsfeed fragment drives loading and item callbacks. A tap on a discussion or on its reply
 * action opens DiscussionDetailFragment in the detail area; the two paths differ only in the third
 * argument. Long presses do nothing and the composer is disabled.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.DiscussionDetailFragment
import com.galnotro.maa.ui.fragments.toplink.TrackerBaseNewsfeedFragment

class MemberNewsfeedFragment : TrackerBaseNewsfeedFragment() {

    override fun getFeedType() = 6

    /**
     * Returns null when the fragment was created without arguments or with a null member id.
     */
    override fun getFeedRefObjectId(): String? = arguments?.getString(ARG_MEMBER_ID)

    override fun onDiscussionItemClick(discussion: Toplink.Discussion) {
        (activity as MainActivity?)?.showDetail(
            DiscussionDetailFragment.newInstance(
                discussion,
                null,
                false
            ),
            false
        )
    }

    override fun onDiscussionItemLongClick(discussion: Toplink.Discussion) {
    }

    /**
     * Identical to a normal tap except that the third newInstance argument is true.
     */
    override fun onDiscussionReplyClick(discussion: Toplink.Discussion) {
        (activity as MainActivity?)?.showDetail(
            DiscussionDetailFragment.newInstance(
                discussion,
                null,
                true
            ),
            false
        )
    }

    override fun composerAllowed(): Boolean = false

    companion object {
        private val CLASS = MemberNewsfeedFragment::class.java.name
        val ARG_MEMBER_ID = "$CLASS.memberId"

        fun newInstance(memberId: String?) = MemberNewsfeedFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_MEMBER_ID, memberId)
            }
        }
    }
}
