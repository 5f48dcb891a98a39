/*
 * Supplies the base members list with one page of a community's members from
 * ToplinkServiceManager. The community id and the managers-only flag are read from the arguments
 * that newInstance stores. The request can throw ConnectionException, which is passed on to the
 * caller.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle

import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseMembersFragment

class CommunityMembersFragment : BaseMembersFragment() {

    @Throws(ConnectionException::class)
    override fun getMembers(listOffset: Int): Array<Toplink.Member>? {
        // This is null only when there are no arguments; a missing key reads as false.
        val onlyManagers = arguments?.getBoolean(ARG_MANAGERS_ONLY)
        var members: Array<Toplink.Member>? = null
        val communityId = arguments?.getString(ARG_COMMUNITY_ID)
        if (communityId != null && onlyManagers != null) {
            // The page size is 1000 when only managers are listed and 20 otherwise.
            members = ToplinkServiceManager.instance.getCommunityMembers(
                communityId, onlyManagers, mListOffset,
                if ((onlyManagers)) 1000 else 20
            )
        }
        // Stays null when there is no community id, so nothing is fetched.
        return members
    }

    companion object {
        /**
         * The class name prefixes each argument key so the keys stay apart from other fragments'
         * keys in a shared Bundle.
         */
        private val CLASS: String? = CommunityMembersFragment::class.java.name
        val ARG_COMMUNITY_ID = "$CLASS.communityId"
        val ARG_MANAGERS_ONLY = "$CLASS.managersOnly"

        fun newInstance(
            communityId: String?,
            communityName: String?,
            managersOnly: Boolean
        ): CommunityMembersFragment {
            val frg = CommunityMembersFragment()
            val args = Bundle()
            args.putString(ARG_COMMUNITY_ID, communityId)
            // The community name is stored under the base class's ARG_TITLE key, not under a key
            // of this class.
            args.putString(ARG_TITLE, communityName)
            args.putBoolean(ARG_MANAGERS_ONLY, managersOnly)
            frg.arguments = args
            return frg
        }
    }
}
