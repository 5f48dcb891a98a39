/*
 * Wraps an invitation action code and maps it to an English label, an Android string resource and
 * a button background drawable. The companion constants list the known codes. Each mapping is a
 * `when` over `action`, so a code outside that list falls to a fallback: the inherited toString,
 * R.string.error, or the shared background. Because `action` is a var, every mapping uses whatever
 * code it holds when read.
 */
package com.galnotro.maa.common

import com.galnotro.maa.R

class InvitationAction(var action: String) {

    /**
     * Labels here are fixed English text, so code that shows them to the user should use
     * stringResId instead.
     */
    override fun toString(): String {
        return when (action) {
            ACTION_ACCEPT -> "Accept"
            ACTION_DECLINE -> "Decline"
            ACTION_ADD_MY_SPOUSE -> "Add my spouse"
            ACTION_ACCEPT_WITH_SPOUSE -> "Accept with spouse"
            ACTION_CANCEL_MY_SPOUSE_PARTICIPATION -> "Cancel my spouse participation"
            ACTION_CANCEL_MY_PARTICIPATION -> "Cancel my participation"
            ACTION_REACCEPT -> "Reaccept"
            ACTION_REACCEPT_WITH_SPOUSE -> "Reaccept with spouse"
            ACTION_DELEGATE -> "Delegate"
            else -> super.toString()
        }
    }

    /**
     * For example, "accept" gives R.string.session_action_accept. "Accept" or any unlisted code
     * gives R.string.error, because matching is exact and case-sensitive.
     */
    val stringResId: Int get() {
        return when (action) {
            ACTION_ACCEPT -> R.string.session_action_accept
            ACTION_DECLINE -> R.string.session_action_decline
            ACTION_ADD_MY_SPOUSE -> R.string.session_action_add_my_spouse
            ACTION_ACCEPT_WITH_SPOUSE -> R.string.session_action_accept_with_spouse
            ACTION_CANCEL_MY_SPOUSE_PARTICIPATION -> R.string.session_action_cancel_my_spouse_participation
            ACTION_CANCEL_MY_PARTICIPATION -> R.string.session_action_cancel_my_participation
            ACTION_REACCEPT -> R.string.session_action_reaccept
            ACTION_REACCEPT_WITH_SPOUSE -> R.string.session_action_reaccept_with_spouse
            ACTION_DELEGATE -> R.string.session_action_delegate
            else -> R.string.error
        }
    }

    /**
     * The `when` has only an else branch, so every code, known or not, gets the same selector
     * drawable.
     */
    val backgroundDrawableResId: Int get() {
        // Every action currently shares the same background
        return when (action) {
            else -> R.drawable.rounded_button_background_blue_gray_selector
        }
    }

    /**
     * These values are compared by exact string equality in all three mappings. Adding an action
     * means adding a branch to toString and stringResId as well.
     */
    companion object {
        const val ACTION_ACCEPT = "accept"
        const val ACTION_DECLINE = "decline"
        const val ACTION_ADD_MY_SPOUSE = "add_my_spouse"
        const val ACTION_ACCEPT_WITH_SPOUSE = "accept_with_spouse"
        const val ACTION_CANCEL_MY_SPOUSE_PARTICIPATION = "cancel_my_spouse_participation"
        const val ACTION_CANCEL_MY_PARTICIPATION = "cancel_my_participation"
        const val ACTION_REACCEPT = "reaccept"
        const val ACTION_REACCEPT_WITH_SPOUSE = "reaccept_with_spouse"
        const val ACTION_DELEGATE = "delegate"
    }
}
