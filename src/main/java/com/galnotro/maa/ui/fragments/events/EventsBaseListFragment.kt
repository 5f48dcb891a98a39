/*
 * Shows the current user's events as cards after a short delay, using a subclass's comparator to
 * order them and its filter to pick them, and can optionally install a toolbar as the support
 * action bar. Once the view exists, a handler run reads the user's events, sorts and filters them
 * into mEvents, and then builds one configurator per event for a GeneralAdapter. Each card's click
 * either switches the saved current event, returns to the spotlight page, or opens event details,
 * depending on the host activity and on whether the clicked event is already the saved one.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.connection.CalendarSyncService
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.CursorViewModel
import com.galnotro.maa.ui.fragments.base.general.GeneralAdapter
import com.galnotro.maa.ui.fragments.base.general.GeneralListConfiguratorObject
import com.galnotro.maa.ui.fragments.base.general.viewholders.EventCardViewHolder
import com.galnotro.maa.ui.fragments.dialogs.ClearCacheDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment
import java.util.ArrayList
import java.util.Collections

abstract class EventsBaseListFragment : Fragment() {

    protected var mCursorViewModel: CursorViewModel? = null

    private var mList: RecyclerView? = null

    private var mEvents: ArrayList<Toplink.BaseEvent>? = null
    private var mAdapter: GeneralAdapter? = null

    private var mProgressBarContainer: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.empty_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onCreateView always returns an inflated layout, so the view is set by the time this
        // runs.
        val view = this.view!!

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        if (shouldDisplayToolbar()) {
            toolbar.visibility = View.VISIBLE
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            // A null title leaves the toolbar's existing title in place.
            getToolbarTitle()?.let {
                toolbar.title = it
            }
        } else {
            toolbar.visibility = View.GONE
        }

        mList = view.findViewById(R.id.list)
        mList!!.layoutManager = LinearLayoutManager(context)

        mProgressBarContainer = view.findViewById(R.id.progressContainer)
        mProgressBarContainer!!.visibility = View.VISIBLE

        // The progress container stays visible for 200 ms while this delayed run is queued on the
        // thread that created the handler.
        val handler = Handler()
        handler.postDelayed({
            // The fragment may be detached before the delay ends, and later steps need its context
            // and views.
            if (!isAdded) return@postDelayed
            var user = User.getCurrent()
            var events = user?.events

            // The list is rebuilt on each run. When there is no user or no events, an empty adapter
            // is built and the progress container is hidden.
            mEvents = ArrayList()

            events?.let {
                // The sort runs before the filter, so the selected events keep the comparator's
                // order, and the sort rearranges the list the user object returned.
                Collections.sort(it, getComparator())

                for (event in it) {
                    if (conditionToSelect(event)) mEvents?.add(event)
                }

            }

            reloadDataSourceForAdapter()
        }, 200)

    }

    abstract fun conditionToSelect(event: Toplink.BaseEvent): Boolean

    abstract fun getComparator(): Comparator<Toplink.BaseEvent>

    abstract fun getToolbarTitle(): String?

    abstract fun shouldDisplayToolbar(): Boolean

    /**
     * The adapter is rebuilt from scratch from mEvents on every call, and the progress container
     * is hidden only here, once the data is ready.
     */
    private fun reloadDataSourceForAdapter() {
        val dataSource = ArrayList<GeneralListConfiguratorObject>()

        mEvents?.let {
            for (item in it) {
                val event = item
                val configurator = GeneralListConfiguratorObject()

                configurator.dataObject = event

                // Each card view is inflated up front with the list as parent for layout params,
                // but it is not attached, because the RecyclerView attaches it later.
                val view = LayoutInflater.from(requireContext()).inflate(
                    R.layout.event_card_list_item,
                    mList,
                    false
                )
                configurator.viewHolder = object : EventCardViewHolder(view) {
                    override fun onItemClick(dataObject: Any) {
                        val user = User.getCurrent()
                        // Without the "event:change" permission, a click only shows the
                        // notification dialog below.
                        if (user != null && user.getPermission("event:change")) {
                            // The cast assumes that every clicked card holds a Toplink.Event
                            // rather than some other BaseEvent.
                            val event = dataObject as Toplink.Event
                            val savedEvent = CurrentEvent.load()
                            val savedEventId: String? = savedEvent?.id
                            val id = event.id
                            val name = event.name
                            val englishName = if (event.englishName != null) event.englishName else name
                            // Inside EventsActivity a click changes or revisits the saved current
                            // event, and any other host is cast to MainActivity to show event
                            // details.
                            if (activity is EventsActivity) {
                                // TextUtils.equals treats two nulls as equal. If the saved id is
                                // "A" and the card's id is "B", the event is switched; if both are
                                // "A", the code navigates to the spotlight page instead.
                                if (!TextUtils.equals(id, savedEventId)) {
                                    Tracker.track(
                                        this@EventsBaseListFragment.context,
                                        "Switch event",
                                        "newEventId",
                                        id,
                                        "newEventName",
                                        englishName
                                    )
                                    // Calendar sync for the previous event is cleared before that
                                    // event's id and name are overwritten.
                                    CalendarSyncService.clear(savedEvent?.name)

                                    // When CurrentEvent.load() returned null, these updates and
                                    // the save are skipped, but the dialog below still shows.
                                    savedEvent?.id = id
                                    savedEvent?.name = name
                                    savedEvent?.save()

                                    ClearCacheDialogFragment().show(activity?.supportFragmentManager)
                                } else {
                                    // This local value shadows the fragment's activity property
                                    // for the rest of the branch.
                                    val activity = activity as EventsActivity?
                                    activity?.navigateTo(
                                        SpotlightFragment::class.java,
                                        null,
                                        MainActivity.LIST_TAG,
                                        null
                                    )
                                    activity?.tabBar?.setCurrentItem(0, false)
                                    // In this branch the saved id matches the clicked id, so the
                                    // saved event's fields describe the page that was opened.
                                    Tracker.track(
                                        this@EventsBaseListFragment.context,
                                        "Browse page",
                                        "page", "Event",
                                        "subpage", "Spotlight",
                                        "entityId", savedEvent?.id,
                                        "entityName", savedEvent?.englishName,
                                        "entityType", "Event"
                                    )
                                }
                            } else {
                                val detailsFragment = EventDetailsFragment.newInstance(
                                    id,
                                    englishName,
                                    null
                                )
                                val activity = activity as MainActivity
                                activity.showDetail(detailsFragment, false)
                            }
                        } else {
                            NotificationDialogFragment().message("You are not allowed to switch event").show(childFragmentManager)
                        }
                    }
                }

                dataSource.add(configurator)
            }
        }

        // The double-bang casts rely on onActivityCreated having set both views before the delayed
        // run reaches this point.
        mProgressBarContainer!!.visibility = View.GONE
        mAdapter = GeneralAdapter(dataSource)
        mList!!.adapter = mAdapter
    }
}
