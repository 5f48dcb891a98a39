/*
 * Configures the recipient search screen for inviting members to a channel. It returns fragment
 * type 0 and passes the channel URL, current member count and extra member IDs as arguments.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle

class InviteMembersRecipientsSearchFragment : RecipientSearchFragment() {

    override fun getFragmentType(): Int {
        return 0
    }

    companion object {

        /**
         * The argument keys are string literals, so whatever reads them must use exactly the same
         * strings.
         */
        fun newInstance(channelUrl: String, memberCount: Int, extraMembersIDs: ArrayList<String>): InviteMembersRecipientsSearchFragment {
            val fragment = InviteMembersRecipientsSearchFragment()
            val arguments = Bundle()
            arguments.putString("EXTRA_CHANNEL_URL", channelUrl)
            arguments.putInt("EXTRA_MEMBER_COUNT", memberCount)
            arguments.putStringArrayList("EXTRA_MEMBERS_IDS", extraMembersIDs)
            fragment.arguments = arguments
            return fragment
        }
    }
}
