/*
 * Binds agenda rows from a database cursor into RecyclerView list items, showing a name, a
 * two-line start/end time, a location or virtual-session label, an organiser line, a note icon,
 * and a coloured state indicator with an invitation message. The abstract adapter inflates
 * session_list_item into a ViewHolder that caches the child views and prepares a tinted arrow for
 * the organiser line. onBindViewHolder moves the shared cursor to the row position before reading
 * columns by name. The companion's setIndicator reads role columns from that same row, so it must
 * run only after the cursor is positioned. The cancelled flag is passed to strikeThru for the
 * name, date and location.
 */
package com.galnotro.maa.data

import android.database.Cursor
import android.graphics.PorterDuff
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.strikeThru
import com.galnotro.maa.ui.widgets.CustomTypefaceSpan
import com.galnotro.maa.ui.widgets.GravityCompoundDrawable

import java.text.SimpleDateFormat

/**
 * Every column read by name below must exist in the cursor: getColumnIndex returns -1 for an
 * unknown column, and getString would then be asked for index -1.
 */
abstract class AgendaItemCursorAdapter(cursor: Cursor) : CursorAdapter<AgendaItemCursorAdapter.ViewHolder>(cursor, true) {
    override fun getViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        LayoutInflater.from(parent.context).inflate(R.layout.session_list_item, parent, false).let {
            ViewHolder(it)
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With a null cursor nothing is bound, so a recycled holder keeps whatever the previous
        // row left in it.
        cursor?.let { cursor ->
            cursor.moveToPosition(position)

            // The comparison is exact and case-sensitive, and a null status counts as not
            // cancelled.
            val cancelled = cursor.getString(cursor.getColumnIndex("agendaItem_status")) == "Cancelled"

            holder.name.text = cursor.getString(cursor.getColumnIndex("agendaItem_name"))
            holder.name.strikeThru(cancelled)

            // Community sessions carry a time zone offset in their timestamps
            val dateFormatPattern = if (cursor.getString(cursor.getColumnIndex("agendaItem_recordType")) == "Community_Session") {
                "yyyy'-'MM'-'dd'T'HH':'mm':'ssZ"
            } else {
                "yyyy'-'MM'-'dd'T'HH':'mm':'ss"
            }

            // The trailing Z parses a numeric offset, and timeLocal formats in the device zone.
            // For example, "2021-05-04T09:30:00+0100" shows as 08:30 on a device set to UTC, while
            // patterns without Z read the stored time as already local.
            val dateLocal = SimpleDateFormat(dateFormatPattern, LocaleUtils.locale)
            val timeLocal = SimpleDateFormat("HH:mm", LocaleUtils.locale)

            val startTimeStr = cursor.getString(cursor.getColumnIndex("agendaItem_startDatetime"))
            val startTime = startTimeStr?.let {
                // A null column gives a null time, but a string that doesn't match the pattern
                // makes parse throw ParseException.
                timeLocal.format(dateLocal.parse(startTimeStr))
            }

            val endTimeStr = cursor.getString(cursor.getColumnIndex("agendaItem_endDatetime"))
            val endTime = endTimeStr?.let {
                timeLocal.format(dateLocal.parse(endTimeStr))
            }
            // Both times are needed; if either is missing, the date view is cleared.
            if (!startTime.isNullOrBlank() && !endTime.isNullOrBlank()) {
                val startTimeStr = "$startTime"
                val endTimeStr = "$endTime"
                // For example, "09:30\n10:30" puts the start time on the first line and the end
                // time on the second.
                val result = startTimeStr + "\n" + endTimeStr

                val spannableString = SpannableString(result)
                val face = Utils.TypeFaceFonts.AvenirMedium()
                val customTypefaceSpan = CustomTypefaceSpan(face)
                // The typeface span covers only the first line, from index 0 to the length of the
                // start time.
                spannableString.setSpan(customTypefaceSpan, 0, startTimeStr.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                // The size span also starts at index 0 and takes its length from the end time.
                // Both strings are in HH:mm form and have equal length, so the span enlarges the
                // first line.
                spannableString.setSpan(RelativeSizeSpan(1.2f), 0, endTimeStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                holder.date.setText(spannableString, TextView.BufferType.SPANNABLE)
                holder.date.strikeThru(cancelled)
            } else {
                holder.date.text = ""
            }

            val virtualSessionType = cursor.getString(cursor.getColumnIndex("agendaItem_virtualSessionType"))
            // Virtual sessions always show the video icon. A timezone value X adds " (X time
            // zone)" to the label, and a null timezone adds nothing.
            if (!virtualSessionType.isNullOrBlank())
            {
                holder.location.visibility = View.VISIBLE
                holder.locationIcon.visibility = View.VISIBLE
                holder.locationIcon.setImageResource(R.drawable.ic_video)
                val timezone = cursor.getString(cursor.getColumnIndex("agendaItem_timezone"))?.let { " ($it time zone)" } ?: ""
                val text = App.instance.getString(R.string.virtual_session) + timezone
                holder.location.text = text
            }
            else {
                val venueTypeFullLocation = Utils.getLocation(cursor, "agendaItem_fullLocation", "venue_primary")
                if (venueTypeFullLocation.isNullOrBlank()) {
                    // INVISIBLE hides the location but keeps its space, so the row height doesn't
                    // change.
                    holder.location.visibility = View.INVISIBLE
                    holder.locationIcon.visibility = View.INVISIBLE
                } else {
                    holder.locationIcon.visibility = View.VISIBLE
                    holder.locationIcon.setImageResource(R.drawable.icon_session_location)
                    holder.location.visibility = View.VISIBLE
                    holder.location.text = venueTypeFullLocation
                }
            }
            holder.location.strikeThru(cancelled)


            val tier = cursor.getString(cursor.getColumnIndex("agendaItem_tier"))
            val organisers = cursor.getString(cursor.getColumnIndex("organisers"))

            // Tier is compared as a string, so only "3" or "4" with a non-blank organisers value
            // shows the line.
            if (!organisers.isNullOrBlank() && tier != null && (tier == "3" || tier == "4")) {
                holder.tier.text = "Organised by $organisers"
                holder.tier.visibility = View.VISIBLE
            } else {
                // GONE, unlike INVISIBLE, frees the space the organiser line would take.
                holder.tier.visibility = View.GONE
            }

            val note = cursor.getString(cursor.getColumnIndex("sessionNote_note"))

            holder.note.visibility = if(!note.isNullOrBlank()) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // The cursor still sits at this row, which is where setIndicator reads the role
            // columns.
            setIndicator(cursor, holder.stateIndicator, holder.invitation)
        }
    }

    /**
     * Looks up the child views once for each inflated item, so binding does no repeated
     * findViewById calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.test_session_list_name)
        var date: TextView = itemView.findViewById(R.id.test_session_list_date)
        var location: TextView = itemView.findViewById(R.id.test_session_list_location)
        var locationIcon: ImageView = itemView.findViewById(R.id.session_list_location_icon)
        var invitation: TextView = itemView.findViewById(R.id.test_session_list_invitation)
        var tier: TextView = itemView.findViewById(R.id.test_session_list_tier)
        var note: ImageView = itemView.findViewById(R.id.test_session_list_note)
        var stateIndicator: ImageView = itemView.findViewById(R.id.test_session_list_state_indicator)

        init {
            val icRight = App.instance.resources.getDrawable(R.drawable.list_item_arrow_right)
            // SRC_ATOP tints the arrow's opaque pixels with the subtitle grey.
            icRight.setColorFilter(App.instance.resources.getColor(R.color.gray_list_item_subtitle), PorterDuff.Mode.SRC_ATOP)
            val sd = GravityCompoundDrawable(icRight)

            // Set bounds width and height according to the drawable's intrinsic size
            icRight.setBounds(0, 0, icRight.intrinsicWidth, icRight.intrinsicHeight)

            // setCompoundDrawables draws nothing unless bounds are set, so both the wrapper and
            // the wrapped arrow get the arrow's intrinsic size.
            sd.setBounds(0, 0, icRight.intrinsicWidth, icRight.intrinsicHeight)
            tier.setCompoundDrawables(sd, null, null, null)
        }
    }

    companion object {
        const val TYPE = "type"
        const val TYPE_AGENDA = "agenda"
        const val TYPE_BILATERAL = "bilateral"
        const val TYPE_PERSONAL_ENTRY = "personalEntry"
        const val TYPE_PROGRAMME = "programme"

        /**
         * Maps role_color to a background colour and an optional icon. A null or unlisted colour
         * leaves colorId null, which hides the indicator.
         */
        fun setIndicator(cursor: Cursor, indicator: ImageView?, invitation: TextView?) {
            var colorId: Int? = null
            var drawableId: Int? = null
            var invitationColorId = R.color.gray_list_item_subtitle

            val roleColorCode = cursor.getString(cursor.getColumnIndex("role_color"))
            val recordType = cursor.getString(cursor.getColumnIndex("agendaItem_recordType"))
            val roleStatus = cursor.getString(cursor.getColumnIndex("role_status"))
            val roleType = cursor.getString(cursor.getColumnIndex("role_type"))
            val roleBadge = cursor.getString(cursor.getColumnIndex("role_badge"))
            var roleMessage = cursor.getString(cursor.getColumnIndex("role_message"))

            // Only "orange" also changes the invitation text colour; every other case keeps it
            // grey.
            when (roleColorCode) {
                "orange" -> {
                    colorId = R.color.session_state_yellow
                    invitationColorId = R.color.session_state_yellow
                }
                "red_overlay" -> {
                    colorId = R.color.session_state_red
                }
                "blue" ->
                    colorId = R.color.session_state_blue
                "green" -> {
                    colorId = R.color.session_state_green
                    // A green row gets ic_alien only when the record is Private, the role is
                    // Confirmed and the role type isn't "Reserve a Seat". Otherwise it gets
                    // ic_done.
                    drawableId = if (recordType == "Private" && roleStatus == "Confirmed" && roleType != "Reserve a Seat") {
                        R.drawable.ic_alien
                    } else {
                        R.drawable.ic_done
                    }
                }
            }

            indicator?.let {
                colorId?.let { color ->
                    it.setBackgroundColor(App.instance.resources.getColor(color))
                    drawableId?.let { drawable ->
                        Picasso.with(App.instance)
                                .load(drawable)
                                .into(indicator)
                    } ?: run {
                        // Cancelling any pending Picasso load stops an image requested for an
                        // earlier row from landing in this recycled view after it has been
                        // cleared.
                        Picasso.with(App.instance).cancelRequest(it)
                        it.setImageDrawable(null)
                    }
                    it.visibility = View.VISIBLE
                } ?: run {
                    it.visibility = View.GONE
                }
            }

            invitation?.let {
                roleMessage?.let {
                    // A "confirmed" badge suppresses the message, so the invitation view is hidden
                    // below.
                    if (roleBadge == "confirmed") {
                        roleMessage = null
                    }
                }

                roleMessage?.let { message ->
                    it.setTextColor(App.instance.resources.getColor(invitationColorId))
                    it.text = message
                    it.visibility = View.VISIBLE
                } ?: run {
                    // The invitation view is hidden when there is no message, or when the badge
                    // cleared it.
                    it.visibility = View.GONE
                }
            }
        }
    }

}
