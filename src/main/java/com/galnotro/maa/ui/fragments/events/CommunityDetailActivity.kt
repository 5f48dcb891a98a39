package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment

/**
 * Opens a community or initiative of a member's engagements from inside an event, in a screen of
 * its own. It is a MainActivity without tabs, so the detail screens it shows can open further
 * details the usual way; back leaves it once its first screen is closed.
 */
abstract class EngagementDetailActivity : MainActivity() {

    companion object {
        private val CLASS = EngagementDetailActivity::class.java.name
        val ARG_ID = "$CLASS.id"
        val ARG_NAME = "$CLASS.name"
        val ARG_PHOTO_URL = "$CLASS.photoUrl"
        val ARG_EVENT_ID = "$CLASS.eventId"
        val ARG_EVENT_NAME = "$CLASS.eventName"

        fun newIntent(context: Context, activityClass: Class<out EngagementDetailActivity>, item: Toplink.Engagement,
                      eventId: String?, eventName: String?): Intent =
            Intent(context, activityClass)
                .putExtra(ARG_ID, item.id)
                .putExtra(ARG_NAME, item.name)
                .putExtra(ARG_PHOTO_URL, item.photoURL)
                .putExtra(ARG_EVENT_ID, eventId)
                .putExtra(ARG_EVENT_NAME, eventName)
    }

    protected abstract val trackedPage: String

    protected abstract fun createDetailFragment(id: String?, name: String?, photoUrl: String?): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra(ARG_ID)
        val name = intent.getStringExtra(ARG_NAME)
        // MainActivity keeps no saved state, so the first screen is always built anew.
        showFragment(createDetailFragment(id, name, intent.getStringExtra(ARG_PHOTO_URL)), LIST_TAG, false)
        Tracker.track(this, "Browse page", "page", trackedPage, "entityId", id, "entityName", name,
            "eventId", intent.getStringExtra(ARG_EVENT_ID), "eventName", intent.getStringExtra(ARG_EVENT_NAME))
    }

    override fun showFragment(fragment: Fragment, tag: String, addToBackStack: Boolean) {
        hideKeyboard()
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(android.R.id.content, fragment, tag)
            if (addToBackStack) {
                transaction.addToBackStack(tag)
            }
            transaction.commit()
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }
}

class CommunityDetailActivity : EngagementDetailActivity() {

    override val trackedPage = "Community"

    override fun createDetailFragment(id: String?, name: String?, photoUrl: String?): Fragment =
        CommunityDetailsFragment.newInstance(id, name, null, photoUrl)

    companion object {
        fun newIntent(context: Context, item: Toplink.Engagement, eventId: String?, eventName: String?): Intent =
            EngagementDetailActivity.newIntent(context, CommunityDetailActivity::class.java, item, eventId, eventName)
    }
}
