/*
 * Binds project needs through ProjectNeedsAdapter with item type 0, and leaves the click and edit
 * callbacks without any action.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.widget.EditText

import com.galnotro.maa.data.toplink.Toplink

import java.util.ArrayList

class NeedsAdapterImpl(info: ArrayList<Toplink.ProjectNeed>): ProjectNeedsAdapter(info) {
    override val itemType: Int = 0
    override fun onProjectNeedClick(projectNeed: Toplink.ProjectNeed, editText: EditText?) {

    }


    override fun onEditBegin(projectNeed: Toplink.ProjectNeed, editText: EditText) {
    }

    override fun onEditFinished(projectNeed: Toplink.ProjectNeed) {
    }
}
