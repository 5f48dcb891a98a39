/*
 * Shows a list of events in a RecyclerView, where each row is one of three kinds: the shared
 * EMPTY_CONTENT placeholder, a section header, or an event card. getItemViewType picks the kind
 * for a position, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * works out the kind again to fill that holder. Event cards show an image, a title, a subtitle
 * made of the period and the place, a day and month, and optional registration and type chips. A
 * tap on a card goes to onEventClick, which each subclass must implement; the list itself is the
 * data held by the base adapter.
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
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder

abstract class EventsWithChipFiltersAdapter( data: ArrayList<Toplink.BaseEvent>) :
    RecyclerViewArrayListAdapter<Toplink.BaseEvent, RecyclerView.ViewHolder>(data) {

    /**
     * The three type values must stay distinct, because both onCreateViewHolder and
     * onBindViewHolder choose their branch by comparing against them.
     */
    companion object {
        val TYPE_HEADER = 0
        val TYPE_EMPTY_CONTENT = 1
        val TYPE_PROPER_DATA = 2
        /**
         * A header row is an ordinary BaseEvent whose id equals this marker string, and its name
         * becomes the header text.
         */
        val ITEM_TYPE_HEADER_EVENT_LIST = "Header event list"
    }

    /**
     * The identity check on EMPTY_CONTENT runs first, so the placeholder is shown as an empty row
     * even if its id matched the header marker. Any other item becomes an event card; for example,
     * the list [header, event, event] maps to 0, 2, 2.
     */
    override fun getItemViewType(position: Int): Int {
        val currentItem = data!![position]
        if (currentItem === Toplink.Event.EMPTY_CONTENT) {
            return TYPE_EMPTY_CONTENT
        }
        else if (currentItem.id == ITEM_TYPE_HEADER_EVENT_LIST) {
            return TYPE_HEADER
        }
        else {
            return TYPE_PROPER_DATA
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == TYPE_EMPTY_CONTENT) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_feed_view, parent, false)
            view.visibility = View.VISIBLE
            return EmptyContentViewHolder(view)
        }
        else if(viewType == TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.events_with_chip_filters_list_section_header, parent, false)
            return EventsWithChipFiltersAdapter.HeaderViewHolder(view)
        }
        else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.events_with_chip_filters_list_item, parent, false)
            return EventsWithChipFiltersViewHolder(view)
        }
    }

    /**
     * The type is recomputed from the position, so the casts below are valid only while
     * getItemViewType returns the same type it returned when this holder was created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == TYPE_EMPTY_CONTENT) {
            holder as EmptyContentViewHolder
            holder.textView.setText(R.string.no_content_do_display)
            holder.itemView.visibility = View.VISIBLE
        }
        else if(type == TYPE_HEADER) {
            data?.let { data->
                data[position]?.let {item ->
                    holder as EventsWithChipFiltersAdapter.HeaderViewHolder
                    holder.headerTextView.setText(item.name)
                }
            }

        }
        else {
            data?.let { data->
                data[position]?.let {item ->

                    holder as EventsWithChipFiltersViewHolder
                    ImageUtils.loadImage(holder.backgroundImage, item.photoUrl(), R.drawable.event_card_placeholder)

                    // Falls back to name when englishName is null.
                    holder.title.setText(item.englishName ?: item.name)

                    val eventPeriod = EventDetailsFragment.getEventPeriod(item)

                    // A virtual event shows the virtual-meeting text instead of any city. A
                    // Toplink.Event uses its combined city-and-country text, and other event kinds
                    // use city().
                    val city = if(item.isVirtual)
                        App.instance.getString(R.string.virtual_meeting)
                    else if (item is Toplink.Event)
                        item.cityAndCountryToDisplay
                    else
                        item.city()

                    // With period P and city C the subtitle reads "P | C"; a null city leaves just
                    // P.
                    holder.subtitle.setText((city?.let { "$eventPeriod | $it" }) ?: eventPeriod)

                    // If the start date cannot be read, day and month are cleared so this recycled
                    // view shows nothing from the previous item bound to it.
                    kotlin.runCatching {
                        val startDate = item.startDate()
                        val pairOfDateToDisplay = EventDetailsFragment.getDayAndMonth3LettersForEventStart(startDate)
                        (holder as? EventsWithChipFiltersViewHolder)?.day?.text = pairOfDateToDisplay.first
                        (holder as? EventsWithChipFiltersViewHolder)?.month?.text = pairOfDateToDisplay.second
                    }.onFailure {
                        holder.day.text = ""
                        holder.month.text = ""
                    }

                    // Both branches below set the registration chip's visibility, so a recycled
                    // row never keeps the chip state of an earlier item.
                    var opportunityStatus:String?

                    val isGalnotroEvent = item is Toplink.Event
                    // handle the event registration status chip
                    if (isGalnotroEvent) {
                        // registrationStatus takes precedence over getOpportunityStatus(), and the
                        // chip is shown only when one of them is non-null.
                        opportunityStatus = (item as Toplink.Event).registrationStatus ?: item.getOpportunityStatus()
                        if (opportunityStatus != null) {
                            holder.eventRegistrationContainer.visibility = View.VISIBLE
                            holder.eventRegistration.setText(opportunityStatus)
                        } else {
                            holder.eventRegistrationContainer.visibility = View.GONE
                        }
                    } else {
                        // isGalnotroEvent is false here, so opportunityStatus is always null and
                        // the chip is hidden.
                        opportunityStatus = if(isGalnotroEvent) (item as Toplink.Event).getOpportunityStatus() else null
                        if (opportunityStatus != null) {
                            holder.eventRegistrationContainer.visibility = View.VISIBLE
                            holder.eventRegistration.setText(opportunityStatus)
                        } else {
                            holder.eventRegistrationContainer.visibility = View.GONE
                        }
                    }

                    // handle the event type chip
                    if (isGalnotroEvent) {
                        // Only the two listed type strings show a chip, with that same text; any
                        // other value, including null, hides it.
                        val eventType = (item as Toplink.Event).type
                        when (eventType) {
                            "Affiliated Event" -> {
                                holder.eventTypeContainer.visibility = View.VISIBLE
                                holder.eventType.setText("Affiliated Event")
                            }
                            "Community Meeting" -> {
                                holder.eventTypeContainer.visibility = View.VISIBLE
                                holder.eventType.setText("Community Meeting")
                            }
                            else -> holder.eventTypeContainer.visibility = View.GONE
                        }
                    } else if(item is Toplink.Session) {
                        holder.eventTypeContainer.visibility = View.VISIBLE
                        holder.eventType.setText("Community Meeting")
                    }

                    // The listener is set on every bind, so a tap reports the item currently bound
                    // to this recycled row rather than an earlier one.
                    holder.itemView.setOnClickListener {
                        onEventClick(item)
                    }
                }
            }

        }
    }

    /**
     * Called with the bound item when an event card is tapped; header and empty rows get no click
     * listener from this adapter.
     */
    abstract fun onEventClick(event: Toplink.BaseEvent)

    /**
     * The view lookups run once, when the holder is created, so each bind reuses the same
     * references.
     */
    class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var headerTextView: TextView = itemView.findViewById(R.id.header_textview)
    }

    class EventsWithChipFiltersViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var backgroundImage: ImageView = itemView.findViewById(R.id.background_image)
        var title: TextView = itemView.findViewById(R.id.title)
        var subtitle: TextView = itemView.findViewById(R.id.subtitle)

        var day: TextView = itemView.findViewById(R.id.date_day)
        var month: TextView = itemView.findViewById(R.id.date_month)

        var eventRegistration: TextView = itemView.findViewById(R.id.event_registration)
        var eventType: TextView = itemView.findViewById(R.id.event_type)
        var eventTypeContainer: View = itemView.findViewById(R.id.event_type_container)
        var eventRegistrationContainer: View = itemView.findViewById(R.id.event_registration_container)
    }
}
