/*
 * Shows a list of upcoming events on a screen with a toolbar. The list holds either the current
 * user's events that have not ended yet or one platform's upcoming events from the events service.
 * The platform id goes from newInstance through the fragment arguments into the view model, where
 * null selects the user's own events. The view model loads in the background and posts the result
 * to LiveData. The observer then hides the progress view, creates or refreshes the adapter, and
 * opens a detail screen when an event is clicked.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment
import java.util.Date

class DiscoverEventsListFragment : Fragment() {

    companion object {

        private val CLASS: String = DiscoverEventsListFragment::class.java.name
        private val ARG_PLATFORM_ID = CLASS + ".platformId"

        /**
         * platformId may be null, which later makes the view model use the current user's events
         * instead of asking for a platform's events.
         */
        fun newInstance(platformId: String?): DiscoverEventsListFragment {

            val f = DiscoverEventsListFragment()
            val args = Bundle()
            args.putString(ARG_PLATFORM_ID, platformId)
            f.arguments = args
            return f
        }
    }


    class PlatformUpcomingEventsViewModel: BaseLiveViewModel() {

        /**
         * LiveData delivers the result to the observer only while its owner is active.
         */
        private val ldEvents = MutableLiveData<ArrayList<Toplink.BaseEvent>>()

        fun loadEvents(owner: LifecycleOwner, platformId: String?, observer: (ArrayList<Toplink.BaseEvent>) -> Unit) {

            // Dropping this owner's earlier observers stops repeated calls from adding one
            // callback each, which would run the observer several times for one result.
            ldEvents.removeObservers(owner)
            ldEvents.observe(owner, Observer { observer(it) })
            executeAsync {
                var events: ArrayList<Toplink.BaseEvent>? = null
                try {
                    if (platformId == null) {
                        // Only the current user's events that have not ended yet, ordered by start date
                        events = User.current?.events?.let { userEvents ->
                            val now = Date()
                            // An event with no end date is dropped because the elvis gives false.
                            // For example, at noon an event that ended at 11:00 is dropped and one
                            // ending at 13:00 is kept.
                            userEvents.filterTo(ArrayList()) {
                                (it.endDate()?.after(now)) ?: false
                            }.apply {
                                if (size > 1) {
                                    // sortBy puts events with a null start date first, and it
                                    // keeps equal dates in their existing order.
                                    sortBy { it.startDate() }
                                }
                            }
                        }
                    } else {
                        // If this call or the cast throws, the catch below prints the error and
                        // events stays null.
                        events = EventsServiceManager.instance.getPlatformUpcomingEvents(platformId) as ArrayList<Toplink.BaseEvent>
                    }
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
                // postValue can be called from any thread. A non-null list is always posted, so
                // even with no signed-in user or a failed load, the observer runs and the progress
                // view hides.
                ldEvents.postValue(events ?: ArrayList())
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.list_with_toolbar_and_progress, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.upcoming_events)
        // The progress view stays visible until the first result arrives.
        val progress = view?.findViewById<View>(R.id.progress)?.apply { visibility = View.VISIBLE  }
        val list = view?.findViewById<RecyclerView>(R.id.list)?.apply {
            layoutManager = LinearLayoutManager(this@DiscoverEventsListFragment.context, LinearLayoutManager.VERTICAL, false)
        }

        val platformId = arguments?.getString(ARG_PLATFORM_ID)

        // The view model is scoped to this fragment, so it outlives configuration changes that
        // recreate the view.
        val mPlatformUpcomingEvents = ViewModelProvider(this)[PlatformUpcomingEventsViewModel::class.java]

        mPlatformUpcomingEvents.loadEvents(this, platformId) { events ->
            progress?.visibility = View.GONE
            // Only the first result creates the adapter. Later results just replace its data, so
            // the click handler keeps the platformId captured when the adapter was first built.
            if (list?.adapter == null) {
                list?.adapter = object: DiscoverEventsAdapter(events) {
                    override fun onEventClick(event: Toplink.BaseEvent) {
                        when (event) {
                            is Toplink.Event -> {
                                // The type string picks the detail screen. Community meetings open
                                // session details by id. Affiliated events pass the whole event
                                // and its period. Any other type passes the id, the English name
                                // when present, and the platform id.
                                when (event.type) {
                                    "Community Meeting" -> {
                                        val fragment = SessionDetailFragment.newInstance(event.id)
                                        (activity as? MainActivity)?.showDetail(fragment, false)
                                    }
                                    "Affiliated Event" -> {
                                        val detailsSection = EventDetailsFragment.getEventPeriod(event)
                                        val fragment = AffiliatedEventDetailsFragment.newInstance(event, detailsSection, null)
                                        (activity as? MainActivity)?.showDetail(fragment, false)
                                    }
                                    else -> {
                                        val fragment = EventDetailsFragment.newInstance(event.id, event.englishName ?: event.name, platformId)
                                        (activity as? MainActivity)?.showDetail(fragment, false)
                                    }
                                }
                            }
                            is Toplink.Session -> {
                                // A session passes the whole object instead of an id.
                                val fragment = SessionDetailFragment.newInstance(event)
                                (activity as? MainActivity)?.showDetail(fragment, false)
                            }
                        }
                    }
                }
            } else {
                (list.adapter as DiscoverEventsAdapter?)?.setData(events)
            }
        }
    }
}
