/*
 * Shows a programme list and an agenda in one tab, with a segmented switch that shows one
 * container and hides the other. On view creation it asks a view model to load the programme in
 * the background. When the result arrives, it decides whether the event has online sessions, adds
 * both child fragments if they are absent, sets up the toolbar and restores the selected segment.
 * The selected index is kept in the view model's LiveData, and each change to it invalidates the
 * options menu, so the filter item appears only on the programme segment. A local broadcast
 * carries a pending agenda item count, which drives a badge on that filter item.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Key
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.Programme
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import info.hoang8f.android.segmented.SegmentedGroup
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

/**
 * Fragment to hold Programme and Agenda sub tabs
 */
class ProgrammeAndAgendaTabFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.programme_and_agenda_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this, onCreateOptionsMenu is not called and the filter item with its badge is
        // never added.
        setHasOptionsMenu(true)

        // The receiver updates the badge count; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(
            mReceiver,
            IntentFilter(Key.PENDING_AGENDA_ITEMS_COUNT)
        )

        ViewModelProvider(this).get(ProgrammeAndAgendaViewModel::class.java).run {
            // The observer is tied to the view lifecycle and runs when a result is posted. It
            // receives null if loading failed, and everything up to
            // setSegmentedControlClickListeners runs inside it.
            loadProgramme(viewLifecycleOwner) {
                val filters = it?.filters
                // Sums doc_count over every typesInResults entry; an entry with no count, or a
                // missing filter, adds 0. For example, counts "5" and "4" give 9.
                val nrOfSessions = (filters?.get("typesInResults") as Array<HashMap<String, String>>?)?.let {
                    it.fold(0) { acc, stringStringHashMap ->
                        acc + (stringStringHashMap["doc_count"]?.toInt() ?: 0)
                    }
                } ?: 0

                // Dates are read in the form "03 Mar 21"; the English locale makes month
                // abbreviations parse whatever the device language is.
                val formatter = SimpleDateFormat("dd MMM yy", Locale.ENGLISH)
                // Counts the days between the first and the last date key, in array order, rounded
                // to whole days. For example, "01 Mar 21" to "15 Mar 21" gives 14. A missing
                // filter, an empty list or a missing end date gives 0.
                val eventDurationIfOnlineInDays = (filters?.get("formattedDates") as Array<HashMap<String, String>>?)
                    ?.mapNotNull { it["key"] }
                    ?.toTypedArray()?.let { range ->
                        val from = range.firstOrNull()?.let { formatter.parse(it) }
                        val to = range.lastOrNull()?.let { formatter.parse(it) }

                        if (from != null)
                            to?.let {
                                Math.round((it.time - from.time) / (1000.0 * 60 * 60 * 24))
                            }
                        else null
                    }
                    ?: 0L

                // False only when there are at least 8 sessions and either the span is at most 30
                // days or there are at least 20 sessions. For example, 10 sessions over 14 days
                // gives false, 10 over 60 days gives true, and fewer than 8 (including a failed
                // load, which counts as 0) gives true.
                val hasOnlineSessions = !((nrOfSessions >= 8) && ((eventDurationIfOnlineInDays <= 30) || (nrOfSessions >= 20)))

                // Adds a child only when none of that type exists, so a child the fragment manager
                // already holds is not replaced; hasOnlineSessions is passed only when the child
                // is first created.
                if (programmeFragment == null) {
                    childFragmentManager.beginTransaction()
                        .replace(R.id.programme_fragment, ProgrammeFragment.newInstance(hasOnlineSessions), null)
                        .commit()
                }

                if (agendaFragment == null) {
                    childFragmentManager.beginTransaction()
                        .replace(R.id.agenda_fragment, AgendaFragment.newInstance(hasOnlineSessions), null)
                        .commit()
                }

                //region Custom Toolbar

                val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
                (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)

                (activity as MainActivity?)?.showNotificationMenuItem(R.color.white)

                // The segmented control is tinted to match the white toolbar content.
                view.findViewById<SegmentedGroup>(R.id.segmented_control_programme_agenda)?.setTintColor(Color.WHITE, R.color.colorAccent)

                //endregion Custom Toolbar


                val testSegmentedButtonProgramme: RadioButton? = view.findViewById(R.id.test_segmented_button_programme)
                val testSegmentedButtonAgenda: RadioButton? = view.findViewById(R.id.test_segmented_button_agenda)

                val containerProgramme: FrameLayout? = view.findViewById(R.id.container_programme)
                val containerAgenda: FrameLayout? = view.findViewById(R.id.container_agenda)

                // The agenda key is removed once it has been read, so the agenda is forced only on
                // the first pass; later passes keep the segment the user chose.
                if (arguments != null) {
                    arguments?.run {
                        if (containsKey(ARG_AGENDA_TAB)) {
                            arguments?.remove(ARG_AGENDA_TAB)
                            selectedIndex = SELECTED_INDEX_AGENDA
                        }
                    }
                }

                // Sets the buttons and containers to match the stored index, which reads as 0
                // (programme) when it was never set.
                if (selectedIndex == SELECTED_INDEX_PROGRAMME) {
                    testSegmentedButtonProgramme?.isChecked = true
                    containerProgramme?.visibility = View.VISIBLE
                    containerAgenda?.visibility = View.GONE
                } else {
                    testSegmentedButtonAgenda?.isChecked = true
                    containerAgenda?.visibility = View.VISIBLE
                    containerProgramme?.visibility = View.GONE
                }

                // Listeners are attached after the initial button is checked, so that initial
                // check fires no tracking call and no index write.
                setSegmentedControlClickListeners()
            }

            // Requests the pending agenda items in the background; the return value is not used
            // here, and any failure is only logged.
            executeAsync {
                try {
                    EventsServiceManager.instance.getPendingAgendaItems()
                } catch (throwable: Throwable) {
                    Utils.printStackTrace(throwable)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Group 0, order 1, empty title; the custom action view carries both the button and the
        // badge.
        menu.add(0, R.id.programme_filter, 1, "")?.apply {
            setActionView(R.layout.filter_button_custom_layout_with_badge)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            actionView?.findViewById<TextView>(R.id.agenda_badge_textview_custom_layout)?.let {
                // The menu is rebuilt on every invalidate, so the badge is filled from the last
                // broadcast count rather than left blank.
                it.text = lastPendingAgendaItemsCount.toString()
                it.visibility = if (lastPendingAgendaItemsCount > 0) View.VISIBLE else View.INVISIBLE
            }
            // The filter item is hidden while the agenda segment is selected.
            isVisible = selectedIndex == SELECTED_INDEX_PROGRAMME
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(mReceiver)
        super.onDestroy()
    }


    /**
     * Last count received by broadcast, kept so a rebuilt menu can show the badge again; it is 0
     * until the first broadcast.
     */
    private var lastPendingAgendaItemsCount = 0

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Key.PENDING_AGENDA_ITEMS_COUNT) {
                // A broadcast without the extra reads as 0, which hides the badge.
                val pendingAgendaItemsCount = intent.getIntExtra(Key.PENDING_AGENDA_ITEMS_COUNT, 0)
                lastPendingAgendaItemsCount = pendingAgendaItemsCount

                setupBadgeTextview(pendingAgendaItemsCount)
            }
        }
    }

    private fun setupBadgeTextview(badgeCount: Int) {
        // Finds the badge through the fragment's view, which holds the toolbar and its action
        // view; once the view is gone the lookup gives null and nothing changes.
        val toolbarFilterButton = view?.findViewById<TextView>(R.id.agenda_badge_textview_custom_layout)
        if (badgeCount > 0) {
            toolbarFilterButton?.let {
                it.text = badgeCount.toString()
                it.visibility = View.VISIBLE
            }
        } else {
            toolbarFilterButton?.visibility = View.INVISIBLE
        }
    }

    /**
     * Set click listeners to the segmented control
     */
    private fun setSegmentedControlClickListeners() {
        try {
            val containerProgramme: FrameLayout? = view?.findViewById(R.id.container_programme)
            val containerAgenda: FrameLayout? = view?.findViewById(R.id.container_agenda)

            // Listeners are set only when both containers exist; otherwise tapping the segments
            // switches nothing.
            if (containerProgramme != null && containerAgenda != null) {
                val testSegmentedButtonProgramme: RadioButton? = view?.findViewById(R.id.test_segmented_button_programme)
                val testSegmentedButtonAgenda: RadioButton? = view?.findViewById(R.id.test_segmented_button_agenda)

                testSegmentedButtonProgramme?.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        // Logs a page view with the current event's id and name; these are null
                        // when no current event is stored.
                        CurrentEvent.load().let {
                            Tracker.track(
                                context, "Browse page",
                                "page", "Event",
                                "subpage", "Programme",
                                "eventId", it?.id,
                                "eventName", it?.englishName,
                                "entityId", it?.id,
                                "entityName", it?.englishName,
                                "entityType", "Event"
                            )
                        }
                        // Writing the index also invalidates the options menu, which brings back
                        // the filter item.
                        selectedIndex = SELECTED_INDEX_PROGRAMME
                        containerProgramme.visibility = View.VISIBLE
                        containerAgenda.visibility = View.GONE
                    }
                }

                testSegmentedButtonAgenda?.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        CurrentEvent.load().let {
                            Tracker.track(
                                context, "Browse page",
                                "page", "Event",
                                "subpage", "Agenda",
                                "eventId", it?.id,
                                "eventName", it?.englishName,
                                "entityId", it?.id,
                                "entityName", it?.englishName,
                                "entityType", "Event"
                            )
                        }
                        // Writing the index also invalidates the options menu, which hides the
                        // filter item on the agenda segment.
                        selectedIndex = SELECTED_INDEX_AGENDA
                        containerAgenda.visibility = View.VISIBLE
                        containerProgramme.visibility = View.GONE
                    }
                }
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * Finds the child by type rather than by tag or container id; it is null until the transaction
     * above has run.
     */
    val programmeFragment: ProgrammeFragment?
        get() = childFragmentManager.fragments.firstOrNull { it is ProgrammeFragment } as ProgrammeFragment?

    val agendaFragment: AgendaFragment?
        get() = childFragmentManager.fragments.firstOrNull { it is AgendaFragment } as AgendaFragment?

    private var selectedIndex: Int
        get() = ViewModelProvider(this).get(ProgrammeAndAgendaViewModel::class.java).ldSelectedIndex.value ?: 0
        set(value) {
            // The value is set synchronously, so a getter call right after sees it.
            ViewModelProvider(this).get(ProgrammeAndAgendaViewModel::class.java).ldSelectedIndex.run {
                this.value = value
            }
            // Makes onCreateOptionsMenu run again, so the filter item's visibility follows the
            // segment.
            activity?.invalidateOptionsMenu()
        }

    /**
     * Holds state scoped to the fragment: the selected segment and the latest programme result.
     */
    class ProgrammeAndAgendaViewModel : BaseLiveViewModel() {
        val ldSelectedIndex = MutableLiveData<Int>()
        private val ldResult = MutableLiveData<Programme.Result>()

        /**
         * Drops any observers this owner registered earlier, so repeated calls do not stack
         * callbacks, then loads in the background and posts the result, or null on failure.
         */
        fun loadProgramme(owner: LifecycleOwner, observer: (Programme.Result?) -> Unit) {
            ldResult.run {
                removeObservers(owner)
                observe(owner, observer)
            }
            executeAsync {
                ldResult.postValue(
                    try {
                        Programme.getProgramme(null)
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                        null
                    }
                )
            }
        }
    }

    companion object {
        /**
         * Only the key's presence matters: any value opens the agenda segment once.
         */
        const val ARG_AGENDA_TAB = "agendaTab"

        private const val SELECTED_INDEX_PROGRAMME = 0
        private const val SELECTED_INDEX_AGENDA = 1

        /**
         * A null bundle leaves the default programme segment.
         */
        fun newInstance(args: Bundle?): ProgrammeAndAgendaTabFragment =
            ProgrammeAndAgendaTabFragment().apply {
                arguments = args
            }
    }
}
