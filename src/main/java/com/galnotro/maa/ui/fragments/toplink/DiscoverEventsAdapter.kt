/*
 * Shows Toplink events as cards in a RecyclerView and leaves the click response to subclasses
 * through onEventClick. onCreateViewHolder inflates one item layout per holder, and the holder
 * looks up its child views once. onBindViewHolder then fills those views from the event at the
 * given position. The subtitle and date text come from EventDetailsFragment helpers.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.print
import com.galnotro.maa.common.setTextOrHide
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink

abstract class DiscoverEventsAdapter(data: ArrayList<Toplink.BaseEvent>) :
    RecyclerViewArrayListAdapter<Toplink.BaseEvent, DiscoverEventsAdapter.DiscoverEventsViewHolder>(
        data
    ) {

    abstract fun onEventClick(event: Toplink.BaseEvent)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DiscoverEventsViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(
            R.layout.discover_upcoming_events_list_item, parent, false
        )
        return DiscoverEventsViewHolder(
            view
        )
    }

    override fun onBindViewHolder(
        holder: DiscoverEventsViewHolder,
        position: Int
    ) {
        // If the backing list is null or has no item here, nothing is bound, so the holder's views
        // keep whatever they last showed.
        data?.get(position)?.let { event ->
            ImageUtils.loadImage(
                holder.backgroundImage,
                event.photoUrl(),
                R.drawable.event_card_placeholder, null
            )
            // The English name is preferred, and the plain name is used only when englishName is
            // null.
            holder.title.text = event.englishName ?: event.name
            // A virtual event shows the localized virtual label in place of a city, and for other
            // events city() may be null.
            var location = if (event.isVirtual) App.instance.getString(R.string.virtual_event_location_text) else event.city()
            val eventPeriod = EventDetailsFragment.getEventPeriod(event)
            // With no location, the subtitle is just the period; otherwise the two are joined, so
            // a city "Lyon" with period "P" gives "Lyon, P".
            location = if (location == null) eventPeriod else "$location, $eventPeriod"
            holder.subtitle.text = location

            // Any failure while getting the start day and month is printed and swallowed, so the
            // day and month views are left unchanged and the rest of the bind still runs.
            try {
                val dayAndMonth =
                    EventDetailsFragment.getDayAndMonthForEventStart(event.startDate())

                holder.day.text = dayAndMonth.first
                holder.month.text = dayAndMonth.second
            } catch (e: Throwable) {
                e.print()
            }

            // Only a Toplink.Event has an opportunity status, and every other kind passes null to
            // setTextOrHide.
            holder.registration.setTextOrHide(if (event is Toplink.Event)
                event.getOpportunityStatus() else null)
            // The label is fixed by the event's runtime type, and types other than Event and
            // Session get null.
            holder.eventType.setTextOrHide(when (event) {
                is Toplink.Event -> "Forum Event"
                is Toplink.Session -> "Community Meeting"
                else -> null
            })

            // The listener is replaced on every bind, so a recycled holder reports the event it
            // currently shows.
            holder.itemView.setOnClickListener {
                onEventClick(event)
            }
        }
    }

    class DiscoverEventsViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        var backgroundImage:ImageView =  view.findViewById(R.id.background_image)
        var title: TextView = view.findViewById(R.id.title)
        var subtitle: TextView = view.findViewById(R.id.subtitle)
        var day: TextView = view.findViewById(R.id.date_day)
        var month: TextView = view.findViewById(R.id.date_month)
        var registration: TextView = view.findViewById(R.id.registration_textview)
        var eventType: TextView = view.findViewById(R.id.event_type)
    }
}
