/*
 * A projects adapter that reports item type 8 to its base class and sends each project click to
 * the project details fragment.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink

import java.util.ArrayList

class SimilarProjectsAdapter(private val fragment: ProjectDetailsFragmentNew, private val projects: Array<Toplink.Project>, data: ArrayList<Toplink.Project>?) : ProjectsBaseAdapter(data) {

    override fun getItemType(): Int
        = 8

    override fun onProjectClick(tempProject: Toplink.Project) {
        fragment.onProjectClick(tempProject)
    }
}
