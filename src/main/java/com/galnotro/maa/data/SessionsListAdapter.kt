/*
 * Feeds a RecyclerView with a list of sessions. The list can start with a timezone header row, and
 * it mixes in section header rows, logistic (registration) rows and session rows. When the header
 * is on, adapter positions sit one ahead of data indices, and getDataIndex maps them back.
 * getItemViewType picks each row type from the session's format, and onBindViewHolder asks for
 * that type again to choose how to fill the holder. Tapping a session row opens a paged detail
 * fragment with index-aligned lists built from every entry in the data that has an id.
 */
package com.galnotro.maa.data

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ToplinkUtils.inflate
import com.galnotro.maa.common.strikeThru
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.SessionPagerDetailFragment

/**
 * trackerOrigin and textFilter are used only when a session row is tapped, where they are handed
 * to the detail fragment. isTimezoneHeaderEnabled adds one extra row at position 0.
 */
open class SessionsListAdapter(
    data: ArrayList<Toplink.Session>? = null,
    val isTimezoneHeaderEnabled: Boolean = false,
    val trackerOrigin: String,
    val textFilter: String? = null
) :
    RecyclerViewArrayListAdapter<Toplink.Session, RecyclerView.ViewHolder>(data) {

    companion object {
        /**
         * HEADER and LOGISTIC are compared against Session.format to decide whether an entry
         * becomes a section header row or a registration row instead of a session row.
         */
        val CLASS: String = SessionsListAdapter::class.java.name
        val HEADER: String = "$CLASS.header"
        val LOGISTIC: String = "$CLASS.logistic"

        /**
         * View type ids shared by getItemViewType, onCreateViewHolder and onBindViewHolder; any id
         * not listed here is inflated as a session row.
         */
        const val TYPE_TIMEZONE_HEADER = 0
        const val TYPE_SECTION_HEADER = 1
        const val TYPE_ITEM = 2
        const val TYPE_LOGISTIC = 3
    }

    /**
     * The colors are resolved once, when the adapter is built, from App.instance, so the
     * application must be set up before the adapter is constructed; they fill the session state
     * indicator.
     */
    private val colorYellow =
        App.instance.resources.getColor(R.color.session_state_yellow, null)
    private val colorGreen =
        App.instance.resources.getColor(R.color.session_state_green, null)
    private val colorRed =
        App.instance.resources.getColor(R.color.session_state_red, null)
    private val colorBlack =
        App.instance.resources.getColor(R.color.gray_blue_most_used_new_font_color, null)

    /**
     * Computed once at construction and never refreshed. A loaded event whose format is "Virtual"
     * counts the same as no event, so both cases show the device label instead of the event
     * timezone.
     */
    private val timezoneText = if (isTimezoneHeaderEnabled) {
        val event = CurrentEvent.load().let {
            if (it != null && it.format != "Virtual") {
                return@let it
            }
            return@let null
        }

        val timezone = event?.timezone ?: App.instance.getString(R.string.your_device)
        App.instance.getString(R.string.timezone_header_text, timezone)
    } else {
        null
    }

    override fun getItemViewType(position: Int): Int {
        // The header shows only when there is data, matching getItemCount, which returns 0 for an
        // empty list even with the header on.
        if (isTimezoneHeaderEnabled && position == 0 && !this.data.isNullOrEmpty()) {
            return TYPE_TIMEZONE_HEADER
        }

        // getOrNull returns null for an index outside the list, and a null session falls through
        // to TYPE_ITEM.
        val session = this.data?.getOrNull(getDataIndex(position))
        return when (session?.format) {
            HEADER -> TYPE_SECTION_HEADER
            LOGISTIC -> TYPE_LOGISTIC
            else -> TYPE_ITEM
        }
    }

    /**
     * Example: 5 sessions with the header on give 6 rows, with the header off 5 rows; a null or
     * empty list gives 0 rows either way.
     */
    override fun getItemCount() = this.data?.takeUnless { it.isEmpty() }?.let {
        it.size + if (isTimezoneHeaderEnabled) 1 else 0
    } ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TIMEZONE_HEADER -> HeaderViewHolder(
                parent.inflate(R.layout.timezone_header)
            )

            TYPE_SECTION_HEADER -> SectionHeaderViewHolder(
                parent.inflate(R.layout.session_list_section_header)
            )

            TYPE_LOGISTIC -> RegistrationViewHolder(
                parent.inflate(R.layout.agenda_registration_list_item)
            )

            else -> SessionViewHolder(
                parent.inflate(R.layout.session_list_item)
            )
        }
    }

    /**
     * Example: with the header on, position 3 reads data index 2. Position 0 would give -1, but
     * that position is always typed as the header and never read through this.
     */
    private fun getDataIndex(position: Int): Int {
        return if (isTimezoneHeaderEnabled) position - 1 else position
    }

    /**
     * The holder is cast to the class that onCreateViewHolder made for the same view type, so both
     * methods must keep the same type-to-holder mapping.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_TIMEZONE_HEADER -> {
                val timezoneValue = this.timezoneText

                holder as HeaderViewHolder
                holder.text.text = timezoneValue
            }
            TYPE_SECTION_HEADER -> {
                // A missing entry returns early, and the recycled holder keeps whatever it last
                // showed.
                val section = this.data?.getOrNull(getDataIndex(position)) ?: return

                holder as SectionHeaderViewHolder
                holder.title.text = section.name
            }
            TYPE_LOGISTIC -> {
                // Logistic rows need a registrationItem; without one the bind is skipped.
                val item = this.data?.getOrNull(getDataIndex(position))?.registrationItem ?: return

                holder as RegistrationViewHolder

                holder.image.setImageResource(item.iconResId)
                holder.title.setText(item.titleResId)

                val subtitleTextView = holder.subtitle
                // The subtitle view is nullable because findViewById may not find it in the
                // inflated layout.
                if (subtitleTextView != null) {
                    subtitleTextView.text = item.subtitle
                    item.drawableResId?.let {
                        subtitleTextView.setCompoundDrawablesWithIntrinsicBounds(
                            it,
                            0,
                            0,
                            0
                        )
                    }
                    // The same color is applied to both the subtitle text and its start drawable
                    // tint, so the icon and the text match.
                    item.colorResId?.let {
                        subtitleTextView.setTextColor(App.instance.getColor(it))
                        TextViewCompat.setCompoundDrawableTintList(
                            subtitleTextView,
                            ColorStateList.valueOf(App.instance.getColor(it))
                        )
                    }
                }

                // The divider is hidden on the last row and on any row followed by a section
                // header. Example: with itemCount 5, position 4 gets INVISIBLE, which keeps the
                // row height unchanged.
                holder.divider.visibility =
                    if (position != itemCount - 1 && getItemViewType(position + 1) != TYPE_SECTION_HEADER) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }

            }
            TYPE_ITEM -> {
                val item = this.data?.getOrNull(getDataIndex(position)) ?: return

                holder as SessionViewHolder
                holder.name.text = item.name
                strikeThru(holder.name, item.cancelled)



                // Start time is parsed with dateFormatter1 first; if that throws, the code
                // switches to dateFormatter2. If the second parse also throws, the exception
                // leaves onBindViewHolder.
                var dateFormat = item.dateFormatter1
                val zonedDateTimeStart = item.startDatetime?.let {
                    try {
                        dateFormat.parse(it)
                    } catch (ex:Exception){
                        // the fallback formatter is also used for the end time and the output pattern
                        dateFormat = item.dateFormatter2
                        dateFormat.parse(it)
                    }
                }
                // The end time uses whichever formatter parsed the start. With a null
                // startDatetime that is still dateFormatter1.
                val zonedDateTimeEnd = item.endDatetime?.let { dateFormat.parse(it) }
                // The pattern changes only after both parses, because the same formatter object
                // both reads the input and writes the output. A 9:05 start then shows as "09:05".
                dateFormat.applyPattern("HH:mm")

                val timeStartString =
                    zonedDateTimeStart?.let { dateFormat.format(zonedDateTimeStart) }
                val timeEndString =
                    zonedDateTimeEnd?.let { dateFormat.format(zonedDateTimeEnd) }

                holder.timeStart.text = timeStartString
                holder.timeEnd.text = timeEndString

                // Virtual sessions always show the globe icon and fixed text and ignore location()
                // entirely.
                if (item.type == "Virtual") {
                    holder.location.visibility = View.VISIBLE
                    holder.locationIcon.visibility = View.VISIBLE
                    holder.locationIcon.setImageResource(R.drawable.outline_public_24)
                    holder.location.text =
                        App.instance.getString(R.string.virtual_session)
                } else {
                    // Hybrid sessions wrap the location in the location_plus_online string; other
                    // types show location() as it is.
                    val address =
                        item.location()?.let {
                            if (item.type == "Hybrid") {
                                App.instance
                                    .getString(R.string.location_plus_online, it)
                            } else {
                                it
                            }
                        }
                    if (!address.isNullOrBlank()) {
                        holder.locationIcon.visibility = View.VISIBLE
                        holder.locationIcon.setImageResource(R.drawable.icon_session_location)

                        holder.location.visibility = View.VISIBLE
                        holder.location.text = address
                    } else {
                        // INVISIBLE instead of GONE keeps the location line's space, so row
                        // heights stay the same.
                        holder.locationIcon.visibility = View.INVISIBLE
                        holder.location.visibility = View.INVISIBLE
                    }
                }
                strikeThru(holder.location, item.cancelled)

                // When there is no cell message, the role line is removed with GONE.
                item.cellMessage()?.let {
                    holder.sessionRole.visibility = View.VISIBLE
                    holder.sessionRole.text = it
                } ?: run {
                    holder.sessionRole.visibility = View.GONE
                }

                // The organiser is shown only when organizers_2 is non-blank and partnerOrganized
                // is true; otherwise it is GONE.
                val partnerName = item.organizers_2?.takeUnless { it.isBlank() }
                if (!partnerName.isNullOrBlank() && item.partnerOrganized) {
                    holder.organiser.text =
                        App.instance.getString(R.string.by_organiser, partnerName)
                    strikeThru(holder.organiser, item.cancelled)
                    holder.organiser.visibility = View.VISIBLE
                } else {
                    holder.organiser.visibility = View.GONE
                }

                // indicatorColor stays null unless the role color matched, and that null is what
                // hides the indicator below. Cancelled sessions skip the role check and always get
                // a visible red bar.
                var indicatorColor:Int? = null
                val contentVisibility = when {
                    item.cancelled -> {
                        holder.stateIndicator.setBackgroundColor(colorRed)
                        View.VISIBLE
                    }
                    else -> {
                        // Only "yellow", "green" and "red" map to a color. Any other value, or a
                        // null role, leaves the background as it was and the indicator INVISIBLE.
                        val sessionColor = item.role?.color
                        when (sessionColor) {
                            "yellow" -> {
                                indicatorColor = colorYellow
                                colorYellow
                            }
                            "green" -> {
                                indicatorColor = colorGreen
                                colorGreen
                            }
                            "red" -> {
                                indicatorColor = colorRed
                                colorRed
                            }
                            else -> null
                        }?.let { color ->
                            holder.stateIndicator.setBackgroundColor(color)
                        }
                        View.VISIBLE.takeIf { indicatorColor != null } ?: View.INVISIBLE
                    }
                }
                holder.stateIndicator.visibility = contentVisibility

                // Same divider rule as the logistic rows: hidden on the last row and before a
                // section header.
                holder.divider.visibility =
                    if (position != itemCount - 1 && getItemViewType(position + 1) != TYPE_SECTION_HEADER) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }

                // A new listener is set on every bind, so it captures the item currently bound to
                // this holder.
                holder.itemView.setOnClickListener {
                    // Every entry with a non-empty id is kept, whatever its format. The five lists
                    // share one order, so index i in each describes the same session for the
                    // pager.
                    this.data
                        ?.filter {
                            !it.id.isNullOrEmpty()
                        }
                        ?.let {
                            val ids = it.mapTo(ArrayList()) { filteredSession -> filteredSession.id }
                            val names = it.mapTo(ArrayList()) { filteredSession ->
                                filteredSession.englishName
                            }
                            val tiers = it.mapTo(ArrayList()) { filteredSession ->
                                filteredSession.tier
                            }
                            val formats = it.mapTo(ArrayList()) { filteredSession ->
                                filteredSession.format
                            }
                            val recordTypes = it.mapTo(ArrayList()) { filteredSession ->
                                filteredSession.recordType
                            }

                            (holder.itemView.context as MainActivity?)?.showFragment(
                                SessionPagerDetailFragment.newInstance(
                                    item.id,
                                    trackerOrigin,
                                    textFilter,
                                    ids,
                                    names,
                                    tiers,
                                    formats,
                                    recordTypes
                                ),
                                SessionPagerDetailFragment.TAG,
                                true
                            )
                        }
                }
            }
        }
    }

    /**
     * Each holder looks up its views once at creation, so binding only sets values on them.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById( R.id.text)
    }

    class RegistrationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById( R.id.image)
        val title: TextView = itemView.findViewById( R.id.title)
        /**
         * Nullable because findViewById may not find a subtitle in the inflated layout; the bind
         * checks for this before using it.
         */
        val subtitle: TextView? = itemView.findViewById( R.id.subtitle)
        val divider: View = itemView.findViewById( R.id.divider)
    }

    class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById( R.id.section_title)
    }

    /**
     * The view ids here must exist in session_list_item, because every field except none is
     * declared non-null.
     */
    class SessionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById( R.id.session_name)
        val timeStart: TextView = itemView.findViewById( R.id.session_time_start)
        val timeEnd: TextView = itemView.findViewById( R.id.session_time_end)
        val location: TextView = itemView.findViewById( R.id.session_location)
        val locationIcon: ImageView = itemView.findViewById(R.id.session_location_icon)
        val organiser: TextView = itemView.findViewById( R.id.session_organiser)
        val seatsAvailableLabel: TextView = itemView.findViewById(R.id.session_seats_available_label)
        val seatsAvailable: TextView = itemView.findViewById( R.id.session_seats_available)
        val stateIndicator: View = itemView.findViewById( R.id.session_state_indicator)
        val divider: View = itemView.findViewById( R.id.session_divider)
        val sessionRole: TextView = itemView.findViewById( R.id.session_role)
    }
}
