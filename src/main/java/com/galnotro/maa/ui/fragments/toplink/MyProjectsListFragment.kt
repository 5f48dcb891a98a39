/*
 * Lists the user's own projects by reusing BaseProjectsListFragment with no toolbar and project
 * item type 3. It registers success and error observers on the shared view model, then calls
 * loadMyProjects. On success it copies the list, adds a placeholder when the list is empty, and
 * creates the adapter the first time or calls setData afterwards. On error it always installs a
 * fresh adapter holding only the placeholder. Both adapters forward clicks to this fragment's
 * onProjectClick and report projectItemType.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.Observer

import com.galnotro.maa.data.toplink.Toplink

import java.util.ArrayList

class MyProjectsListFragment : BaseProjectsListFragment() {

    /**
     * Read by each adapter through getItemType.
     */
    override val projectItemType get() = 3

    override fun getToolbarTitle(): String? = null

    override fun shouldDisplayToolbar() = false

    override fun loadDataAndObserveResults() {

        mViewModel?.observeMyProjects(this, Observer { projects ->

            val data = ArrayList(projects)
            if (data.isEmpty()) {
                data.add(Toplink.Project.EMPTY_CONTENT)
            }

            if (mList?.adapter == null) {
                mList?.adapter = object:ProjectsBaseAdapter(data) {
                    override fun onProjectClick(project: Toplink.Project) {
                        this@MyProjectsListFragment.onProjectClick(project)
                    }

                    override fun getItemType(): Int {
                        return this@MyProjectsListFragment.projectItemType
                    }
                }

            } else {
                // Non-null cast: reached only when mList has an adapter, which is expected to be a
                // ProjectsBaseAdapter.
                val adapter = mList?.adapter as ProjectsBaseAdapter
                adapter.setData(data)
            }

        }, Observer {

            val emptyData = ArrayList<Toplink.Project>()
            emptyData.add(Toplink.Project.EMPTY_CONTENT)
            // Unlike the success path, this always replaces any existing adapter, discarding
            // previously shown projects.
            mList?.let {
                it.adapter = object:ProjectsBaseAdapter(emptyData) {
                    override fun onProjectClick(project: Toplink.Project) {
                        this@MyProjectsListFragment.onProjectClick(project)
                    }

                    override fun getItemType(): Int {
                        return this@MyProjectsListFragment.projectItemType
                    }
                }
            }

        })

        mViewModel?.loadMyProjects()
    }

}
