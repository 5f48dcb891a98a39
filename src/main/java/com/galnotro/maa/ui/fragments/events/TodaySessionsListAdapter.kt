/*
 * Renders one list of Toplink.Session entries in which some entries are marker rows rather than
 * real sessions: an entry whose format equals one of the companion marker strings becomes a
 * timezone header, section header, live header or registration row, and anything else is drawn as
 * a session. getItemViewType turns the format into a view type, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder works the type out again from the data and
 * casts the holder to match. Registration and session rows look one position ahead to decide
 * whether their divider shows. Tapping a session row opens a pager fragment through MainActivity.
 */
package com.galnotro.maa.ui.fragments.events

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
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import java.util.Date

/**
 * trackerOrigin and textFilter are not used for drawing; they are only passed on to
 * SessionPagerDetailFragment.newInstance when a session row is tapped.
 */
class TodaySessionsListAdapter(
    data: ArrayList<Toplink.Session>? = null,
    val trackerOrigin: String,
    val textFilter: String? = null
) : RecyclerViewArrayListAdapter<Toplink.Session, RecyclerView.ViewHolder>(data) {

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.text)
    }

    class SessionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.session_name)
        val timeStart: TextView = itemView.findViewById(R.id.session_time_start)
        val timeEnd: TextView = itemView.findViewById(R.id.session_time_end)
        val location: TextView = itemView.findViewById(R.id.session_location)
        val locationIcon: ImageView = itemView.findViewById(R.id.session_location_icon)
        val organiser: TextView = itemView.findViewById(R.id.session_organiser)
        val stateIndicator: View = itemView.findViewById(R.id.session_state_indicator)
        val divider: View = itemView.findViewById(R.id.session_divider)
        val sessionRole: TextView = itemView.findViewById(R.id.session_role)
    }

    class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.section_title)
    }

    /**
     * Has no fields, so the live header layout is shown exactly as inflated and binding does
     * nothing.
     */
    class LiveSectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class RegistrationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.image)
        val title: TextView = itemView.findViewById(R.id.title)
        /**
         * Nullable because findViewById returns null when the inflated layout has no view with
         * this id; binding then skips all the subtitle styling.
         */
        val subtitle: TextView? = itemView.findViewById(R.id.subtitle)
        val divider: View = itemView.findViewById(R.id.divider)
    }

    /**
     * Uses the current event's timezone unless no event is loaded or the event's format is
     * "Virtual", in which case the your_device string is used, and puts the result into the
     * timezone header template. It is worked out again on every bind.
     */
    private fun timezoneText(): String {
        val currentEvent = CurrentEvent.load()
        val text =  (currentEvent?.takeIf { it.format != "Virtual" }?.timezone ?: App.instance.getString(R.string.your_device))
        return App.instance.getString(R.string.timezone_header_text, text)
    }

    /**
     * A null list or a position out of range gives a null format and so TYPE_ITEM. The marker
     * strings start with the adapter's class name, so a plain format such as "Virtual" falls
     * through to TYPE_ITEM.
     */
    override fun getItemViewType(position: Int): Int =
        when(data?.getOrNull(position)?.format) {
            TIMEZONE_HEADER -> TYPE_TIMEZONE_HEADER
            HEADER -> TYPE_SECTION_HEADER
            LIVE_HEADER -> TYPE_LIVE_SECTION_HEADER
            LOGISTIC -> TYPE_LOGISTIC
            else -> TYPE_ITEM
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The else branch covers TYPE_ITEM and any other type number.
        return when (viewType) {
            TYPE_TIMEZONE_HEADER ->
                HeaderViewHolder(parent.inflate(R.layout.timezone_header))
            TYPE_SECTION_HEADER ->
                SectionHeaderViewHolder(parent.inflate(R.layout.session_list_section_header))
            TYPE_LIVE_SECTION_HEADER ->
                LiveSectionHeaderViewHolder(parent.inflate(R.layout.session_list_live_section_header))
            TYPE_LOGISTIC ->
                RegistrationViewHolder(parent.inflate(R.layout.agenda_registration_list_item))
            else ->
                SessionViewHolder(parent.inflate(R.layout.session_list_item))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is recomputed from data rather than read from the holder, so each cast below
        // assumes the entry at this position has not changed type since the holder was created.
        when(getItemViewType(position)) {
            TYPE_TIMEZONE_HEADER -> (holder as HeaderViewHolder).text.text = timezoneText()
            TYPE_LIVE_SECTION_HEADER -> {}
            TYPE_SECTION_HEADER -> {
                data?.getOrNull(position)?.let { item ->
                    val vh = holder as SectionHeaderViewHolder
                    vh.title.text = item.name
                }
            }
            TYPE_LOGISTIC -> {
                data?.getOrNull(position)?.let { item ->
                    val vh = holder as RegistrationViewHolder

                    item.registrationItem?.let { registrationItem ->
                        vh.image.setImageResource(registrationItem.iconResId)
                        vh.title.setText(registrationItem.titleResId)

                        vh.subtitle?.let {
                            it.text = registrationItem.subtitle
                            // Both branches set the compound drawables, so a recycled view never
                            // keeps the icon of the row it showed before.
                            registrationItem.drawableResId?.let { drawableResId ->
                                it.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0)
                            } ?: it.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            // One colour tints both the text and the drawable. With no colour, the
                            // text falls back to colorBlack and the tint is cleared.
                            registrationItem.colorResId?.let { colorResId ->
                                it.setTextColor(App.instance.getColor(colorResId))
                                TextViewCompat.setCompoundDrawableTintList(
                                    it, ColorStateList.valueOf(App.instance.getColor(colorResId)))
                            } ?: run {
                                it.setTextColor(colorBlack)
                                TextViewCompat.setCompoundDrawableTintList(it, null)
                            }
                        }

                        // The divider is hidden on the last row and above a section header. For
                        // example, with itemCount 5, position 4 hides it. Checking the last row
                        // first keeps position + 1 in range. INVISIBLE still keeps the divider's
                        // space.
                        vh.divider.visibility = if (position == itemCount - 1 || getItemViewType(position + 1) == TYPE_SECTION_HEADER) View.INVISIBLE else View.VISIBLE
                    }
                }
            }
            else -> {
                data?.getOrNull(position)?.let { item ->
                    val vh = holder as SessionViewHolder

                    // A session with no end date counts as not past.
                    val isPast = item.endDate()?.before(Date()) ?: false

                    vh.name.text = item.name
                    val nameColorResId = if (isPast) R.color.gray_list_item_subtitle_1 else R.color.gray_list_item_title_1
                    vh.name.setTextColor(holder.itemView.context.getColor(nameColorResId))
                    vh.name.strikeThru(item.cancelled)

                    // The start time is parsed with dateFormatter1 first. If that throws,
                    // dateFormatter2 is used, and whichever succeeded is also used for the end
                    // time. An exception from the second parse is not caught here.
                    var formatter = item.dateFormatter1
                    val start = item.startDatetime?.let {
                        try {
                            formatter.parse(it)
                        } catch (e: Exception) {
                            formatter = item.dateFormatter2
                            formatter.parse(it)
                        }
                    }
                    val end = item.endDatetime?.let { formatter.parse(it) }
                    // applyPattern changes the formatter instance obtained from the item, so start
                    // and end are then written as hours and minutes, such as 09:30.
                    formatter.applyPattern("HH:mm")
                    val timeStart = start?.let(formatter::format)
                    val timeEnd = end?.let(formatter::format)
                    // Live comes first, so a live session is red even when its end time has
                    // passed.
                    val timeColor = if (item.isLive) {
                        R.color.red_magenta
                    } else if (isPast) {
                        R.color.gray_list_item_subtitle_1
                    } else {
                        R.color.gray_list_item_title_1
                    }
                    vh.timeStart.text = timeStart
                    vh.timeStart.setTextColor(holder.itemView.context.getColor(timeColor))
                    vh.timeEnd.text = timeEnd
                    vh.timeEnd.setTextColor(holder.itemView.context.getColor(timeColor))

                    // Virtual sessions always show the globe icon and fixed text and never call
                    // location().
                    if (item.type == "Virtual") {
                        vh.location.visibility = View.VISIBLE
                        vh.locationIcon.visibility = View.VISIBLE
                        vh.locationIcon.setImageResource(R.drawable.outline_public_24)
                        vh.location.text = App.instance.getString(R.string.virtual_session)
                    } else {
                        // For "Hybrid" the location is wrapped by the location_plus_online string.
                        // For other types it is used as is.
                        var location = item.location()?.let {
                            when (item.type) {
                                "Hybrid" -> App.instance.getString(R.string.location_plus_online, it)
                                else -> it
                            }
                        }
                        // A null or blank location hides both the icon and the text. INVISIBLE
                        // keeps the row height steady.
                        if (!location.isNullOrBlank()) {
                            vh.locationIcon.visibility = View.VISIBLE
                            vh.locationIcon.setImageResource(R.drawable.icon_session_location)
                            vh.location.visibility = View.VISIBLE
                            vh.location.text = location
                        } else {
                            vh.locationIcon.visibility = View.INVISIBLE
                            vh.location.visibility = View.INVISIBLE
                        }
                    }
                    vh.location.strikeThru(item.cancelled)

                    // specific session navigation item role description.
                    val role = item.cellMessage()

                    // GONE here, unlike the location, so the row collapses when there is no role
                    // message.
                    if (role != null) {
                        vh.sessionRole.visibility = View.VISIBLE
                        vh.sessionRole.text = role
                    } else {
                        vh.sessionRole.visibility = View.GONE
                    }

                    // The organiser shows only when organizers_2 has text and partnerOrganized is
                    // not false. A null partnerOrganized still shows it.
                    if (item.organizers_2.isNullOrBlank() || item.partnerOrganized == false) {
                        vh.organiser.visibility = View.GONE
                    } else {
                        vh.organiser.text = App.instance.getString(R.string.by_organiser, item.organizers_2)
                        vh.organiser.strikeThru(item.cancelled)
                        vh.organiser.visibility = View.VISIBLE
                    }

                    // Hidden first so a recycled row does not keep the previous indicator.
                    // Cancelled always shows red and overrides the role colour. A role colour
                    // other than red, yellow or green leaves the indicator hidden.
                    vh.stateIndicator.visibility = View.INVISIBLE
                    if (item.cancelled) {
                        vh.stateIndicator.setBackgroundColor(colorRed)
                        vh.stateIndicator.visibility = View.VISIBLE
                    } else {
                        item.role?.color?.let { colour ->
                            when (colour) {
                                "red" -> colorRed
                                "yellow" -> colorYellow
                                "green" -> colorGreen
                                else -> null
                            }
                        }?.let {
                            vh.stateIndicator.setBackgroundColor(it)
                            vh.stateIndicator.visibility = View.VISIBLE
                        }
                    }

                    vh.divider.visibility = if (position == itemCount - 1 || getItemViewType(position + 1) == TYPE_SECTION_HEADER) View.INVISIBLE else View.VISIBLE

                    // The listener is set on every bind and captures this row's item, so the
                    // tapped session is the one currently bound.
                    holder.itemView.setOnClickListener {
                        // only sessions with an id are handed to the pager
                        val filteredForIds = data?.filter {
                            it.id?.isNotEmpty() ?: false
                        }

                        filteredForIds?.let { filteredIds ->
                            val ids = ArrayList(filteredIds.map { it.id })
                            val names = ArrayList(filteredIds.map { it.englishName })
                            val tiers = ArrayList(filteredIds.map { it.tier })
                            val formats = ArrayList(filteredIds.map { it.format })
                            val recordTypes = ArrayList(filteredIds.map { it.recordType })

                            // item.id is passed as the session to show, together with the filtered
                            // lists.
                            val fragment = SessionPagerDetailFragment.newInstance(
                                item.id, trackerOrigin, textFilter,
                                ids, names, tiers, formats, recordTypes
                            )

                            (holder.itemView.context as MainActivity?)?.showFragment(
                                fragment, SessionPagerDetailFragment.TAG, true)

                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The fully qualified class name, used as the prefix for the four marker format strings
         * below.
         */
        val CLASS: String = TodaySessionsListAdapter::class.java.name
        val TIMEZONE_HEADER = "$CLASS.timezoneHeader"
        val HEADER = "$CLASS.header"
        val LIVE_HEADER = "$CLASS.liveHeader"
        val LOGISTIC = "$CLASS.logistic"
        /**
         * These view type numbers only need to be distinct from each other, since they are matched
         * only within this adapter.
         */
        const val TYPE_TIMEZONE_HEADER = 0
        const val TYPE_SECTION_HEADER = 1
        const val TYPE_LIVE_SECTION_HEADER = 2
        const val TYPE_ITEM = 3
        const val TYPE_LOGISTIC = 4
    }

    /**
     * Each colour is read once per adapter instance from the application resources with a null
     * theme. They are declared after the companion object but still resolve when the adapter is
     * constructed.
     */
    private val colorRed = App.instance.resources.getColor(R.color.session_state_red, null)
    private val colorYellow = App.instance.resources.getColor(R.color.session_state_yellow, null)
    private val colorGreen = App.instance.resources.getColor(R.color.session_state_green, null)
    private val colorBlack = App.instance.resources.getColor(R.color.gray_blue_most_used_new_font_color, null)

}
