/*
 * Shows a short, read-only version of the event newsfeed on the home screen. The overrides turn
 * off the composer, the event header and infinite scrolling, and they cap the list at
 * MAX_NR_OF_ITEMS_DSPLAYED items. The cap applies both to the initial data and to lists rebuilt
 * from the feed map. Every feed update is also sent as a local broadcast carrying whether the feed
 * is empty. The feed is displayed only when the stored profile grants event-feed permission.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.DiscussionDetailFragment
import com.galnotro.maa.ui.fragments.toplink.EventNewsfeedFragment

public class HomeNewsfeedFragment : EventNewsfeedFragment() {
    
    companion object {
        private val CLASS = HomeNewsfeedFragment::class.java.name
        /**
         * Receivers register for this action with LocalBroadcastManager and read the boolean extra
         * under IS_FEED_EMPTY.
         */
        public val ACTION_FEED_UPDATED: String = CLASS + ".feedUpdated"
        public val IS_FEED_EMPTY: String = CLASS + ".isFeedEMPTY"
        public const val TAG: String = "EventNewsfeedFragment.tag"
        public const val TAG_EVENT_DETAILS_SCREEN: String = "EventNewsfeedFragment.tag.event_details_screen"
        /**
         * Used by both getInitialData and arrayListToBeSetToAdapterFromPlainList, so the two paths
         * trim to the same length.
         */
        public const val MAX_NR_OF_ITEMS_DSPLAYED: Int = 5
    }

    override fun composerAllowed(): Boolean {
        return false;
    }

    override fun displaysEventHeaderView(): Boolean {
        return false
    }

    override fun hasInfiniteScrolling(): Boolean {
        return false
    }

    override fun getInitialData(): ArrayList<Toplink.NewsfeedObject> {
        val initialData = super.getInitialData()
        // take keeps at most the first five items, so 8 items become 5 and 3 stay 3; a null parent
        // result becomes an empty list.
        return if (initialData != null) ArrayList(initialData.take(MAX_NR_OF_ITEMS_DSPLAYED)) else arrayListOf()
    }

    override fun arrayListToBeSetToAdapterFromPlainList(feedLinkedHashMap: LinkedHashMap<String, Toplink.NewsfeedObject>): ArrayList<Toplink.NewsfeedObject>? {
        val plainList = super.arrayListToBeSetToAdapterFromPlainList(feedLinkedHashMap)
        // Although the return type is nullable, this override never returns null; a null parent
        // result becomes an empty list.
        return if (plainList != null) ArrayList(plainList.take(MAX_NR_OF_ITEMS_DSPLAYED)) else arrayListOf()
    }

    override fun feedValueUpdated(isEmpty: Boolean) {
        super.feedValueUpdated(isEmpty)
        val changeFlagIntent = Intent(ACTION_FEED_UPDATED)
        changeFlagIntent.putExtra(IS_FEED_EMPTY, isEmpty)
        // Sent through the application instance, so the broadcast does not depend on this
        // fragment's context.
        LocalBroadcastManager.getInstance(App.instance).sendBroadcast(changeFlagIntent)
    }

    override fun getEmptyContentMessage(): String {
        return resources.getString(R.string.empty_feed)
    }

    override fun displayFeedCondition(): Boolean {
        // The profile is reloaded on every check, and a missing profile hides the feed.
        val profile = Profile.load()
        return profile != null && profile.hasEventFeedPermission()
    }

    override fun onDiscussionItemClick(discussion: Toplink.Discussion) {
        val f = DiscussionDetailFragment.newInstance(discussion, null, false)
        (getActivity() as MainActivity?)?.showDetail(f, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates home_newsfeed_fragment without attaching it to the container, since the
        // fragment manager adds the returned view.
        return inflater.inflate(R.layout.home_newsfeed_fragment, container, false)
    }
}
