/*
 * Lists the projects of one topic under a toolbar, building on BaseProjectsListFragment.
 * newInstance stores the topic in a field, and initViewModel passes that topic to
 * ProjectsViewModelFactory. The observer then either creates the adapter or refreshes the one
 * already attached.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.data.toplink.Toplink

class ProjectsForATopicListFragment : BaseProjectsListFragment() {

    /**
     * Held only in this field, not in arguments. While it is null, initViewModel creates no model
     * and loadDataAndObserveResults does nothing.
     */
    var topic: Toplink.Topic? = null

    override fun shouldDisplayToolbar() = true

    override fun getToolbarTitle() = null

    override fun initViewModel() {
        if (topic != null && mViewModel == null) {
            mViewModel = ViewModelProvider(this, ProjectsViewModelFactory(topic!!)).get(ProjectsViewModel::class.java)
        }
    }

    override fun loadDataAndObserveResults() {

        if (mViewModel != null) {
            // The first callback receives the project list; the second receives the next-page URL
            // and ignores it.
            mViewModel?.observeProjectsForATopic(this,
                { projects ->
                    if (mList?.adapter == null) {
                        mList?.adapter =
                            object : ProjectsBaseAdapter(projects) {
                                override fun onProjectClick(project: Toplink.Project) {
                                    this@ProjectsForATopicListFragment.onProjectClick(project)
                                }

                                override fun getItemType(): Int {
                                    return this@ProjectsForATopicListFragment.projectItemType
                                }
                            }
                    } else {
                        mList?.adapter?.let {
                            (it as ProjectsBaseAdapter).setData(projects)
                        }
                    }
                }, { projectsNextPageUrl ->

            })

            // Loads by the model's selectedTopic, not by this fragment's topic field.
            mViewModel?.loadProjectsForATopic(mViewModel?.selectedTopic)
        }
    }

    override val projectItemType get() = ProjectsBaseAdapter.TYPE_PROJECTS_FOR_A_TOPIC

    companion object {

        fun newInstance(topic: Toplink.Topic): ProjectsForATopicListFragment {
            val fragment = ProjectsForATopicListFragment()
            fragment.topic = topic
            return fragment
        }
    }
}
