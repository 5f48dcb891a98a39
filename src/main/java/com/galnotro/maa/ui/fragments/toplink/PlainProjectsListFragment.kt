/*
 * A projects list that receives its projects through newInstance and hands them to a
 * ProjectsViewModel by way of ProjectsViewModelFactory. On loading, it builds a
 * ProjectsBaseAdapter from the view model's selectedProjectsList a single time, and only when that
 * list is not empty. The adapter shows forum-project items and passes clicks back to this
 * fragment's onProjectClick. The fragment shows no toolbar and no title.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.data.toplink.Toplink

open class PlainProjectsListFragment : BaseProjectsListFragment() {

    /**
     * Kept in a plain field rather than in the fragment arguments. It is read only when the view
     * model is first created.
     */
    var projectsForInit: ArrayList<Toplink.Project> = ArrayList()

    override fun loadDataAndObserveResults() {
        if(mViewModel != null) {
            val projectsList = mViewModel?.selectedProjectsList
            // The adapter is built once. When the list is null or empty, no adapter is set, so a
            // later call can still build one.
            if(mList?.adapter == null) {
                if (projectsList != null && projectsList.size > 0) {
                    val adapter = object : ProjectsBaseAdapter(projectsList) {
                        override fun getItemType(): Int {
                            return projectItemType
                        }

                        override fun onProjectClick(project: Toplink.Project) {
                            this@PlainProjectsListFragment.onProjectClick(project)
                        }
                    }
                    mList?.adapter = adapter
                }
            }
        }
    }

    override fun initViewModel() {
        if(mViewModel == null) {
            // The provider is scoped to this fragment. If a ProjectsViewModel already exists for
            // it, that instance is returned and the factory's projectsForInit is ignored.
            mViewModel = ViewModelProvider(
                this,
                ProjectsViewModelFactory(projectsForInit)
            )
            .get(ProjectsViewModel::class.java)
        }
    }

    override val projectItemType: Int  get() {
        return ProjectsBaseAdapter.TYPE_FORUM_PROJECTS
    }

    override fun getToolbarTitle(): String? {
        return null
    }

    override fun shouldDisplayToolbar(): Boolean {
        return false
    }

    companion object {

        /**
         * Stores the list on the new fragment so that initViewModel can seed the view model with
         * it.
         */
        fun newInstance(projectsForInit: ArrayList<Toplink.Project>): PlainProjectsListFragment {
            val fragment = PlainProjectsListFragment()
            fragment.projectsForInit = projectsForInit
            return fragment
        }
    }

}
