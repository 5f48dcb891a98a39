/*
 * Function object that opens the participant's member detail screen when invoked, but only if the
 * given context is a MainActivity; otherwise it does nothing.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.content.Context
import com.galnotro.maa.sendbird.utils.SBParticipant
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

internal class MemberDetailOpener(private val context: Context, private val participant: SBParticipant)
    : ()-> Unit {
    override fun invoke() {
        if (context is MainActivity) {
            val fragment = MemberDetailFragment.newInstance(participant.id)
            context.showDetail(fragment, false)
        }
    }
}
