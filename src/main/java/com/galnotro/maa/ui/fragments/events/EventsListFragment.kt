/*
 * Shows a vertical list of events that a subclass supplies through its events property, and keeps
 * that list in a ViewModel so that a re-created fragment reuses it. The adapter fills each row
 * with an image, a title, a subtitle made of city and period, and a type label kept only for two
 * known types. Clicking a row opens either session or event details through the MainActivity that
 * hosts the view.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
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
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment
import java.util.ArrayList

abstract class EventsListFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.discover_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The ViewModel is scoped to this fragment, so it outlives view and configuration
        // re-creation.
        val model = ViewModelProvider(this).get(EventsViewModel::class.java)
        // On the first run the subclass's freshly built list is stored. On later runs the stored
        // list replaces the freshly built one, and a null list is never cached.
        if (model.events == null) {
            model.events = events
        } else {
            events = model.events
        }

        // This base class always hides the toolbar.
        view?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.GONE

        view?.findViewById<RecyclerView>(R.id.list)?.apply {
            layoutManager = LinearLayoutManager(this@EventsListFragment.context, LinearLayoutManager.VERTICAL, false)
            adapter = UpcomingEventsAdapter(events)
        }
    }

    /**
     * This must be a var, because the cached list is assigned back to it when the ViewModel
     * already holds one.
     */
    abstract var events: ArrayList<Toplink.BaseEvent>?

    private class UpcomingEventsAdapter constructor(dataSource: ArrayList<Toplink.BaseEvent>?) :
        RecyclerViewArrayListAdapter<Toplink.BaseEvent, UpcomingEventsAdapter.UpcomingEventViewHolder>(
            dataSource
        ) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpcomingEventViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.upcoming_events_list_item,
                    parent,
                    false
                )
            return UpcomingEventViewHolder(view)
        }

        override fun onBindViewHolder(holder: UpcomingEventViewHolder, position: Int) {
            // A null data list or a null entry binds nothing for that position.
            data?.let {
                val event = it[position]
                if (event == null) return

                if (event is Toplink.Event) {
                    var type = event.type
                    // Both matches ignore case, so a type of "community meeting" keeps its label
                    // and "Conference" becomes null.
                    if (type?.equals("Affiliated Event", ignoreCase = true) != true
                        && type?.equals("Community Meeting", ignoreCase = true) != true) {
                        type = null
                    }
                    holder.type.setTextOrHide(type)
                } else {
                    holder.type.setTextOrHide(null)
                }

                ImageUtils.loadImage(
                    event.photoUrl(),
                    holder.image,
                    R.drawable.event_card_placeholder,
                    R.drawable.event_card_placeholder
                )
                holder.title.text = event.name
                // Null parts are dropped before joining, so an event without a city shows only its
                // period, and one with both shows the city, a bullet and the period.
                holder.subtitle.text = listOf(event.city(), EventDetailsFragment.getEventPeriod(event)).filterNotNull()
                    .joinToString(" \u2022 ")

                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (event is Toplink.Event) {
                            // Unlike the label check, this match is case-sensitive, so "community
                            // meeting" in lowercase opens EventDetailsFragment.
                            if (event.type == "Community Meeting") {
                                val sessionDetailsFragment =
                                    SessionDetailFragment.newInstance(event.id)
                                // The item view's context is assumed to be the MainActivity; the
                                // nullable cast allows only a null context, not some other
                                // activity.
                                val context = v.context as MainActivity?
                                context?.showDetail(sessionDetailsFragment, false)
                            } else {
                                val detailsFragment = EventDetailsFragment.newInstance(
                                    event.id,
                                    event.englishName ?: event.name, null
                                )
                                val context = v.context as MainActivity?
                                context?.showDetail(detailsFragment, false)
                            }
                        } else if (event is Toplink.Session) {
                            val sessionDetailsFragment =
                                SessionDetailFragment.newInstance(event.id)
                            val context = v.context as MainActivity?
                            context?.showDetail(sessionDetailsFragment, false)
                        }
                    }
                })
            }
        }

        class UpcomingEventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val status: TextView = view.findViewById(R.id.status)
            val type: TextView = view.findViewById(R.id.type)
            val image: ImageView = view.findViewById(R.id.image)
            val title: TextView = view.findViewById(R.id.title)
            val subtitle: TextView = view.findViewById(R.id.subtitle)
        }
    }

    /**
     * Holds the list across re-creation of the fragment. It stays null until the first non-null
     * list is stored.
     */
    class EventsViewModel : ViewModel() {
        var events: ArrayList<Toplink.BaseEvent>? = null
    }
}
