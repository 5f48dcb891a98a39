package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.toplink.ProjectDetailsFragment

/**
 * An initiative (project) of a member's engagements, opened from inside an event.
 */
class InitiativeDetailActivity : EngagementDetailActivity() {

    override val trackedPage = "Initiative"

    override fun createDetailFragment(id: String?, name: String?, photoUrl: String?): Fragment =
        ProjectDetailsFragment.newInstance(this, id, name, null, photoUrl)

    companion object {
        fun newIntent(context: Context, item: Toplink.Engagement, eventId: String?, eventName: String?): Intent =
            EngagementDetailActivity.newIntent(context, InitiativeDetailActivity::class.java, item, eventId, eventName)
    }
}
