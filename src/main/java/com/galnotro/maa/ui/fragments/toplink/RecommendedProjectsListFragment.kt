/*
 * A project list that reuses PlainProjectsListFragment to show the given projects in the
 * discover-style item layout, under a visible toolbar titled with the recommended initiatives
 * string.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.R
import com.galnotro.maa.data.toplink.Toplink

class RecommendedProjectsListFragment : PlainProjectsListFragment() {

    override val projectItemType = ProjectsBaseAdapter.TYPE_FORUM_PROJECTS_DISCOVER_STYLE

    companion object {
        fun newInstance(projects: ArrayList<Toplink.Project>): RecommendedProjectsListFragment {
            // The projects are handed over through a property set on the new instance, not through
            // fragment arguments.
            return RecommendedProjectsListFragment().apply { projectsForInit = projects }
        }
    }

    override fun getToolbarTitle() = getString(R.string.recommended_initiatives)

    override fun shouldDisplayToolbar() = true
}
