/*
 * Renders a three-state follow button from a nullable flag: true shows the unfollow view, false
 * the follow view, and null a progress view. Each state also resets the button's click listener. A
 * tap therefore always requests the opposite of what is shown and logs a Follow event.
 */
package com.galnotro.maa.ui.fragments.events

import android.view.View
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker

class FollowButtonState(
    private val thisRun: View,
    private val fragment: MemberDetailFragment,
    private val viewModel: MemberDetailFragment.MemberViewModel
) : (Boolean?) -> Unit {
    override fun invoke(followed: Boolean?) {
        // The button itself is shown in every state, and only the three looked-up views toggle.
        thisRun.visibility = View.VISIBLE
        val follow: View? = fragment.view?.findViewById(R.id.follow)
        val progress: View? = fragment.view?.findViewById(R.id.progress)
        val unfollow: View? = fragment.view?.findViewById(R.id.unfollow)
        // When followed, a tap asks the view model to unfollow, and the tracked created flag is
        // false to match.
        if (followed == true) {
            follow?.visibility = View.GONE
            progress?.visibility = View.GONE
            unfollow?.visibility = View.VISIBLE
            thisRun.setOnClickListener {
                viewModel.followMember(fragment.detailId, false)
                Tracker.track(
                    thisRun.context, "Follow", *arrayOf(
                        "entityId",
                        fragment.detailId,
                        "entityType",
                        "User",
                        "created",
                        false,
                        "origin",
                        fragment.getOrigin()
                    )
                )
            }
        } else if (followed == false) {
            follow?.visibility = View.VISIBLE
            progress?.visibility = View.GONE
            unfollow?.visibility = View.GONE
            // When not followed, a tap requests a follow, tracked with created set to true.
            thisRun.setOnClickListener {
                viewModel.followMember(fragment.detailId, true)
                Tracker.track(
                    thisRun.context, "Follow", *arrayOf(
                        "entityId",
                        fragment.detailId,
                        "entityType",
                        "User",
                        "created",
                        true,
                        "origin",
                        fragment.getOrigin()
                    )
                )
            }
        } else {
            follow?.visibility = View.GONE
            progress?.visibility = View.VISIBLE
            unfollow?.visibility = View.GONE
            // Null means unknown or pending, and clearing the listener stops taps until a definite
            // state arrives.
            thisRun.setOnClickListener(null)
        }
    }
}
