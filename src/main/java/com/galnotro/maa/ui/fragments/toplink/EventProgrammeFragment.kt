/*
 * Shows one event's programme as a list of date headers and sessions, with a progress row while
 * loading and, when allowed, a "browse programme" row at the top. onViewCreated gets the parent
 * fragment's EventDetailsViewModel and its own EventProgrammeViewModel, builds an anonymous
 * ProgrammeAdapter, shows the progress row and asks for the programme of the event id in
 * ARG_EVENT_ID. When the observed programme arrives or fails, updateUI removes the progress row,
 * may prepend the browse row and gives the list to the adapter. goToProgramme moves the user to
 * the programme screen from either of two activities.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.displayAlertWithTitleMessageAndAction
import com.galnotro.maa.common.strikeThru
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder
import com.galnotro.maa.ui.fragments.base.ProgressViewHolder
import com.galnotro.maa.ui.fragments.dialogs.GoToProgrammeDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.ProgrammeFilterDialogFragment
import com.galnotro.maa.ui.fragments.events.ProgrammeAndAgendaTabFragment
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment

class EventProgrammeFragment : Fragment()
{
    companion object {
        private val CLASS = EventProgrammeFragment::class.java.name
        /**
         * Argument key for the event id, prefixed with this class's qualified name.
         */
        val ARG_EVENT_ID = "$CLASS.id"

        /**
         * Acts only when the activity is a ToplinkActivity or an EventsActivity, and does nothing
         * for any other activity. currentEvent is read only for tracking in the EventsActivity
         * branch.
         */
        fun goToProgramme(
            activity: Activity,
            currentEvent: CurrentEvent?
        ) {
            if (activity is ToplinkActivity) {
                val intent = Intent()
                intent.setClass(activity, EventsActivity::class.java)
                // With CLEAR_TOP, an EventsActivity already in the task comes forward with the
                // activities above it cleared, and the extra asks it to open the programme.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra(EventsActivity.ARG_GO_TO_PROGRAMME, true)
                activity.startActivity(intent)
                activity.overridePendingTransition(
                    R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right
                )
                // Finishing here keeps this ToplinkActivity off the back stack after the switch.
                activity.finish()
            } else if (activity is EventsActivity) {
                Tracker.track(
                    false, "Browse page",
                    "page", "Event",
                    "subpage", "Programme",
                    "eventId", currentEvent?.id,
                    "eventName", currentEvent?.englishName,
                    "entityId", currentEvent?.id,
                    "entityName", currentEvent?.englishName,
                    "entityType", "Event"
                )
                AppDataLoader.instance.load(AppDataLoader.ALL)
                val args = Bundle()
                args.putString(ProgrammeFilterDialogFragment.TODAY, ProgrammeFilterDialogFragment.TODAY)
                activity.navigateTo(ProgrammeAndAgendaTabFragment::class.java, args, MainActivity.LIST_TAG, null)
                // Selecting the bottom-navigation item keeps the highlighted tab matching the
                // fragment just shown.
                activity.bottomNavigation?.selectedItemId = R.id.action_programme
            }
        }
    }

    /**
     * Comes from the parent fragment's scope. It is null when there is no parent, and then the
     * browse row is never added and browse clicks return at once.
     */
    private var mEventDetailsViewModel: EventDetailsViewModel? = null
    private var mViewModel: EventProgrammeViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.event_programme, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mEventDetailsViewModel = parentFragment?.let {
            ViewModelProvider(it).get(EventDetailsViewModel::class.java)
        }

        val viewModel = ViewModelProvider(this).get(EventProgrammeViewModel::class.java)
        mViewModel = viewModel
        // Success and failure both end in updateUI, so on failure the rows come from getProgramme
        // just as on success.
        viewModel.observeProgramme(this, { programme -> updateUI() }, { exception -> updateUI() })

        val programme = view.findViewById<RecyclerView>(R.id.programme)
        programme?.let {
            it.layoutManager = LinearLayoutManager(context)
        }
        // Starts with null data. The showLoadMoreProgress(true) call below turns this into a
        // one-element list holding PROGRESS.
        val adapter = object : ProgrammeAdapter(null) {
            override fun onProgrammeClick(session: Toplink.Session) {
                val fragment = SessionDetailFragment.newInstance(session)
                (activity as MainActivity?)?.showDetail(fragment, false)
            }

            override fun onBrowseProgrammeClick() {
                // Does nothing until the parent's event is known.
                val event = mEventDetailsViewModel?.event ?: return
                val fragment = this@EventProgrammeFragment
                // An event that cannot switch into event mode only gets an alert whose callbacks
                // are empty lambdas.
                if (!event.canSwitchToEventMode()) {
                    val app = App.instance
                    displayAlertWithTitleMessageAndAction(
                        app,
                        app.resources.getString(R.string.cannot_switch_event_title),
                        app.resources.getString(R.string.cannot_switch_event_message),
                        {}
                    ) {}
                    return
                }
                val currentEvent = CurrentEvent.load()
                // If no current event is stored, or a different event is stored, this event
                // becomes current and a GoToProgrammeDialogFragment is shown, but only if a
                // fragment manager is available. If this event is already current, the user goes
                // straight to the programme.
                if (event.id != currentEvent?.id) {
                    CurrentEvent.switch(event)
                    fragment.fragmentManager?.let {
                        val dialog = GoToProgrammeDialogFragment()
                        dialog.show(it, null)
                    }
                } else fragment.activity?.let { activity ->
                    goToProgramme(activity, currentEvent)
                }
            }
        }
        programme?.adapter = adapter
        // The progress row is added before the load is requested, so updateUI has it to strip when
        // the result comes.
        adapter.showLoadMoreProgress(true)
        mViewModel?.loadEventProgramme(arguments?.getString(ARG_EVENT_ID))
    }

    /**
     * Does nothing if the view is gone or the RecyclerView has no ProgrammeAdapter. Stripping the
     * progress row first leaves the adapter's old list clean before it is replaced.
     */
    fun updateUI() {
        val programme = view?.findViewById<RecyclerView>(R.id.programme)
        (programme?.adapter as? ProgrammeAdapter)?.let { adapter ->
            adapter.showLoadMoreProgress(false)
            val programme = mViewModel?.getProgramme()
            // The browse row is added only to a non-empty list that does not already start with
            // that exact sentinel, so a repeat call on the same list adds no second row. For
            // example, ["Mon", s1] becomes [BROWSE_PROGRAMME, "Mon", s1] when the event can switch
            // modes.
            if (programme?.isEmpty() == false && programme[0] !== Toplink.Session.BROWSE_PROGRAMME) {
                mEventDetailsViewModel?.event?.let {
                    if (it.canSwitchToEventMode()) {
                        programme.add(0, Toplink.Session.BROWSE_PROGRAMME)
                    }
                }
            }
            // A null or empty programme ends up as a single empty-content row through the data
            // setter.
            adapter.data = programme
        }
    }

    /**
     * Rows are a mixed list: Strings are date headers, the Toplink.Session sentinels
     * EMPTY_CONTENT, PROGRESS and BROWSE_PROGRAMME mark special rows, and any other session is a
     * programme item. Subclasses supply the two click hooks.
     */
    abstract class ProgrammeAdapter(data: ArrayList<Any>?) : RecyclerView.Adapter<ViewHolder>() {

        companion object {
            const val TYPE_EMPTY_CONTENT = -1
            const val TYPE_BROWSE_PROGRAMME = 0
            const val TYPE_ITEM_DATE = 1
            const val TYPE_ITEM_PROGRAMME = 2
            private const val TYPE_PROGRESS = 3
        }

        var data: ArrayList<Any>? = data
            set(value) {
                // Through the setter, a null value becomes a new empty list and an empty list gets
                // one EMPTY_CONTENT row. The given list object is kept and changed in place, and
                // every assignment redraws all rows.
                field = if (value != null) value else ArrayList()
                if (field?.isEmpty() == true) field?.add(Toplink.Session.EMPTY_CONTENT)
                notifyDataSetChanged()
            }

        fun showLoadMoreProgress(display: Boolean) {
            // Adds at most one trailing PROGRESS row and removes only a trailing one. For example,
            // [EMPTY_CONTENT] with display=true becomes [EMPTY_CONTENT, PROGRESS]. [PROGRESS] with
            // display=false becomes [], which the setter turns into [EMPTY_CONTENT].
            val list = data ?: ArrayList<Any>()
            if (display) {
                if (list.isEmpty() || list.last() !== Toplink.Session.PROGRESS) list.add(Toplink.Session.PROGRESS)
            } else {
                if (list.isNotEmpty() && list.last() === Toplink.Session.PROGRESS) list.removeAt(list.lastIndex)
            }
            data = list
        }

        override fun getItemCount(): Int = data?.size ?: 0

        /**
         * Sentinel sessions are matched before the catch-all item case. A null entry or any other
         * type is shown as empty content.
         */
        override fun getItemViewType(position: Int): Int = when (val session = data?.get(position)) {
            is String -> TYPE_ITEM_DATE
            is Toplink.Session -> when (session) {
                Toplink.Session.EMPTY_CONTENT -> TYPE_EMPTY_CONTENT
                Toplink.Session.PROGRESS -> TYPE_PROGRESS
                Toplink.Session.BROWSE_PROGRAMME -> TYPE_BROWSE_PROGRAMME
                else -> TYPE_ITEM_PROGRAMME
            }
            else -> TYPE_EMPTY_CONTENT
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder = when (type) {
            TYPE_ITEM_DATE -> DateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.event_programme_date_list_item, parent, false))
            TYPE_ITEM_PROGRAMME -> ProgrammeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.event_programme_list_item, parent, false))
            TYPE_BROWSE_PROGRAMME -> BrowseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.event_programme_browse_list_item, parent, false))
            TYPE_EMPTY_CONTENT -> EmptyContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.empty_feed_view, parent, false).apply {
                visibility = View.VISIBLE
            })
            else -> ProgressViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.progress, parent, false))
        }

        /**
         * Each branch ends in Unit because the expression-bodied when must give Unit.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) = when (getItemViewType(position)) {
            TYPE_ITEM_DATE -> {
                val date = data?.get(position) as String?
                (holder.itemView as TextView).text = date
                Unit
            }
            TYPE_ITEM_PROGRAMME -> {
                val session = data?.get(position) as Toplink.Session?
                session?.let {
                    val programmeViewHolder = holder as ProgrammeViewHolder
                    val rawStartDate = session.startDatetime
                    val rawEndDate = session.endDatetime
                    // Tries dateFormatter1 first. On any exception it logs the error and parses
                    // again with dateFormatter2, and whichever formatter it ends on is also used
                    // for the end date.
                    var formatter = session.dateFormatter1
                    val date = if (rawStartDate != null) {
                        try {
                            formatter.parse(rawStartDate)
                        } catch (e: Exception) {
                            Utils.printStackTrace(e)
                            formatter = session.dateFormatter2
                            formatter.parse(rawStartDate)
                        }
                    } else null
                    val endDate = if (rawEndDate != null) formatter.parse(rawEndDate) else null
                    // Re-patterns the session's own formatter object to HH:mm, so the parsed start
                    // and end print as hour and minute only.
                    formatter.applyPattern("HH:mm")
                    val startHour = if (date != null) formatter.format(date) else null
                    val endHour = if (endDate != null) formatter.format(endDate) else null

                    programmeViewHolder.startHour.text = startHour
                    programmeViewHolder.endHour.text = endHour
                    programmeViewHolder.name.text = session.name
                    // "Virtual" always shows the globe icon and the virtual-session text. "Hybrid"
                    // with a location shows the location_plus_online text, and any other type
                    // shows the location as is. A null or blank location hides the icon and text
                    // with INVISIBLE, so the row keeps its space.
                    if (session.type == "Virtual") {
                        programmeViewHolder.location.visibility = View.VISIBLE
                        programmeViewHolder.locationIcon.visibility = View.VISIBLE
                        programmeViewHolder.locationIcon.setImageResource(R.drawable.outline_public_24)
                        programmeViewHolder.location.text = App.instance.getString(R.string.virtual_session)
                    } else {
                        var locationText = session.location()
                        locationText = if (locationText != null) {
                            if (session.type == "Hybrid") App.instance.getString(R.string.location_plus_online, locationText) else locationText
                        } else null
                        if (locationText.isNullOrBlank()) {
                            programmeViewHolder.locationIcon.visibility = View.INVISIBLE
                            programmeViewHolder.location.visibility = View.INVISIBLE
                        } else {
                            programmeViewHolder.locationIcon.visibility = View.VISIBLE
                            programmeViewHolder.locationIcon.setImageResource(R.drawable.icon_session_location)
                            programmeViewHolder.location.visibility = View.VISIBLE
                            programmeViewHolder.location.text = locationText
                        }
                    }
                    // Applied on every bind, whichever location branch ran above.
                    strikeThru(programmeViewHolder.location, session.cancelled)

                    // The listener is set again on each bind because holders are recycled between
                    // positions.
                    holder.itemView.setOnClickListener {
                        onProgrammeClick(session)
                    }
                }
                Unit
            }
            TYPE_BROWSE_PROGRAMME -> {
                // The browse row takes its click here, and onBindViewHolder binds nothing else for
                // it.
                holder.itemView.setOnClickListener {
                    onBrowseProgrammeClick()
                }
                Unit
            }
            TYPE_PROGRESS -> {
                (holder as ProgressViewHolder).progressBar.isIndeterminate = true
                Unit
            }
            else -> {}
        }

        /**
         * Child views are looked up once when the holder is created, not on each bind.
         */
        class ProgrammeViewHolder(itemView: View) : ViewHolder(itemView) {
            var startHour: TextView = itemView.findViewById(R.id.startHour)
            var endHour: TextView = itemView.findViewById(R.id.endHour)
            var name: TextView = itemView.findViewById(R.id.name)
            var location: TextView = itemView.findViewById(R.id.test_session_list_location)
            var locationIcon: ImageView = itemView.findViewById(R.id.session_list_location_icon)
        }

        /**
         * The row's root view must itself be a TextView, because onBindViewHolder casts itemView
         * to one.
         */
        class DateViewHolder(itemView: View) : ViewHolder(itemView)

        class BrowseViewHolder(itemView: View) : ViewHolder(itemView)

        protected abstract fun onProgrammeClick(session: Toplink.Session)

        protected abstract fun onBrowseProgrammeClick()
    }
}
