/*
 * Responds to the choice made in a delegates dialog. A chosen delegate starts the session
 * fragment's "delegate" invitation action. A null choice cancels it and restores the action
 * button.
 */
package com.galnotro.maa.ui.fragments.events

import android.widget.TextView

import com.galnotro.maa.common.InvitationAction
import com.galnotro.maa.data.Delegator
import com.galnotro.maa.ui.fragments.dialogs.DelegatesDialogFragment

internal class InvitationActionDelegateListener(
        private val fragment: SessionDetailFragment,
        private val actionTextView: TextView,
        private val action: InvitationAction) : DelegatesDialogFragment.OnDelegateSelectedListener {
    override fun onDelegateSelected(delegate: Delegator?) {
        if (delegate != null)
            fragment.performInvitationAction("delegate", delegate)
        else {
            fragment.mLoadingCircularDrawable?.animate(false)
            actionTextView.background = null
            actionTextView.text = fragment.getString(action.stringResId)
        }
    }
}
