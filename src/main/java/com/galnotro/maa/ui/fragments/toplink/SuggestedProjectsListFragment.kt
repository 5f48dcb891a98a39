/*
 * Shows the projects suggested for a project in a list, using a view model that the base list
 * fragment keeps. newInstance stores an initial project list and a project in fields, and
 * initViewModel hands both to ProjectsViewModelFactory when creating the view model.
 * loadDataAndObserveResults first shows the view model's selectedProjectsList if it is non-empty.
 * It then observes the suggested projects and finally asks for suggestions for selectedProject's
 * id. When the first result arrives it builds an adapter, and later results replace that adapter's
 * data.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.data.toplink.Toplink.Project

class SuggestedProjectsListFragment : BaseProjectsListFragment() {

    /**
     * Set only by newInstance and read only by initViewModel; the factory gets them only when both
     * are non-null, otherwise a no-argument factory is used.
     */
    internal var projectsForInit: ArrayList<Project>? = null
    internal var projectForInit: Project? = null

    /**
     * Passed as the item type to both adapters this fragment builds.
     */
    override val projectItemType: Int
        get() = ProjectsBaseAdapter.TYPE_FORUM_PROJECTS

    override fun initViewModel() {
        if (mViewModel == null) {
            // After re-creation the init fields are gone; the stored view model is returned as is.
            val factory: ViewModelProvider.Factory =
                if (projectsForInit != null && projectForInit != null)
                    ProjectsViewModelFactory(projectsForInit!!, projectForInit!!)
                else ViewModelProvider.NewInstanceFactory()
            mViewModel =
                ViewModelProvider(this, factory).get(ProjectsViewModel::class.java)
        }
    }

    override fun loadDataAndObserveResults() {
        if (mViewModel != null) {
            val projectsList = mViewModel?.selectedProjectsList
            // Show the already selected projects until the suggestions arrive
            if (mList!!.adapter == null && projectsList != null && projectsList.size > 0) {
                mList!!.adapter = object : ProjectsBaseAdapter(projectsList) {
                    override fun getItemType(): Int
                        = projectItemType

                    override fun onProjectClick(project: Project) {
                        this@SuggestedProjectsListFragment.onProjectClick(
                            project
                        )
                    }
                }
            }
            // The observer is registered before loadSuggestedProjects is requested below; the
            // second, empty lambda does nothing.
            mViewModel!!.observeSuggestedProjects(viewLifecycleOwner, { it ->
                if (mList?.adapter == null) {
                    var projects = arrayListOf<Project>()
                    // A null result throws here and in the setData branch.
                    projects.addAll(it!!)
                    mList!!.adapter = object : ProjectsBaseAdapter(projects) {
                        override fun getItemType(): Int
                            = projectItemType

                        override fun onProjectClick(project: Project) {
                            this@SuggestedProjectsListFragment.onProjectClick(
                                project
                            )
                        }
                    }
                } else {
                    (mList!!.adapter as ProjectsBaseAdapter).setData(it!!.toCollection(ArrayList()))
                }
            }, {
            })
            // Without a selected project no load is requested, so only the initial list, if any,
            // stays on screen.
            if (mViewModel?.selectedProject != null) {
                mViewModel!!.loadSuggestedProjects(mViewModel?.selectedProject?.id!!)
            }
        }
    }

    override fun getToolbarTitle(): String? {
        return null
    }

    override fun shouldDisplayToolbar(): Boolean {
        return true
    }

    companion object {

        fun newInstance(projectsForInit: ArrayList<Project>, project: Project): SuggestedProjectsListFragment {
            val fragment = SuggestedProjectsListFragment()
            fragment.projectsForInit = projectsForInit
            fragment.projectForInit = project
            return fragment
        }
    }
}
