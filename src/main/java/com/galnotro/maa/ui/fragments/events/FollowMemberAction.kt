/*
 * Follows or unfollows a member through the events service and posts the outcome to the followed
 * flag.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager

class FollowMemberAction(
    private val follow: Boolean,
    private val memberId: String,
    private val viewModel: MemberDetailFragment.MemberViewModel
) : () -> Unit {
    override fun invoke() {
        try {
            if (follow) {
                EventsServiceManager.instance.followParticipant(memberId)
            } else {
                EventsServiceManager.instance.unfollowParticipant(memberId)
            }
            viewModel.ldFollowed.postValue(follow)
        } catch (e: ConnectionException) {
            Utils.printStackTrace(e)
            // On a connection failure the opposite of the request is posted, so the flag falls
            // back to the state before the tap.
            viewModel.ldFollowed.postValue(!follow)
        }
    }
}
