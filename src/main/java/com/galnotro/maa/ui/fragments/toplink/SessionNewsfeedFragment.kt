package com.galnotro.maa.ui.fragments.toplink

class SessionNewsfeedFragment : CommunityNewsfeedFragment() {

	private val feedType = 5

	override fun displayFeedCondition() : Boolean = true

	override fun composerAllowed() = true

	override fun getFeedType() = feedType

}
