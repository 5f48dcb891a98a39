/*
 * Shows a vertical list of upcoming events and sessions for a platform, and opens a detail screen
 * for the one the user taps. newInstance puts the list and the platform on a new fragment. The
 * first time onActivityCreated runs, it copies them into a view model. When the view model already
 * holds them, it copies them back instead, so they survive the fragment being recreated. The list
 * and platform then go to UpcomingEventsAdapter, which fills one UpcomingEventViewHolder per item
 * and chooses a detail fragment from the item's class and type.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.setTextOrHide
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink.BaseEvent
import com.galnotro.maa.data.toplink.Toplink.Event
import com.galnotro.maa.data.toplink.Toplink.Platform
import com.galnotro.maa.data.toplink.Toplink.Session
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.AffiliatedEventDetailsFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment

class UpcomingPlatformEventsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.discover_list, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, so it outlives a configuration change while
        // the fragment's own fields do not.
        val viewModel = ViewModelProvider(this).get(UpcomingEventsViewModel::class.java)
        // Each field is reconciled on its own: if the view model holds a value, it overrides the
        // fragment's field, and otherwise the field seeds the view model. After recreation the
        // fields start as null, so the list comes back from the view model.
        if (viewModel.upcomingEvents == null) {
            viewModel.upcomingEvents = upcomingEvents
        } else {
            upcomingEvents = viewModel.upcomingEvents
        }
        if (viewModel.platform == null) {
            viewModel.platform = platform
        } else {
            platform = viewModel.platform
        }

        //setup toolbar
        view?.findViewById<Toolbar?>(R.id.toolbar)?.let { toolbar ->
            (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
            // The title is set after setSupportActionBar, so it applies to the toolbar that now
            // serves as the action bar.
            toolbar.setTitle(R.string.upcoming_events)
        }

        // setup recycler view
        val upcomingEventsRecyclerView = view?.findViewById<RecyclerView>(R.id.discover_recycler_view)
        upcomingEventsRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The adapter receives the possibly null list and platform as they stand after the
        // view-model reconciliation above.
        upcomingEventsRecyclerView?.adapter = UpcomingEventsAdapter(upcomingEvents, platform)
    }

    /**
     * Adapter that binds events and sessions into cards and routes taps to MainActivity; platform
     * is kept only for the affiliated-event detail screen.
     */
    class UpcomingEventsAdapter(
        data: ArrayList<BaseEvent>?,
        val platform: Platform?
    ) : RecyclerViewArrayListAdapter<BaseEvent, UpcomingEventsAdapter.UpcomingEventViewHolder>(data) {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): UpcomingEventViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.upcoming_events_list_item, parent, false)
            return UpcomingEventViewHolder(view)
        }

        override fun onBindViewHolder(holder: UpcomingEventViewHolder, position: Int) {
            // With a null list nothing is bound.
            val event = data?.get(position)
            event?.let { event ->
                if (event is Event) {
                    // The type label is shown only for these two types, matched ignoring case. For
                    // example, "community meeting" is shown, while "Conference" or a null type
                    // hides the view.
                    val type = if (event.type != null && (event.type.equals("Affiliated Event", true) or
                                event.type.equals("Community Meeting", true))
                    ) event.type else null
                    holder.type.setTextOrHide(type)
                }

                // This status value and the photo, name, city and period below apply to both
                // events and sessions, through BaseEvent.
                holder.status.setTextOrHide(event.statusToDisplayInEventCardUsedOnlyInUpcomingEventsListFragment)
                ImageUtils.loadImage(
                    event.photoUrl(),
                    holder.image,
                    R.drawable.event_card_placeholder,
                    R.drawable.event_card_placeholder
                )

                holder.title.text = event.name
                // Null parts are dropped before joining. A city "Oslo" with a null period gives
                // just "Oslo", and a null for both gives an empty subtitle.
                holder.subtitle.text = listOfNotNull(
                    event.city(),
                    EventDetailsFragment.getEventPeriod(event)
                ).joinToString(" • ")
                // Nothing opens unless the view's context is a MainActivity.
                holder.itemView.setOnClickListener {
                    if (event is Event) {
                        // Unlike the label test above, this match is exact and case-sensitive, so
                        // "community meeting" in lower case falls to the else branch.
                        when (event.type) {
                            "Community Meeting" -> {
                                (it.context as? MainActivity)?.showDetail(
                                    SessionDetailFragment.newInstance(event.id),
                                    false
                                )
                            }
                            "Affiliated Event" -> {
                                (it.context as? MainActivity)?.showDetail(
                                    AffiliatedEventDetailsFragment.newInstance(
                                        event,
                                        EventDetailsFragment.getEventPeriod(event),
                                        platform
                                    ),
                                    false
                                )
                            }
                            else -> {
                                (it.context as? MainActivity)?.showDetail(
                                    EventDetailsFragment.newInstance(
                                        event.id,
                                        event.englishName ?: event.name,
                                        null
                                    ),
                                    false
                                )
                            }
                        }

                    } else if (event is Session) {
                        (it.context as? MainActivity)?.showDetail(
                            SessionDetailFragment.newInstance(
                                event
                            ), false
                        )
                    }
                }
            }
        }

        /**
         * Looks up the row's views once per inflated row, so binding reuses them instead of
         * searching again.
         */
        class UpcomingEventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val status: TextView = itemView.findViewById(R.id.status)
            val type: TextView = itemView.findViewById(R.id.type)
            val image: ImageView = itemView.findViewById(us.zoom.androidlib.R.id.image)
            val title: TextView = itemView.findViewById(R.id.title)
            val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        }
    }

    /**
     * Set by newInstance on a new fragment; left null when the system recreates the fragment,
     * which is why onActivityCreated restores it from the view model.
     */
    var upcomingEvents: ArrayList<BaseEvent>? = null
    var platform: Platform? = null

    companion object {
        fun newInstance(
            upcomingEvents: ArrayList<BaseEvent>,
            platform: Platform?
        ): UpcomingPlatformEventsFragment {
            val fragment = UpcomingPlatformEventsFragment()
            fragment.upcomingEvents = upcomingEvents
            fragment.platform = platform
            return fragment
        }
    }

    /**
     * Holds the list and platform across fragment recreation; both stay null until the first
     * onActivityCreated fills them.
     */
    class UpcomingEventsViewModel : ViewModel() {
        var upcomingEvents: ArrayList<BaseEvent>? = null
        var platform: Platform? = null
    }
}
