/*
 * Shows a list of projects passed in up front, in the forum discover item style, under a toolbar
 * whose title depends on a flag.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink

class ForumProjectsListFragment : PlainProjectsListFragment() {

    /**
     * Only true gives "Forum projects"; both false and null give "Platform projects".
     */
    private var isForumProjects: Boolean? = true

    override fun shouldDisplayToolbar(): Boolean {
        return true
    }

    override fun getToolbarTitle(): String? {
        return if (isForumProjects == true) "Forum projects" else "Platform projects"
    }

    override val projectItemType: Int get() {
        return ProjectsBaseAdapter.TYPE_FORUM_PROJECTS_DISCOVER_STYLE
    }

    companion object {

        /**
         * The projects and the flag are stored as fields, not in the arguments Bundle.
         */
        fun newInstance(projects: ArrayList<Toplink.Project>, isForumProjects: Boolean?): ForumProjectsListFragment {
            val fragment = ForumProjectsListFragment()
            fragment.projectsForInit = projects
            fragment.isForumProjects = isForumProjects
            return fragment
        }
    }
}
