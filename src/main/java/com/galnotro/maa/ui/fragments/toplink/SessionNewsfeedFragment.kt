/*
 * Community newsfeed for sessions: the feed is always shown, the composer is allowed, and it uses
 * the session feed type.
 */
package com.galnotro.maa.ui.fragments.toplink

class SessionNewsfeedFragment : CommunityNewsfeedFragment() {

	private val feedType = NewsfeedViewModel.TYPE_SESSION

	override fun displayFeedCondition() : Boolean = true

	override fun composerAllowed() = true

	override fun getFeedType() = feedType

}
