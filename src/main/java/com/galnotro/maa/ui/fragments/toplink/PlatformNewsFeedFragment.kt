/*
 * Shows one platform's community news feed by reusing BaseNewsfeedFragment, which needs only the
 * feed type, the platform id as reference object and the click handling. newInstance writes the
 * platform id, the platform name, the show-feed flag and the fixed type "community" into the
 * arguments, and the overrides read them back from there.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

private val CLASS = PlatformNewsFeedFragment::class.java.name

/**
 * Top-level and private, so the companion's newInstance and the instance overrides share one key.
 */
private val ARG_PLATFORM_ID = "$CLASS.platformId"

class PlatformNewsFeedFragment : BaseNewsfeedFragment() {

    override fun getFeedType() = NewsfeedViewModel.TYPE_COMMUNITY

    override fun getFeedRefObjectId(): String? {
        return arguments?.getString(ARG_PLATFORM_ID)
    }

    override fun displayFeedCondition(): Boolean {
        // Comparing to true turns missing arguments into false.
        return arguments?.getBoolean(NewsfeedAdapter.ARG_SHOW_FEED) == true
    }

    override fun onDiscussionItemClick(discussion: Toplink.Discussion) {
        val detailFragment = DiscussionDetailFragment.newInstance(discussion, getFeedRefObjectId(), false)
        (activity as MainActivity?)?.showDetail(detailFragment, false)
    }

    /**
     * Long clicks do nothing here.
     */
    override fun onDiscussionItemLongClick(discussion: Toplink.Discussion) {}

    /**
     * Same as a normal item click except that true is passed as the third argument.
     */
    override fun onDiscussionReplyClick(discussion: Toplink.Discussion) {
        val detailFragment = DiscussionDetailFragment.newInstance(discussion, getFeedRefObjectId(), true)
        (activity as MainActivity?)?.showDetail(detailFragment, false)
    }

    companion object {
        fun newInstance(platformId: String?, platformName: String?, shouldShowFeed: Boolean): PlatformNewsFeedFragment {
            val fragment = PlatformNewsFeedFragment()

            val args = Bundle()
            args.putString(ARG_PLATFORM_ID, platformId)
            args.putBoolean(NewsfeedAdapter.ARG_SHOW_FEED, shouldShowFeed)
            args.putString(ARG_POST_OBJECT_ID, platformId)
            args.putString(ARG_POST_OBJECT_NAME, platformName)
            args.putString(ARG_POST_OBJECT_TYPE, "community")
            fragment.arguments = args

            return fragment
        }
    }

}
