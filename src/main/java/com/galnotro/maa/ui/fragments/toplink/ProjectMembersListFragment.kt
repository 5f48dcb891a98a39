/*
 * Supplies pages of project members to a BaseMembersFragment, reading the project id from its
 * arguments. The first page fetches contact persons and members by project id and puts a title row
 * before each non-empty group; later pages fetch only members, by the next-page URL the service
 * reported on the previous call. Calls therefore depend on order: offset 0 must come first to set
 * nextPageUrl.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle

import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.ui.fragments.base.BaseMembersFragment

class ProjectMembersListFragment : BaseMembersFragment() {

    companion object {
        private val CLASS = ProjectMembersListFragment::class.java.name
        val ARG_PROJECT_ID = "$CLASS.projectId"

        fun newInstance(projectId: String, projectName: String?): ProjectMembersListFragment {
            val fragment = ProjectMembersListFragment()
            val bundle = Bundle()
            bundle.putString(ARG_PROJECT_ID, projectId)
            bundle.putString(ARG_TITLE, projectName)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Overwritten by the callback of each getProjectMembers call and null before the first page.
     */
    var nextPageUrl: String? = null

    @Throws(ConnectionException::class)
    override fun getMembers(listOffset: Int): Array<Member>? {
        arguments?.getString(ARG_PROJECT_ID)?.let { projectID ->
            val members = ArrayList<Member>()
            if (listOffset == 0) {
                //1. Load contact persons:
                EventsServiceManager.instance.getProjectContactPersons(projectID)?.let { persons ->
                    var personsArray: Array<Member>? = persons
                    // An empty result counts as none, so no managers title row is added.
                    if (personsArray?.size == 0) personsArray = null
                    personsArray?.let {
                        // The title row is a Member with only full_name set.
                        members.add(Member().apply { full_name = getString(R.string.managers_title) })
                        members.addAll(it)
                    }
                }
            }
            //2. Load project members list:
            val loadedMembers = when (listOffset == 0) {
                true -> EventsServiceManager.instance.getProjectMembers(projectId = projectID, nextPageUrl = null) { nextPageUrl = it }
                else -> EventsServiceManager.instance.getProjectMembers(projectId = null, nextPageUrl = nextPageUrl) { nextPageUrl = it }
            }
            val availableMembers: Array<Member>? = loadedMembers?.let { if (it.isEmpty()) null else it }
            availableMembers?.let {
                // The members title appears only on the first page, so later pages append bare
                // rows.
                if (listOffset == 0) members.add(Member().apply { full_name = getString(R.string.members_title) })
                members.addAll(it)
            }

            return members.toTypedArray()
        }
        return null
    }

}
