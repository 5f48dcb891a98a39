/*
 * Main feed screen built on TrackerBaseNewsfeedFragment, supplying its hooks for feed type,
 * reference object, empty-content message, header and composer choices, and item clicks. feedType
 * and feedRefObjectId are private and never reassigned, so the feed is always TYPE_ALL with a null
 * reference id. Inside EventsActivity the toolbar is hidden. Otherwise the toolbar becomes the
 * support action bar with a notification item, an inflated search button and the feed title.
 * Clicks on discussions, replies and the empty-content placeholder open detail fragments through
 * MainActivity.showDetail.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.galnotro.maa.R
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity

/** Newsfeed fragment
 */
class NewsfeedFragment : TrackerBaseNewsfeedFragment() {

    private var feedType: Int = NewsfeedViewModel.TYPE_ALL
    private var feedRefObjectId: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        if (activity is EventsActivity) {
            toolbar?.visibility = View.GONE
        } else {
            toolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
            (activity as MainActivity?)?.showNotificationMenuItem(R.color.white)

            // Passing toolbar as the root attaches the inflated search button to the toolbar,
            // which is why it is then found through toolbar.
            LayoutInflater.from(context).inflate(R.layout.search_button, toolbar)
            toolbar?.findViewById<View>(R.id.search_button)?.setOnClickListener {
                // The search screen opens only inside the lambda given to the "search:access"
                // permission check.
                activity.checkUserPermissionAndAccessFeature("search:access",
                        "Search") {
                    val fragment = SearchFeedFragment.newInstance(null, null, null, "Home", true)
                    (activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
            view.findViewById<TextView>(R.id.toolbar_title_textview)?.text = getString(R.string.feed)
        }
    }

    override fun getFeedType(): Int {
        return feedType
    }

    override fun getFeedRefObjectId(): String? {
        return feedRefObjectId
    }

    override fun getEmptyContentMessage(): String {
        return resources.getString(R.string.empty_feed)
    }

    override fun displaysEventHeaderView(): Boolean {
        return true
    }

    override fun composerAllowed(): Boolean {
        // Only a current user with a non-blank id other than "guest" may post. For example, no
        // user gives false, id "" gives false, "guest" gives false and "u1" gives true.
        return User.getCurrent()?.id?.takeIf { !it.isBlank() }?.let { it != "guest" } ?: false
    }

    override fun onDiscussionItemClick(discussion: Toplink.Discussion) {
        // Third argument false here and true in onDiscussionReplyClick is the only difference
        // between opening a discussion and replying to it.
        val fragment = DiscussionDetailFragment.newInstance(discussion, null, false)
        (activity as MainActivity?)?.showDetail(fragment, false)
    }

    /**
     * Long-pressing a discussion has no effect on this screen.
     */
    override fun onDiscussionItemLongClick(discussion: Toplink.Discussion) {

    }

    override fun onDiscussionReplyClick(discussion: Toplink.Discussion) {
        val fragment = DiscussionDetailFragment.newInstance(discussion, null, true)
        (activity as MainActivity?)?.showDetail(fragment, false)
    }
    override fun onEmptyContentClick() {
        val fragment = TransformationMapsTopicsListFragment.newInstance()
        (activity as MainActivity?)?.showDetail(fragment, false)
    }
}
