/*
 * Shows an event agenda as a row of day tabs above a child list fragment, or as one combined list
 * in single-list mode. When a query result arrives, load copies the rows out of the cursor, builds
 * sorted, distinct yyyy-MM-dd day keys from session start times and the profile's logistics dates,
 * and passes "EEE dd" labels to a DateListAdapter. The selected tab index lives in
 * AgendaViewModel.ldSelectedIndex, and its observer maps the index back to a key in dates and
 * swaps in an AgendaListFragment tagged with that key. The data is reloaded through filter on a
 * timezone broadcast (while started), on changes to the agendaItem or role tables (while resumed)
 * and after a successful agenda fetch. The shared args bundle carries the search selection and
 * per-item lists to the child lists.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.CursorWrapper
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerTabStrip
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.TimezoneReceiver
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.getSessionDateFormatter
import com.galnotro.maa.common.print
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.CategoryFragment
import com.galnotro.maa.ui.fragments.toplink.BaseSearchFeedFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsSearchFragment
import java.text.SimpleDateFormat
import java.util.Date

class AgendaFragment : CategoryFragment(), DbProvider.DBObserver {

    /**
     * Day keys in yyyy-MM-dd form, rebuilt on every query result; refreshSelection reads a key
     * from here by tab index.
     */
    val dates = arrayListOf<String>()
    /**
     * One bundle passed to every child list fragment created here; load rewrites its search text,
     * selection and parallel id/name/tier/type lists after each query.
     */
    val args = Bundle()

    /**
     * Re-runs filtering when the local timezone-changed broadcast arrives, so the day keys, which
     * come from timezone-aware session formatters, are rebuilt.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == TimezoneReceiver.TIMEZONE_CHANGED) {
                filter(null, false)
            }
        }
    }

    /**
     * Inflates the pager layout, tints the tab strip indicator and adds the agenda FAB layout into
     * the pager container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.list_pager, container, false)
        v?.apply {
            val header = findViewById<PagerTabStrip>(R.id.list_pager_header)
            header.setTabIndicatorColorResource(R.color.light_blue)
            val container = findViewById<ViewGroup>(R.id.list_pager_container)
            ToplinkUtils.inflate(container, R.layout.fab_agenda_fragment, true)
        }
        return v
    }

    /**
     * Registered here and unregistered in onStop, so timezone broadcasts are handled only while
     * the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(TimezoneReceiver.TIMEZONE_CHANGED)
        LocalBroadcastManager.getInstance(App.instance!!).registerReceiver(receiver, filter)
    }

    override fun onStop() {
        // Must pair with the registration in onStart on the same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(App.instance!!).unregisterReceiver(receiver)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so load and this method reach the same ViewModel instance and
        // share ldSelectedIndex.
        val model = ViewModelProvider(this)[AgendaViewModel::class.java]

        // A true result means the personal agenda was fetched, so the dates are re-filtered first;
        // the child list is refreshed either way.
        model.observeAgenda(viewLifecycleOwner) {
            if (it) {
                filter(null, false)
            }
            val fr = childFragmentManager.findFragmentById(R.id.sessions_fragment_container)
            if (fr is AllAgendaListFragment) {
                fr.refresh()
            } else if (fr is AgendaListFragment) {
                fr.refresh()
            }
        }

        view.findViewById<View>(R.id.search_button)?.setOnClickListener {
            // Opens session search for the current event only when the permission check passes;
            // with no current event the click does nothing.
            checkUserPermissionAndAccessFeature(
                context,
                "search:access",
                "Search"
            ) {
                val event = CurrentEvent.load()
                if (event != null) {
                    val detail = EventDetailsSearchFragment.newInstance(
                        null, event.id, event.name, BaseSearchFeedFragment.ItemType.SESSION,
                        true, "Event"
                    )
                    (activity as MainActivity?)?.apply {
                        showDetail(detail, false)
                    }
                }
            }
        }

        setHasOptionsMenu(true)

        // The pager is hidden; the days are shown in the dates_list RecyclerView instead.
        view.findViewById<View>(R.id.list_pager)?.visibility = View.GONE
        val addAgendaButton = view.findViewById<View>(R.id.test_add_agenda_item)

        // The add button shows when the user has the personal-entries permission, or else when the
        // profile can create bilaterals or meeting requests; a null user and a null profile both
        // leave it hidden. The dialog applies the same two rules per option.
        var show = false
        val user = User.current
        if (user?.getPermission("my_agenda:personal_entries") == true) {
            show = true
        } else {
            val myProfile = Profile.load()
            show = myProfile?.canCreateBilateralsOrMeetingRequests() ?: false
        }

        addAgendaButton?.visibility = if (show) View.VISIBLE else View.GONE

        addAgendaButton?.setOnClickListener {
            showAlertToAddPersonalEntryAndBilateralMeeting()
        }


        // Single-list mode shows one combined list and never observes the selected index, and
        // refresh skips load, so args are not filled by load here.
        if (arguments?.getBoolean(ARG_SINGLE_LIST) == true) {
            val fragment = AllAgendaListFragment.newInstance(null, args)
            childFragmentManager.beginTransaction()
                .replace(R.id.sessions_fragment_container, fragment)
                .commit()
        } else {
            // Each change of the selected tab index swaps in the list for that day.
            model.ldSelectedIndex.observe(viewLifecycleOwner, {
                it?.apply {
                    refreshSelection(this)
                }
            })
            // The dates come from the agenda already stored; later changes arrive through reload.
            filter(null, false)
        }
    }

    /**
     * An index past the end falls back to the first day, and no dates means nothing is shown; with
     * two dates, index 5 selects dates[0]. The child is looked up by its date tag, so reselecting
     * the day already shown keeps the existing fragment.
     */
    private fun refreshSelection(index: Int) {
        val date = dates.getOrNull(index) ?: dates.getOrNull(0)
        date ?: return
        var fragment = childFragmentManager.findFragmentByTag(date)
        if (fragment == null) {
            fragment = AgendaListFragment.newInstance(date, null, args)
            childFragmentManager.beginTransaction()
                .replace(R.id.sessions_fragment_container, fragment, date)
                .commit()
        }
    }

    private fun load(searchTerm: String?) {
        val model = ViewModelProvider(this)[AgendaViewModel::class.java]
        // loadData re-registers its observer, and a new observer is handed the previous cursor
        // again; that cursor was closed below, so the isClosed check skips it and only a fresh
        // result is processed.
        model.loadData(this, searchTerm) {
            if (it?.isClosed == false) {
                val selection = it.extras.getString(AgendaListFragment.ARG_SELECTION)
                val selectionArgs = it.extras.getStringArray(AgendaListFragment.ARG_SELECTION_ARGS)
                // Column names alternate with the lists that DbHelper.getColumnArrayList2 fills,
                // so each list sits one slot after its column name: "agendaItem_id" is at index 2
                // and its ids at index 3, read back below.
                val items: Array<Any?> = arrayOf(
                    "agendaItem_startDatetime", arrayListOf<String>(),
                    "agendaItem_id", arrayListOf<String>(),
                    "agendaItem_name", arrayListOf<String>(),
                    "agendaItem_tier", arrayListOf<String>(),
                    "agendaItem_entityType", arrayListOf<String>(),
                    "agendaItem_recordType", arrayListOf<String>(),
                    "agendaItem_type", arrayListOf<String>(),
                    "agendaItem_eventFormat", arrayListOf<String>(),
                    "agendaItem_timezone", arrayListOf<String>(),
                    "agendaItem_eventTimezone", arrayListOf<String>(),
                    "agendaItem_eventTimezoneOffset", arrayListOf<String>())

                DbHelper.getColumnArrayList2(it, *items)
                // All rows are copied into the lists above, so the cursor can be closed before any
                // of them are used.
                it.close()
                val startDatetimes = items[1] as ArrayList<String>
                val ids = items[3] as ArrayList<String>
                val names = items[5] as ArrayList<String>
                val tiers = items[7] as ArrayList<String>
                val entityTypes = items[9] as ArrayList<String>
                val recordTypes = items[11] as ArrayList<String>
                val types = items[13] as ArrayList<String>
                val eventFormats = items[15] as ArrayList<String>
                val timezones = items[17] as ArrayList<String>
                val eventTimezones = items[19] as ArrayList<String>
                val eventTimezoneOffsets = items[21] as ArrayList<String>

                // find all dates
                val formatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                val profile = Profile.load()
                // With no profile or no logistics, no logistics dates are added. Transfer pick-up
                // times are parsed with their offset and reduced to a day key, and unparsable ones
                // are dropped; flight dates and hotel check-in dates are added as stored.
                val list = if (profile != null) {
                    profile.logistics?.let {
                        val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", LocaleUtils.locale)
                        val allLogisticsDates = ArrayList<String>()
                        val transferDates = it.transfers?.mapNotNull {
                            it?.pickUpDateTime?.let { tf ->
                                val parsed = try {
                                    dateFormatter.parse(tf)
                                } catch (e: Exception) {
                                    e.print()
                                    null
                                }
                                parsed?.let { d ->
                                    try {
                                        formatter.format(d)
                                    } catch (e: Exception) {
                                        e.print()
                                        null
                                    }
                                }
                            }
                        }
                        transferDates?.let { dates -> allLogisticsDates.addAll(dates) }
                        val flightDates = it.flights?.mapNotNull { it?.date }
                        flightDates?.let { dates -> allLogisticsDates.addAll(dates) }
                        val hotelDates = it.hotels?.mapNotNull { it?.checkInDate }
                        hotelDates?.let { dates -> allLogisticsDates.addAll(dates) }
                        allLogisticsDates
                    }
                } else null

                // Cleared before refilling, so days that no longer have items or logistics
                // disappear on reload.
                dates.clear()

                list?.apply {
                    forEach {
                        if (!dates.contains(it)) {
                            dates.add(it)
                        }
                    }
                }

                // Each row gets a formatter built from its own record type, event format,
                // timezones and offset, and its start time is reduced to a day key. A failure on
                // one row is logged and only that row is skipped. All lists were filled from the
                // same cursor, so they share one index.
                for (i in 0..startDatetimes.size - 1) {
                    try {
                        val startDate = startDatetimes[i]
                        val recordType = recordTypes[i]
                        val eventType = types[i]
                        val eventFormat = eventFormats[i]
                        val timezone = timezones[i]
                        val eventTimezone = eventTimezones[i]
                        val startDatetimeOffset = eventTimezoneOffsets[i]
                        val sessionDateFormatter = getSessionDateFormatter(
                            recordType,
                            eventType,
                            eventFormat,
                            timezone,
                            null,
                            eventTimezone,
                            startDatetimeOffset
                        )
                        startDate?.apply {
                            val date = sessionDateFormatter.parse(this)
                            date?.let {
                                val formatted = formatter.format(it)
                                if (!dates.contains(formatted)) {
                                    dates.add(formatted)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }

                // prepare list of dates
                val dateLabels = arrayListOf<String>()
                // Tab label: short weekday name and day of month.
                val labelFormatter = SimpleDateFormat("EEE dd", LocaleUtils.locale)
                // yyyy-MM-dd strings sort chronologically as plain text. Each label in
                // dateLabels keeps the index of its key in dates, which refreshSelection relies
                // on when it maps a selected index back to a date.
                dates.sort()
                dates.forEach {
                    val date = try {
                        formatter.parse(it)
                    } catch (e: Exception) {
                        e.print()
                        null
                    }
                    date?.let {
                        val formattedDate = try {
                            labelFormatter.format(it)
                        } catch (e: Exception) {
                            e.print()
                            null
                        }
                        formattedDate?.apply {
                            dateLabels.add(this)
                        }
                    }
                }

                if (dateLabels.isNotEmpty()) {
                    // display the agenda
                    val root = view
                    root?.findViewById<View>(R.id.test_empty_content_view)?.visibility = View.GONE
                    val datesList = root?.findViewById<RecyclerView>(R.id.dates_list)
                    // Loads repeat on every reload, so the divider is added only the first time,
                    // while the list has no decoration.
                    if (datesList?.itemDecorationCount == 0) {
                        val divider = DividerItemDecoration(activity, DividerItemDecoration.HORIZONTAL)
                        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.transparent_list_divider, null)
                        drawable?.let {
                            divider.setDrawable(it)
                        }
                        datesList.addItemDecoration(divider)
                    }
                    if (datesList?.adapter == null) {
                        // The adapter is built once and starts with any index already held by the
                        // ViewModel, which survives recreation of the view.
                        val adapter = DateListAdapter(model, dateLabels, model.ldSelectedIndex.value)
                        datesList?.adapter = adapter
                        // With nothing selected yet, today's key is chosen if present, otherwise
                        // the first day; with four dates and today absent, ii is 0. Posting the
                        // index makes the ldSelectedIndex observer call refreshSelection.
                        if (model.ldSelectedIndex.value == null) {
                            // automatically select the current date if possible
                            val currentDate = formatter.format(Date())
                            val index = dates.indexOf(currentDate)
                            val ii = if (index < 0) 0 else index
                            adapter.selectedIndex = ii
                            datesList?.scrollToPosition(ii)
                            model.ldSelectedIndex.postValue(ii)
                        } else {
                            // handle case where data list was reloaded with a smaller size
                            val size = dateLabels.size
                            // For example, a stored index of 4 after a reload that yields 3 labels
                            // becomes 2, the last tab.
                            if ((model.ldSelectedIndex.value ?: 0) >= size) {
                                val i = size - 1
                                adapter.selectedIndex = i
                                datesList?.scrollToPosition(i)
                                model.ldSelectedIndex.postValue(i)
                            }
                        }
                    } else {
                        (datesList.adapter as DateListAdapter?)?.set(dateLabels, model.ldSelectedIndex.value)
                    }
                    datesList?.visibility = View.VISIBLE
                } else {
                    val root = view
                    // Only the empty view is changed here; the dates list keeps its previous
                    // visibility.
                    root?.findViewById<View>(R.id.test_empty_content_view)?.visibility = View.VISIBLE
                }

                // save search arguments so that session details can use them to load siblings
                args.putString(Filterable.FILTER_TEXT, searchTerm)
                args.putString(AgendaListFragment.ARG_SELECTION, selection)
                args.putStringArray(AgendaListFragment.ARG_SELECTION_ARGS, selectionArgs)
                // These lists are in cursor order (start time, then name), matching the order the
                // session detail pager pages through.
                args.putStringArrayList(ViewPagerDetailFragment.ARG_IDS, ids)
                args.putStringArrayList(SessionPagerDetailFragment.ARG_ENGLISH_NAMES, names)
                args.putStringArrayList(SessionPagerDetailFragment.ARG_TIERS, tiers)
                args.putStringArrayList(ViewPagerDetailFragment.ARG_TYPES, entityTypes)
                args.putStringArrayList(ViewPagerDetailFragment.ARG_RECORD_TYPES, recordTypes)
            }
            // Runs for every delivery, including a closed or null cursor, so the list for the held
            // index is created once the day keys exist.
            model.ldSelectedIndex.value?.let { index ->
                refreshSelection(index)
            }
        }
    }

    /**
     * The search term is the only filter read. A non-blank term is also tracked as an agenda
     * search on the current event, with count -1 because the result count is not known here.
     */
    override fun refresh(filters: Bundle) {
        val searchTerm = filters.getString(Filterable.FILTER_TEXT)
        if (arguments?.getBoolean(ARG_SINGLE_LIST) != true) {
            load(searchTerm)
        }
        if (!searchTerm.isNullOrBlank()) {
            val currentEvent = CurrentEvent.load()
            Tracker.track(
                context, "Search",
                "keyword", searchTerm,
                "count", -1,
                "page", "Event",
                "subpage", "Agenda",
                "eventId", currentEvent?.id,
                "eventName", currentEvent?.englishName,
                "entityId", currentEvent?.id,
                "entityName", currentEvent?.englishName,
                "entityType", "Event"
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // DB change callbacks arrive only between onResume and onPause.
        DbProvider.getInstance().registerObserver(this)
    }

    override fun onPause() {
        super.onPause()
        DbProvider.getInstance().unregisterObserver(this)
    }

    /**
     * Only changes to agendaItem or role rows trigger a re-filter, and runIfStarted wraps the call
     * so it runs through that helper's started check.
     */
    override fun reload(tableName: String) {
        val confTables = arrayListOf(
            "agendaItem",
            "role"
        )

        var shouldUpdate = false

        if (tableName in confTables) {
            shouldUpdate = true
        }

        if (shouldUpdate) {
            runIfStarted {
                filter(null, false)
            }
        }
    }

    /**
     * Builds a centred dialog with two options, each shown under the same rule as the add button.
     * Choosing an option opens its fragment and dismisses the dialog. Without a context no dialog
     * is shown.
     */
    private fun showAlertToAddPersonalEntryAndBilateralMeeting() {

        val dialog = context?.let { Dialog(it) } ?: return

        dialog.setContentView(R.layout.popup_bilateral_and_personal_entry_creation)
        dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation;
        dialog.window?.attributes?.gravity = Gravity.CENTER

        val user = User.current
        var showPersonalEntryLayout = false
        if (user?.getPermission("my_agenda:personal_entries") == true) {
            showPersonalEntryLayout = true
        }

        val view = dialog.findViewById<View>(R.id.test_new_bilateral_meeting_option)
        val myProfile = Profile.load()
        val showBilateralMeeting = myProfile?.canCreateBilateralsOrMeetingRequests() ?: false
        if (showBilateralMeeting) {
            view?.visibility = View.VISIBLE
            (view?.findViewById(R.id.image_icon) as ImageView).setImageResource(R.drawable.ic_programme)
            (view.findViewById(R.id.title) as TextView).setText(R.string.meeting_request)
            (view.findViewById(R.id.subtitle) as TextView).setText(R.string.meeting_request_create)

            view.setOnClickListener {
                // The meeting request screen is opened through showFragment with its tag; the
                // personal entry composer below opens through showDetail.
                val detail = MeetingRequestCreateFragment.newInstance()
                (activity as MainActivity?)?.apply {
                    showFragment(detail, MeetingRequestCreateFragment.TAG, true)
                }
                dialog.dismiss()
            }
        } else {
            view?.visibility = View.GONE
        }

        val personalEntryOption = dialog.findViewById<View>(R.id.test_new_personal_entry_option)
        if (showPersonalEntryLayout) {
            personalEntryOption?.visibility = View.VISIBLE

            (personalEntryOption?.findViewById(R.id.image_icon) as ImageView).setImageResource(R.drawable.ic_agenda)

            (personalEntryOption.findViewById(R.id.title) as TextView).setText(R.string.personal_entry)
            (personalEntryOption.findViewById(R.id.subtitle) as TextView).setText(R.string.personal_entry_create)

            personalEntryOption.setOnClickListener {
                val detail = PersonalEntryComposerFragment()
                (activity as MainActivity?)?.apply {
                    showDetail(detail, false)
                }
                dialog.dismiss()
            }
        } else {
            personalEntryOption?.visibility = View.GONE
        }

        dialog.show()
    }

    /**
     * Holds the latest agenda cursor, the selected tab index and the result of the last agenda
     * fetch for the fragment, outliving its views.
     */
    class AgendaViewModel : BaseLiveViewModel() {
        private val ldCursor = MutableLiveData<Cursor?>()
        val ldSelectedIndex = MutableLiveData<Int>()
        private val ldAgenda = MutableLiveData<Boolean>()

        /**
         * Removing the owner's earlier observers first means only the latest callback receives
         * results. The query runs inside executeAsync and its result is delivered through
         * ldCursor.
         */
        fun loadData(owner: LifecycleOwner, searchTerm: String?, observer: (Cursor?) -> Unit) {
            ldCursor.removeObservers(owner)
            ldCursor.observe(owner, {
                observer.invoke(it)
            })
            executeAsync {
                var cursor: Cursor?
                try {
                    // agendaItem is left-joined with role on the item id; grouping by
                    // agendaItem_id below collapses the joined rows to one per item, sorted by
                    // start time and then name.
                    var table = DbHelper.Tables.from("agendaItem", null).leftJoin("role").on(
                        "agendaItem_id", "role_agendaItemId").toString()

                    val FEED_EVENT_DETAILS_PROJECTION_BSFF = arrayOf(
                        "agendaItem_id",
                        "agendaItem_startDatetime",
                        "agendaItem_name", "agendaItem_name",
                        "agendaItem_tier",
                        "agendaItem_description",
                        "agendaItem_entityType",
                        "agendaItem_type",
                        "agendaItem_recordType",
                        "agendaItem_timezone",
                        "agendaItem_eventTimezone",
                        "agendaItem_eventTimezoneOffset",
                        "agendaItem_eventFormat"
                    )

                    val selectionArgsList = arrayListOf<String>()
                    val selectionList = arrayListOf<String>()

                    var selection: String
                    var selectionArgs: Array<String>

                    // A blank or null term adds no condition. Otherwise it is matched as a
                    // substring of the name or the description, so "keynote" is bound twice as
                    // "%keynote%".
                    searchTerm?.takeIf { it.isNotBlank() }?.apply {
                        selectionList.add("(agendaItem_name LIKE ? OR agendaItem_description LIKE ?)")

                        selectionArgsList.add("%${searchTerm}%")
                        selectionArgsList.add("%${searchTerm}%")
                    }

                    selection = selectionList.joinToString(" AND ")
                    selectionArgs = selectionArgsList.toTypedArray()

                    val origin = DbProvider.getInstance().query(false, table, FEED_EVENT_DETAILS_PROJECTION_BSFF,
                        selection, selectionArgs, "agendaItem_id", null, "agendaItem_startDatetime, agendaItem_name",
                        null)
                    // The wrapper reports the selection and its arguments through getExtras, which
                    // load copies into args for the child lists.
                    cursor = object: CursorWrapper(origin) {
                        override fun getExtras(): Bundle {
                            val extras = Bundle()
                            extras.putString(AgendaListFragment.ARG_SELECTION, selection)
                            extras.putStringArray(AgendaListFragment.ARG_SELECTION_ARGS, selectionArgs)
                            return extras
                        }
                    }
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                    cursor = null
                }
                // The value is set on the main thread, where a previous cursor that was never
                // read is closed first. A failed query sets null, which the fragment's isClosed
                // check skips.
                Handler(Looper.getMainLooper()).post {
                    ldCursor.value?.takeIf { it !== cursor }?.close()
                    ldCursor.value = cursor
                }
            }
        }

        /**
         * Fetches the user's agenda from the events service and posts true on success, or false
         * after logging any exception; observeAgenda delivers the flag.
         */
        fun loadAgenda() {
            executeAsync {
                val refresh = try {
                    EventsServiceManager.instance.getMyAgenda()
                    true
                } catch (ex: Exception) {
                    ex.print()
                    false
                }
                ldAgenda.postValue(refresh)
            }
        }

        override fun onCleared() {
            // Closes the last cursor still held when the ViewModel is cleared.
            ldCursor.value?.close()
            super.onCleared()
        }

        /**
         * Earlier observers for this owner are removed first, so repeated calls from onViewCreated
         * do not stack callbacks.
         */
        fun  observeAgenda(owner: LifecycleOwner, observer: (Boolean) -> Unit) {
            ldAgenda.removeObservers(owner)
            ldAgenda.observe(owner, {
                observer.invoke(it)
            })
        }
    }

    companion object {
        private val CLASS = "javaClass"
        /**
         * Argument key for single-list mode, built from CLASS.
         */
        private val ARG_SINGLE_LIST = CLASS + ".singleList"

        /**
         * The flag is read back in onViewCreated and refresh to choose between the combined list
         * and day tabs.
         */
        fun newInstance(singleList: Boolean): AgendaFragment {
            val fragment = AgendaFragment()
            fragment.arguments = Bundle().apply {
                putBoolean(ARG_SINGLE_LIST, singleList)
            }
            return fragment
        }
    }
}
