/*
 * Shows a community's newsfeed, with the feed type, community id and show-feed and composer flags
 * read from the arguments. Discussion clicks open DiscussionDetailFragment through MainActivity. A
 * CommunityDetailsViewModel supplies the community and its managers, which decide whether
 * highlight actions are offered. That view model is refreshed into the composer whenever the
 * community is observed. When nested, the parent's view model instance is reused; when standalone,
 * the fragment owns its view model and loads the community details itself.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink

open class CommunityNewsfeedFragment : TrackerBaseNewsfeedFragment() {

    private var mCommunityDetailsViewModel: CommunityDetailsViewModel? = null

    override fun displayFeedCondition(): Boolean {
        val args = arguments
        // Returns false when the arguments or the flag are missing.
        return if (args?.getBoolean(BaseNewsfeedFragment.NewsfeedAdapter.ARG_SHOW_FEED) == true) {
            true
        } else false
    }

    override fun composerAllowed(): Boolean {
        val args = arguments
        return if (args?.getBoolean(ARG_COMPOSER_ALLOWED_FEED) == true) {
            true
        } else false
    }

    override fun getFeedType(): Int {
        // Arguments must be set or this throws; a missing ARG_TYPE reads as 0.
        return arguments!!.getInt(ARG_TYPE)
    }

    override fun getFeedRefObjectId(): String? {
        return arguments?.getString(ARG_COMMUNITY_ID)
    }

    override fun onDiscussionReplyClick(discussion: Toplink.Discussion) {
        // A reply click passes true as the third argument, while a plain item click passes false.
        val frg = com.galnotro.maa.ui.fragments.toplink.DiscussionDetailFragment.newInstance(
            discussion,
            feedRefObjectId,
            true
        )
        (activity as com.galnotro.maa.ui.MainActivity?)?.showDetail(frg, false)
    }

    override fun onDiscussionItemClick(discussion: Toplink.Discussion) {
        val frg = com.galnotro.maa.ui.fragments.toplink.DiscussionDetailFragment.newInstance(
            discussion,
            feedRefObjectId,
            false
        )
        (activity as com.galnotro.maa.ui.MainActivity?)?.showDetail(frg, false)
    }

    protected override fun onDiscussionItemLongClick(discussion: Toplink.Discussion) {
    }

    /**
     * The user counts as a manager if any entry in the managers list has the current user's id, or
     * else if the community's is_manager flag is set. For example, with managers a and b and
     * current user b, this returns true without checking the flag.
     */
    private fun isCurrentUserManager(): Boolean {
        if (mCommunityDetailsViewModel?.managers != null) {
            for (community in mCommunityDetailsViewModel!!.managers!!) {
                if (community?.id == User.current?.id) {
                    return true
                }
            }
        }
        return (mCommunityDetailsViewModel?.community != null
                && mCommunityDetailsViewModel!!.community!!.is_manager)
    }

    /**
     * For a manager, exactly one of highlight or remove-highlight is offered, depending on whether
     * the discussion is already highlighted; non-managers get neither.
     */
    override fun hasHighlightActionForDiscussion(discussion: Toplink.Discussion): Boolean =
        isCurrentUserManager() && !isPointHighlighted(discussion.id)

    override fun hasRemoveHighlightActionForDiscussion(discussion: Toplink.Discussion): Boolean =
        isCurrentUserManager() && isPointHighlighted(discussion.id)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (parentFragment != null) {
            val parentFragment = parentFragment
            if (parentFragment != null) {
                mCommunityDetailsViewModel =
                    ViewModelProvider(parentFragment)[CommunityDetailsViewModel::class.java]
            }
            // The composer is refreshed from both callbacks, so it is updated whichever one fires.
            mCommunityDetailsViewModel?.observeCommunity(
                this,
                { community ->
                    updateComposer()
                },
                { updateComposer() })

            // Only the managers are requested here; the community itself comes from whatever the
            // parent loads into the shared model.
            feedRefObjectId?.let { mCommunityDetailsViewModel?.loadManagers(it) }
        } else {
            mCommunityDetailsViewModel =
                ViewModelProvider(this)[CommunityDetailsViewModel::class.java]

            // Without a community id, no details are loaded or observed.
            feedRefObjectId?.let {
                mCommunityDetailsViewModel?.loadCommunityDetails(it)

                mCommunityDetailsViewModel?.observeCommunity(
                    this,
                    { community -> updateComposer() },
                    { updateComposer() })
            }

            feedRefObjectId?.let { mCommunityDetailsViewModel?.loadManagers(it) }
        }
    }

    companion object {
        private val CLASS = CommunityNewsfeedFragment::class.java.getName()
        val ARG_COMMUNITY_ID = "$CLASS.communityId"
        val ARG_TYPE = "$CLASS.type"
        val ARG_COMPOSER_ALLOWED_FEED = "$CLASS.composerAllowed"
    }
}
