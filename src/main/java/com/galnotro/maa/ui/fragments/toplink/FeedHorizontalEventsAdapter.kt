/*
 * Binds event and session cards in a horizontal list. Each card gets a name, a location-and-period
 * line, a background image, an optional registration label and an action button. Only
 * Toplink.Event items can show a registration status or a "join" button; all other BaseEvent types
 * fall back to hidden status and "see details". The subclass receives card and button taps through
 * two abstract callbacks.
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
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink

abstract class FeedHorizontalEventsAdapter(data: ArrayList<Toplink.BaseEvent>) :
    RecyclerViewArrayListAdapter<Toplink.BaseEvent, FeedHorizontalEventsAdapter.FeedHorizontalEventViewHolder>(data) {
    class FeedHorizontalEventViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var eventCardContainer: View = itemView.findViewById(R.id.test_event_card_container)
        var name: TextView = itemView.findViewById(R.id.test_event_name)
        var date: TextView = itemView.findViewById(R.id.test_event_date)
        var image: ImageView = itemView.findViewById(R.id.background_image)
        var registeredTV: TextView = itemView.findViewById(R.id.test_registered)
        var actionButton: TextView = itemView.findViewById(R.id.test_event_action_button)
    }

    abstract fun onEventClick(event: Toplink.BaseEvent)
    abstract fun onActionButtonOnEventCardClick(event: Toplink.BaseEvent)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FeedHorizontalEventsAdapter.FeedHorizontalEventViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.event_card_list_item, parent, false)
        return FeedHorizontalEventViewHolder(view)
    }

    override fun onBindViewHolder(
        eventCardViewHolder: FeedHorizontalEventViewHolder,
        position: Int
    ) {
        // Leaves the recycled holder unchanged when there is no data or no item at this position.
        val event = getData()?.get(position) ?: return

        // Forces the container visible on every bind, whatever the holder showed before.
        eventCardViewHolder.eventCardContainer.visibility = View.VISIBLE
        eventCardViewHolder.name.text = event.englishName

        val isSession = (event is Toplink.Session)

        val eventDate = EventDetailsFragment.getEventPeriod(event)

        val context = App.instance

        // Virtual events use the fixed virtual-location string; Event items use their display city
        // and country, and other types use city(), which may be null.
        val city = if(event.isVirtual) {
            context.getString(R.string.virtual_event_location_text)
        } else if (event is Toplink.Event) {
            event.cityAndCountryToDisplay
        } else {
            event.city()
        }

        // With city "Paris" and period P, a physical event shows "Paris, P", a virtual non-session
        // shows the virtual-location text, a space and P with no comma, and a virtual session
        // shows P alone.
        if (isSession && event.isVirtual) {
            eventCardViewHolder.date.text = eventDate
        } else {
            if (city != null) {
                if (event.isVirtual) {
                    eventCardViewHolder.date.text = "$city $eventDate"
                } else {
                    eventCardViewHolder.date.text = "$city, $eventDate"
                }
            } else {
                eventCardViewHolder.date.text = eventDate
            }
        }

        val url = event.photoUrl()

        ImageUtils.loadImage(
            eventCardViewHolder.image,
            url,
            R.drawable.event_card_placeholder,
            R.drawable.event_card_placeholder
        )

        val isEvent = (event is Toplink.Event)

        // For Event items, the event's own registrationStatus comes first, and
        // getOpportunityStatus is used only when that is null; a null result hides the label.
        if (isEvent) {
            val eventRegisteredStatus =
                event.registrationStatus
                    ?: (event as Toplink.Event).getOpportunityStatus()
            if (eventRegisteredStatus == null) {
                eventCardViewHolder.registeredTV.visibility = View.GONE
            } else {
                eventCardViewHolder.registeredTV.visibility = View.VISIBLE
                eventCardViewHolder.registeredTV.text = eventRegisteredStatus
            }
        } else {
            // In this branch isEvent is false, so the status is always null and the label is
            // always hidden.
            val eventRegisteredStatus =
                if (isEvent) (event as Toplink.Event).getOpportunityStatus() else null
            if (eventRegisteredStatus == null) {
                eventCardViewHolder.registeredTV.visibility = View.GONE
            } else {
                eventCardViewHolder.registeredTV.visibility = View.VISIBLE
                eventCardViewHolder.registeredTV.text = eventRegisteredStatus
            }
        }

        // The "Community Meeting" type always gets "see details", even when virtualCongressCenter
        // is true; other Events get "join" only when that flag is exactly true.
        if (isEvent) {
            if ((event as Toplink.Event).type == "Community Meeting"){
                eventCardViewHolder.actionButton.text = context.getString(R.string.see_details)
            } else if ((event as Toplink.Event).virtualCongressCenter == true){
                eventCardViewHolder.actionButton.text = context.getString(R.string.join_event)
            } else {
                eventCardViewHolder.actionButton.text = context.getString(R.string.see_details)
            }
        } else {
            eventCardViewHolder.actionButton.text = context.getString(R.string.see_details)
        }

        // The whole card and its action button report to separate callbacks, so a button tap does
        // not also fire onEventClick.
        eventCardViewHolder.itemView.setOnClickListener {
            onEventClick(event)
        }
        eventCardViewHolder.actionButton.setOnClickListener {
            onActionButtonOnEventCardClick(event)
        }
    }
}
