/*
 * Shows the newsfeed of one event, using the event id from the fragment arguments as the feed's
 * reference object, and only displays it when the show-feed argument is true. Once the view exists
 * it asks EventDetailsViewModel to load that event's managers. Later, highlight and
 * remove-highlight actions on a discussion are offered only if the current user is among those
 * managers. Tapping or replying to a discussion opens DiscussionDetailFragment through the host
 * MainActivity.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

open class EventNewsfeedFragment : TrackerBaseNewsfeedFragment() {
	companion object {
		private val CLASS = EventNewsfeedFragment::class.java.name
		val ARG_EVENT_ID = "$CLASS.eventId"
		val ARG_COMPOSER_ALLOWED = "$CLASS.allowComposer"
	}

	override fun displayFeedCondition(): Boolean {
		return arguments?.getBoolean(NewsfeedAdapter.ARG_SHOW_FEED) == true
	}

	override fun getFeedRefObjectId(): String? {
		return arguments?.getString(ARG_EVENT_ID)
	}

	private var mEventDetailsViewModel: EventDetailsViewModel? = null

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		mEventDetailsViewModel = ViewModelProvider(this).get(EventDetailsViewModel::class.java)
		getFeedRefObjectId()?.let {
			mEventDetailsViewModel?.loadManagers(it)
			// Both observers are empty; the loaded managers are read on demand through
			// getManagers() in isCurrentUserManager.
			mEventDetailsViewModel?.observeManagers(this@EventNewsfeedFragment, Observer {
			}, Observer {
			})
		}
	}

	override fun onDiscussionItemLongClick(discussion: Toplink.Discussion) {
		// it does nothing
	}

	/**
	 * Answers false while the managers list is not yet available; otherwise it matches the current
	 * user's id against each manager id.
	 */
	private fun isCurrentUserManager(): Boolean {
		mEventDetailsViewModel?.getManagers()?.let {
			for (managerUser in it) {
				if (TextUtils.equals(managerUser.id, User.getCurrent()?.id)) {
					return true
				}
			}
		} ?: run {
			return false
		}

		return false
	}

	/**
	 * Highlight is offered only to managers and only for a point that is not highlighted yet; the
	 * remove action below is the mirror case.
	 */
	override fun hasHighlightActionForDiscussion(discussion: Toplink.Discussion): Boolean {
		return isCurrentUserManager() && !isPointHighlighted(discussion.id)
	}

	override fun hasRemoveHighlightActionForDiscussion(discussion: Toplink.Discussion): Boolean {
		return isCurrentUserManager() && isPointHighlighted(discussion.id)
	}

	override fun onDiscussionItemClick(discussion: Toplink.Discussion) {
		val fragment = DiscussionDetailFragment.newInstance(discussion, getFeedRefObjectId(), false)
		(activity as MainActivity?)?.showDetail(fragment, false)
	}

	override fun onDiscussionReplyClick(discussion: Toplink.Discussion) {
		// Same as onDiscussionItemClick except that it passes true instead of false and also
		// forwards origin.
		val fragment = DiscussionDetailFragment.newInstance(discussion, getFeedRefObjectId(), true, origin)
		(activity as MainActivity?)?.showDetail(fragment, false)
	}


	override fun getFeedType(): Int {
		return NewsfeedViewModel.TYPE_EVENT
	}

	override fun needsPreconditionsToLoad(): Boolean {
		return true
	}
}
