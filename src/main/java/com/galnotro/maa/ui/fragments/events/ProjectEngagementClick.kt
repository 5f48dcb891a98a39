/*
 * Opens the project details screen for an engagement when invoked, passing the view's context
 * along with the engagement's id, name and photo.
 */
package com.galnotro.maa.ui.fragments.events

import android.view.View
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.ProjectDetailsFragment

class ProjectEngagementClick(private val view: View, private val engagement: Toplink.Engagement) :
    () -> Unit {
    override fun invoke() {
        // Nothing happens unless the view's context is a MainActivity.
        if (view.context is MainActivity) {
            ProjectDetailsFragment.newInstance(
                view.context, engagement.id,
                engagement.name,
                null,
                engagement.photoURL
            )
                .run { (this@ProjectEngagementClick.view.context as? MainActivity)?.showDetail(this, false) }
        }
    }
}
