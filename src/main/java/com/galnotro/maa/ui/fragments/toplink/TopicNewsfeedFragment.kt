/*
 * Shows the newsfeed for one topic, whose id comes from the fragment arguments, and offers
 * highlight actions on discussions only to the topic's managers. onViewCreated creates a
 * TopicViewModel and starts loading the managers. isCurrentUserManager later reads the loaded list
 * directly, so until loading finishes every highlight check returns false. Taps on a discussion or
 * on its reply button open DiscussionDetailFragment through MainActivity.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class TopicNewsfeedFragment:TrackerBaseNewsfeedFragment() {
    private var mTopicDetailsViewModel: TopicViewModel? = null

    override fun getFeedType(): Int = NewsfeedViewModel.TYPE_TOPIC

    override fun getFeedRefObjectId(): String? = arguments?.getString(ARG_TOPIC_ID)

    //"Remove highlight" for managers
    override fun hasRemoveHighlightActionForDiscussion(discussion: Toplink.Discussion): Boolean =//Only managers can remove highlights
        isCurrentUserManager && isPointHighlighted(discussion.id)

    /**
     * Offered only when the discussion is not highlighted, so for a manager exactly one of the
     * highlight and remove-highlight actions applies.
     */
    override fun hasHighlightActionForDiscussion(discussion: Toplink.Discussion): Boolean =//Only managers can highlight
            isCurrentUserManager && !isPointHighlighted(discussion.id)

    /**
     * Scans the loaded managers and compares each id with the current user's id; null managers,
     * before loading ends or after it fails, give false.
     */
    private val isCurrentUserManager: Boolean
        get() {
            var result = false

            val managers = mTopicDetailsViewModel?.managers
            if (managers != null) {
                for (member in managers) {
                    if (member.id == User.getCurrent()?.id) {
                        result = true
                        break
                    }
                }
            }

            return result
        }

    override fun onDiscussionItemClick(discussion: Toplink.Discussion) {
        val detailFragment = DiscussionDetailFragment.newInstance(discussion, feedRefObjectId, false)
        (activity as MainActivity?)?.showDetail(detailFragment, false)
    }

    override fun onDiscussionItemLongClick(discussion: Toplink.Discussion) {
    }

    /**
     * Same as onDiscussionItemClick except that the third argument to newInstance is true.
     */
    override fun onDiscussionReplyClick(discussion: Toplink.Discussion) {
        val detailFragment = DiscussionDetailFragment.newInstance(discussion, feedRefObjectId, true)
        (activity as MainActivity?)?.showDetail(detailFragment, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mTopicDetailsViewModel = ViewModelProvider(this).get(TopicViewModel::class.java)

        // Copied into a local so the null check smart-casts it for loadManagers.
        val feedRefObjectId = feedRefObjectId
        if (feedRefObjectId != null) {
            mTopicDetailsViewModel?.loadManagers(feedRefObjectId)
            // Both observers do nothing; isCurrentUserManager reads the managers value on demand
            // instead.
            mTopicDetailsViewModel?.observeManagers(this,
                    Observer { },
                    Observer { })
        }
    }

    companion object {

        private val CLASS = TopicNewsfeedFragment::class.java.name

        val ARG_TOPIC_ID = CLASS + ".topicId"
        val ARG_COMPOSER_ALLOWED = CLASS + ".allowComposer"
    }
}
