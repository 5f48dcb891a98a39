package com.galnotro.maa.ui.fragments.toplink

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.BaseActivity

import java.util.ArrayList

/**
 * The selectable needs of the request-to-engage screen. A tap on a row or its checkbox selects or
 * deselects the need, and the rebound row shows or hides its description field.
 */
class ProjectNeedsSectionAdapter(private val recyclerView: RecyclerView,
                                 private val fragment: ProjectRequestToEngageFragment,
                                 list: ArrayList<Toplink.ProjectNeed>) : ProjectNeedsAdapter(list) {

    override val itemType: Int = TYPE_PROJECT_NEEDS_REQUEST_TO_ENGAGE

    override fun onProjectNeedClick(projectNeed: Toplink.ProjectNeed, editText: EditText?) {
        projectNeed.isSelectedInRequestToEngage = !projectNeed.isSelectedInRequestToEngage
        data?.indexOf(projectNeed)?.takeIf { it >= 0 }?.let { notifyItemChanged(it) }
    }

    override fun onEditBegin(projectNeed: Toplink.ProjectNeed, editText: EditText) {
        data?.indexOf(projectNeed)?.takeIf { it >= 0 }?.let { recyclerView.scrollToPosition(it) }
    }

    override fun onEditFinished(projectNeed: Toplink.ProjectNeed) {
        // The editor action is consumed by the row, so the keyboard is closed here.
        (fragment.activity as BaseActivity?)?.hideKeyboard()
    }
}
