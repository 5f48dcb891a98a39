/*
 * Lists communities the user follows without being a member, excluding projects, by supplying a
 * filter to BaseCommunitiesGroupsFragment. newInstance stores the grouping flag in the arguments
 * bundle, where the base class reads it under ARG_GROUP_COMMUNITIES.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseCommunitiesGroupsFragment

class FollowingCommunitiesFragment : BaseCommunitiesGroupsFragment() {

    override var communityValidator: BaseCommunitiesGroupsFragment.CommunityValidator = object : BaseCommunitiesGroupsFragment.CommunityValidator {
        override fun isValid(community: Toplink.Community): Boolean {
            return !community.isMember && community.following && !community.isProject
        }

    }
        internal set

    companion object {

        fun newInstance(groupCommunities: Boolean): FollowingCommunitiesFragment {
            val fragment = FollowingCommunitiesFragment()
            val args = Bundle()
            args.putBoolean(BaseCommunitiesGroupsFragment.ARG_GROUP_COMMUNITIES, groupCommunities)
            // Arguments set here survive fragment recreation by the system, unlike constructor
            // parameters.
            fragment.arguments = args
            return fragment
        }

    }

}
