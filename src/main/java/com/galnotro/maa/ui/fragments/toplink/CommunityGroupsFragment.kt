/*
 * Supplies BaseGroupsFragment with each requested page of groups, using the community id and
 * project flag stored in the fragment arguments. It returns null when the arguments or the id are
 * absent.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseGroupsFragment

class CommunityGroupsFragment : BaseGroupsFragment() {

    @Throws(ConnectionException::class)
    override fun getGroups(offset: Int, limit: Int): Array<Toplink.Community>? {
        val bundle = arguments
        if (bundle != null) {
            // A missing flag is treated as false, meaning not a project.
            val arg = bundle.getBoolean(ARG_IS_PROJECT, false)
            val communityId = bundle.getString(ARG_COMMUNITY_ID)
            if (communityId != null) {
                return ToplinkServiceManager.instance.getGroups(communityId, arg, offset, limit)
            }
        }
        return null
    }

    companion object {

        private val CLASS = CommunityGroupsFragment::class.java.name
        /**
         * Both keys are prefixed with this class's name, which keeps them distinct from other
         * bundle keys.
         */
        val ARG_COMMUNITY_ID = CLASS + ".communityId"
        val ARG_IS_PROJECT = CLASS + ".isProject"
    }
}
