/*
 * Supplies the members screen inherited from BaseMembersFragment with members of one platform.
 * newInstance stores the platform id in the arguments bundle, and each getMembers call reads it
 * back and asks ToplinkServiceManager for a page starting at the given offset.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseMembersFragment

class PlatformMembersListFragment : BaseMembersFragment() {

    companion object {
        private val CLASS = PlatformMembersListFragment::class.java.name
        val ARG_PLATFORM_ID = "$CLASS.platformId"

        fun newInstance(platformId: String?): PlatformMembersListFragment {
            val fragment = PlatformMembersListFragment()
            val args = Bundle()
            args.putString(ARG_PLATFORM_ID, platformId)
            fragment.arguments = args
            return fragment
        }
    }

    @Throws(ConnectionException::class)
    override fun getMembers(listOffset: Int): Array<Toplink.Member>? {
        if (arguments != null) {
            val platformId = arguments!!.getString(ARG_PLATFORM_ID)
            if (platformId != null) {
                // Each request asks for 20 entries starting at listOffset.
                return ToplinkServiceManager.instance.getCommunityMembers(platformId, false, listOffset, 20)
            }
        }
        // Null means no request was made because the arguments or the id were missing.
        return null
    }
}
