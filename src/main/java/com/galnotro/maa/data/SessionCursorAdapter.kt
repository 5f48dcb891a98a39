/*
 * Binds session rows from a cursor into list items for subclasses of this abstract adapter.
 * getViewHolder inflates the item layout and caches its views in ViewHolder. onBindViewHolder
 * moves the cursor to the row and fills name, date, times, location, organiser and a coloured
 * state indicator, striking text through for cancelled sessions. The columns it reads, such as
 * organisers and role_color, match the projection built in SessionsCursorProvider.
 */
package com.galnotro.maa.data

import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.getSessionDateFormatter
import com.galnotro.maa.common.getSessionLocation
import com.galnotro.maa.common.strikeThru

abstract class SessionCursorAdapter(cursor: Cursor?, private val displayFullDate: Boolean) :
    CursorAdapter<SessionCursorAdapter.ViewHolder>(cursor, true) {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.session_name)
        val date: TextView = itemView.findViewById(R.id.session_date)
        val timeStart: TextView = itemView.findViewById(R.id.session_time_start)
        val timeEnd: TextView = itemView.findViewById(R.id.session_time_end)
        val location: TextView = itemView.findViewById(R.id.session_location)
        val locationIcon: ImageView = itemView.findViewById(R.id.session_location_icon)
        val organiser: TextView = itemView.findViewById(R.id.session_organiser)
        val stateIndicator: View = itemView.findViewById(R.id.session_state_indicator)
    }

    override fun getViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.session_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With no cursor the holder is left exactly as it was.
        cursor?.let { cursor ->
            cursor.moveToPosition(position)
            // Flags are text columns: only the exact string "true" counts, so null or any other
            // value reads as false.
            val cancelled = cursor.getString(cursor.getColumnIndex("session_cancelled")) == "true"
            val name = cursor.getString(cursor.getColumnIndex("session_name"))
            holder.name.text = name
            holder.name.strikeThru(cancelled)
            val startDateString = cursor.getString(cursor.getColumnIndex("session_startDatetime"))
            val endDateString = cursor.getString(cursor.getColumnIndex("session_endDatetime"))
            val recordType = cursor.getString(cursor.getColumnIndex("session_recordType"))
            val partnerOrganized = cursor.getString(cursor.getColumnIndex("session_partnerOrganized")) == "true"
            val sessionType = cursor.getString(cursor.getColumnIndex("session_type"))
            val sessionTimezone = cursor.getString(cursor.getColumnIndex("session_timezone"))
            val sessionTimezoneOffset = cursor.getString(cursor.getColumnIndex("session_timezoneOffset"))
            val eventFormat = cursor.getString(cursor.getColumnIndex("session_eventFormat"))
            val sessionEventTimezone = cursor.getString(cursor.getColumnIndex("session_eventTimezone"))
            val sessionEventTimezoneOffset = cursor.getString(cursor.getColumnIndex("session_eventTimezoneOffset"))
            // One formatter, built from the row's record type, session type, event format and
            // timezone fields, both parses the stored start and end strings and later formats them
            // for display.
            val dateFormatter = getSessionDateFormatter(recordType, sessionType, eventFormat, sessionTimezone,
                sessionTimezoneOffset, sessionEventTimezone,  sessionEventTimezoneOffset)
            // Parsing happens here, before the applyPattern calls below, so it uses the
            // formatter's original pattern; moving it after them would parse with a display
            // pattern. A null string leaves the date null and its text empty.
            val startDate = startDateString?.let { dateFormatter.parse(startDateString) }
            val endDate = endDateString?.let{ dateFormatter.parse(endDateString) }
            // The weekday-and-date line is filled and shown only for adapters built with
            // displayFullDate.
            if (displayFullDate) {
                dateFormatter.applyPattern("EEEE dd MMM")
                holder.date.text = startDate?.let { date ->  dateFormatter.format(date) }
                holder.date.visibility = View.VISIBLE
            }
            // HH gives zero-padded 24-hour hours, so a start at half past two in the afternoon
            // shows as "14:30".
            dateFormatter.applyPattern("HH:mm")
            holder.timeStart.text = startDate?.let { date -> dateFormatter.format(date) }
            holder.timeEnd.text = endDate?.let{ date -> dateFormatter.format(date) }
            // Virtual sessions show the outline_public_24 icon and the virtual_session text and
            // never read the location column.
            if (sessionType == "Virtual") {
                holder.location.visibility = View.VISIBLE
                holder.locationIcon.visibility = View.VISIBLE
                holder.locationIcon.setImageResource(R.drawable.outline_public_24)
                holder.location.text = App.instance.getString(R.string.virtual_session)
            } else {
                var sessionLocation: String? = getSessionLocation(cursor, "session_fullLocation")
                // Hybrid sessions get the resolved location wrapped in the location_plus_online
                // string; a null location stays null instead of becoming an online-only label.
                if (sessionLocation != null && sessionType == "Hybrid") {
                    sessionLocation = App.instance.getString(R.string.location_plus_online, sessionLocation)
                }
                // INVISIBLE keeps the space reserved for the location line, unlike the organiser
                // line below, which uses GONE.
                if (sessionLocation.isNullOrBlank()) {
                    holder.locationIcon.visibility = View.INVISIBLE
                    holder.location.visibility = View.INVISIBLE
                } else {
                    holder.locationIcon.visibility = View.VISIBLE
                    holder.locationIcon.setImageResource(R.drawable.icon_session_location)
                    holder.location.visibility = View.VISIBLE
                    holder.location.text = sessionLocation
                }
            }
            holder.location.strikeThru(cancelled)
            val organiser = cursor.getString(cursor.getColumnIndex("organisers"))
            // The organiser line appears only for partner-organised sessions with a non-blank
            // organisers string; otherwise GONE removes it from layout.
            if (organiser.isNullOrBlank() || !partnerOrganized) {
                holder.organiser.visibility = View.GONE
            } else {
                holder.organiser.text = App.instance.getString(R.string.by_organiser, organiser)
                holder.organiser.strikeThru(cancelled)
                holder.organiser.visibility = View.VISIBLE
            }
            // Cancellation wins over role colour, so a cancelled row is always red. Otherwise
            // role_color maps green, yellow and red to resource colours, and null or any other
            // value gives no colour.
            val indicatorColor =
                if (cancelled) colorRed else cursor.getString(cursor.getColumnIndex("role_color"))?.let { color ->
                        when (color) {
                            "green" -> colorGreen
                            "yellow" -> colorYellow
                            "red" -> colorRed
                            else -> null
                        }
                }
            // With no colour the indicator becomes INVISIBLE; with a colour it is painted and made
            // visible again, since a recycled holder may have been hidden earlier.
            holder.stateIndicator.run {
                indicatorColor?.let {
                    setBackgroundColor(it)
                    visibility = View.VISIBLE
                } ?: run { visibility = View.INVISIBLE }
            }
        }
    }

    /**
     * Colours are resolved once per adapter at construction, from the application's resources with
     * no theme.
     */
    private val colorYellow = App.instance.resources.getColor(R.color.session_state_yellow, null)
    private val colorGreen = App.instance.resources.getColor(R.color.session_state_green, null)
    private val colorRed = App.instance.resources.getColor(R.color.session_state_red, null)
    private val colorBlack = App.instance.resources.getColor(R.color.gray_blue_most_used_new_font_color, null)

    companion object {
        const val TYPE_PERSONAL_ENTRY = "personal_entry"
        const val TYPE_BILATERAL = "Bilateral"
    }
}
