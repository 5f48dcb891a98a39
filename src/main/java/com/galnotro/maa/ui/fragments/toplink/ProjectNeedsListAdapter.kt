/*
 * A project needs adapter that reports item type 0 and leaves its click, edit-begin and
 * edit-finished callbacks empty. Rows built from the given list therefore display but do not react
 * to taps or edits.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.widget.EditText

import com.galnotro.maa.data.toplink.Toplink

import java.util.ArrayList

class ProjectNeedsListAdapter(private val projectNeeds: Array<Toplink.ProjectNeed>, data: ArrayList<Toplink.ProjectNeed>) : ProjectNeedsAdapter(data) {

    override val itemType: Int
        get() = 0

    override fun onProjectNeedClick(tempProjectNeed: Toplink.ProjectNeed, tvValue: EditText?) {}

    override fun onEditBegin(projectNeed: Toplink.ProjectNeed, editText: EditText) {}

    override fun onEditFinished(projectNeed: Toplink.ProjectNeed) {}
}
