/*
 * Opens the community details screen for one engagement when invoked as a no-argument function,
 * and does nothing unless the view sits in a MainActivity.
 */
package com.galnotro.maa.ui.fragments.events

import android.view.View
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment

class CommunityEngagementClick(private val view: View, private val engagement: Toplink.Engagement) :
    () -> Unit {
    override fun invoke() {
        // The context check guards the whole step, so no fragment is built outside MainActivity.
        if (view.context is MainActivity) {
            CommunityDetailsFragment.newInstance(
                engagement.id,
                engagement.name,
                null,
                engagement.photoURL,
                "Participants"
            )
                .run { (this@CommunityEngagementClick.view.context as? MainActivity)?.showDetail(this, false) }
        }
    }
}
