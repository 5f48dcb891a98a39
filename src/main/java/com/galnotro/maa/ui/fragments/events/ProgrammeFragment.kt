/*
 * Displays an event's programme as a list of date labels, where selecting a position swaps in a
 * child fragment for that day's sessions, a discovery page, or, when created with the single-list
 * argument, one flat session list. The nested view model loads the programme on a background task
 * and publishes it through LiveData; it also holds the chosen filters and the selected position.
 * The fragment observes both and rebuilds the date list and child fragments. A timezone broadcast,
 * received only between onStart and onStop, reloads the programme, and the filter menu item opens
 * the filter screen and shows a badge with the number of active filters.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.TimezoneReceiver
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.Programme
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.toplink.BaseSearchFeedFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsSearchFragment
import com.galnotro.maa.ui.fragments.toplink.ProgrammeFilterFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProgrammeFragment : Fragment() {

    /**
     * Reloads with no observer, so loadProgramme keeps the observer attached in onViewCreated, and
     * that observer rebuilds the dates from the new result.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == TimezoneReceiver.TIMEZONE_CHANGED) {
                val model = ViewModelProvider(this@ProgrammeFragment).get(ProgrammeViewModel::class.java)
                model.loadProgramme(this@ProgrammeFragment)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(TimezoneReceiver.TIMEZONE_CHANGED)
        // Registered here and unregistered in onStop, so reloads only happen while the fragment is
        // started.
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(receiver, filter)
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(receiver)
        super.onStop()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.list_pager, container, false)
    }

    /**
     * Raw date keys from the last result, in server order; indexes here exclude the discovery
     * offset.
     */
    var dates: Array<String>? = null
    /**
     * Adapter position of today's date, including the discovery offset, or null when today is not
     * in the programme.
     */
    var today: Int? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once; the search button and the discovery flag both use this event.
        val event = CurrentEvent.load()
        view.findViewById<View>(R.id.list_pager)?.visibility = View.GONE
        view.findViewById<View>(R.id.search_container)?.visibility = View.GONE
        view.findViewById<View>(R.id.search_button)?.setOnClickListener {
            checkUserPermissionAndAccessFeature(context, "search:access", "Search") {
                if (event != null) {
                    val detailFragment = EventDetailsSearchFragment.newInstance(
                        null,
                        event.id,
                        event.name,
                        BaseSearchFeedFragment.ItemType.SESSION,
                        true,
                        "Event"
                    )
                    (activity as MainActivity?)?.showDetail(detailFragment, false)
                }
            }
        }
        setHasOptionsMenu(true)
        val model = ViewModelProvider(this).get(ProgrammeViewModel::class.java)

        // Discovery is shown only when the event enables it and no filters are active; it is fixed
        // here, so later filter changes take effect only when the view is recreated.
        val displayedDiscovery = event?.appConfiguration?.displayProgrammeDiscovery == true
        val discoveryEnabled = if (displayedDiscovery) {
            model.getFilters().isNullOrEmpty()
        } else {
            false
        }

        // Maps an adapter position to content: with discovery on, position 0 becomes -1 for the
        // discovery page and position 3 becomes dates[2]; with it off, positions map straight to
        // dates.
        model.selectedDayIndex.observe(viewLifecycleOwner) {

            // When discovery is enabled, index 0 is the discovery page
            val selected = if (discoveryEnabled) it - 1 else it

            if (selected == -1) {
                val dtag = "ProgrammeDiscoveryFragment"
                // Skips the transaction when a fragment with this tag already exists, so
                // reselecting the shown page does nothing.
                if (childFragmentManager.findFragmentByTag(dtag) == null) {
                    childFragmentManager.beginTransaction()
                        .replace(
                            R.id.sessions_fragment_container,
                            ProgrammeDiscoveryFragment(),
                            dtag
                        ).commit()
                }
            } else {
                // getOrNull yields null when dates are not loaded yet or the position is out of
                // range, and then nothing is shown.
                val tag = dates?.getOrNull(selected)
                if (tag != null && childFragmentManager.findFragmentByTag(tag) == null) {
                    // Compares against the raw position because today also includes the discovery
                    // offset.
                    val fragment: Fragment = if (today == it) {
                        TodaySessionsListFragment.newInstance(tag, model.getFilters())
                    } else {
                        DateSessionListFragment.newInstance(tag, model.getFilters())
                    }
                    childFragmentManager.beginTransaction()
                        .replace(R.id.sessions_fragment_container, fragment, tag).commit()
                }
            }
        }



        view.findViewById<View>(R.id.test_empty_content_view)?.visibility = View.GONE
        // The callback runs on every posted result, including the reloads from the timezone
        // receiver.
        model.loadProgramme(viewLifecycleOwner) {
            // Lets onPrepareOptionsMenu run again now that a result exists, so the filter button
            // and badge are set up.
            activity?.invalidateOptionsMenu()
            // Date keys come from the "key" field of each entry in the result's "formattedDates"
            // filter; entries without a key are dropped.
            val formattedDates = it?.filters?.get("formattedDates") as Array<HashMap<String, String>>?
            val formattedDateKeys =
                formattedDates?.mapNotNull { date -> date["key"] }?.toTypedArray()

            view.findViewById<View>(R.id.search_container)?.visibility = if (formattedDateKeys.isNullOrEmpty()) View.GONE else View.VISIBLE

            // Read from the argument set by newInstance.
            val singleProgramme = arguments?.getBoolean(ARG_SINGLE_LIST) == true

            if (singleProgramme) {
                // The single-list path fetches sessions separately and ignores the date keys for
                // display.
                model.loadAllProgramme(viewLifecycleOwner) {
                    val programme = it

                    val fragment = ProgrammeListFragment2.newInstance(programme)
                    childFragmentManager.beginTransaction()
                        .replace(R.id.sessions_fragment_container, fragment).commit()
                }
            } else {
                dates = formattedDateKeys
                // Keys are parsed in an English "dd MMM yy" form and relabelled as "EEE dd" in the
                // app locale, e.g. "05 Mar 24" becomes "Tue 05" in English.
                val keysFormatter = SimpleDateFormat("dd MMM yy", Locale.ENGLISH)
                val labelFormatter = SimpleDateFormat("EEE dd", LocaleUtils.locale)
                val mappedDates = formattedDateKeys?.mapIndexedNotNull { k, v ->
                    keysFormatter.parse(formattedDateKeys[k])?.let {
                        labelFormatter.format(it)
                    }
                }?.toTypedArray()

                // An empty or missing date list shows the empty view in place of the date list.
                if (mappedDates.isNullOrEmpty() || formattedDateKeys.isNullOrEmpty()) {
                    view.findViewById<View>(R.id.test_empty_content_view)?.visibility =
                        View.VISIBLE
                    view.findViewById<View>(R.id.dates_list)?.visibility = View.GONE
                } else {
                    view.findViewById<View>(R.id.test_empty_content_view)?.visibility = View.GONE
                    view.findViewById<View>(R.id.dates_list)?.visibility = View.VISIBLE
                    val recyclerView: RecyclerView? = view.findViewById(R.id.dates_list)
                    // The divider is added only once because this callback can run on every
                    // reload.
                    if (recyclerView != null && recyclerView.itemDecorationCount == 0) {
                        val itemDevider = DividerItemDecoration(activity, DividerItemDecoration.HORIZONTAL)
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.transparent_list_divider,
                            null
                        )?.let { itemDevider.setDrawable(it) }
                        recyclerView.addItemDecoration(itemDevider)
                    }
                    val dataList = mappedDates.toCollection(ArrayList())
                    if (discoveryEnabled) {
                        // Inserting at 0 shifts every date one position later, which the selection
                        // observer undoes by subtracting one.
                        dataList.add(0, "discovery")
                    }
                    val adapter = DateListAdapter(model, dataList)
                    recyclerView?.adapter = adapter
                    // Today's key is built with the same key format and matched exactly; e.g. keys
                    // ["04 Mar 24", "05 Mar 24"] on 05 Mar 24 give index 1, or position 2 with
                    // discovery on.
                    val todayIndex = formattedDateKeys?.indexOf(keysFormatter.format(Date()))
                    val todayIndexValue = if (todayIndex == null || todayIndex < 0) null else todayIndex

                    if (todayIndexValue != null) {
                        val todayPosition = todayIndexValue + if (discoveryEnabled) {
                            1
                        } else {
                            0
                        }
                        this.today = todayPosition
                        adapter.selectedIndex = todayPosition
                        recyclerView?.scrollToPosition(todayPosition)
                        // Posting the position makes the selection observer install today's child
                        // fragment.
                        model.selectedDayIndex.postValue(todayPosition)
                    } else {
                        this.today = null
                        // Without today, position 0 is chosen: the discovery page when enabled,
                        // otherwise the first date.
                        model.selectedDayIndex.postValue(0)
                    }
                }
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Resolves to the same view model instance that onViewCreated used.
        val model = ViewModelProvider(this).get(ProgrammeViewModel::class.java)
        val result = model.getResult()
        // Does nothing until a programme result has been loaded.
        if (result != null) {
            menu.findItem(R.id.programme_filter)?.let { item ->
                val actionView = item.actionView
                actionView?.setOnClickListener {
                    // Filters already edited by the user take priority; otherwise they are parsed
                    // from the loaded result.
                    val filters = model.parsedFilters ?: result.filters?.let {
                        EventsServiceManager.instance.parseFilters(it)
                    }
                    val fragment = ProgrammeFilterFragment.newInstance(filters)
                    (activity as MainActivity?)?.showDetail(fragment, false)
                }

                // Counts only filters that getFilters keeps, so entries valued "Any" or lacking a
                // key are excluded from the badge.
                val filters = model.getFilters()
                val count = filters?.size ?: 0

                actionView?.findViewById<TextView>(R.id.filter_badge_textview_custom_layout)
                    ?.let { textView ->
                        textView.text = "$count"
                        // INVISIBLE keeps the badge's space in the layout when there are no
                        // filters.
                        textView.visibility = if (count > 0) {
                            View.VISIBLE
                        } else {
                            View.INVISIBLE
                        }
                    }
            }
        }
    }

    /**
     * Stores the chosen filters only; they are sent to the server on the next load, and
     * discoveryEnabled is re-evaluated only when the view is recreated.
     */
    fun filter(filteredFilters: ArrayList<Toplink.FilterModelWithEverything>?) {
        val model = ViewModelProvider(this).get(ProgrammeViewModel::class.java)
        model.parsedFilters = filteredFilters
    }


    /**
     * Holds the loaded programme, the loaded session list, the chosen filters and the selected
     * position, so they outlive view recreation; loads run in executeAsync and post their results
     * to LiveData.
     */
    class ProgrammeViewModel : BaseLiveViewModel() {
        private val ldResult = MutableLiveData<Programme.Result>()
        fun getResult(): Programme.Result? = ldResult.value

        private val ldSessions = MutableLiveData<ArrayList<Toplink.Session>>()

        /**
         * Returns null when no filters are set and an empty map when every entry is skipped; for a
         * repeated key the later entry wins.
         */
        fun getFilters(): HashMap<String, String>? {
            return parsedFilters?.mapNotNull {
                val value = it.valueToBeSentToTheServer.takeIf { v -> v != "Any" }
                val key = it.keyToBeSentToTheServerForEventSearch
                if (key == null || value == null) {
                    null
                } else {
                    Pair(key, value)
                }
            }?.toMap(HashMap())
        }

        fun loadProgramme(
            owner: LifecycleOwner,
            observer: ((result: Programme.Result?) -> Unit)? = null
        ) {
            // Removing this owner's earlier observers first keeps repeated calls with an observer
            // from stacking callbacks; calls without one leave existing observers in place.
            if (observer != null) {
                ldResult.removeObservers(owner)
                ldResult.observe(owner) {
                    observer.invoke(it)
                }
            }
            executeAsync {
                // A failed request posts null, so observers see null and no result is cached for
                // the menu.
                val result = try {
                    Programme.getProgramme(getFilters())
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                    null
                }
                ldResult.postValue(result)
            }
        }

        fun loadAllProgramme(
            owner: LifecycleOwner,
            observer: ((sessions: ArrayList<Toplink.Session>?) -> Unit)? = null
        ) {
            if (observer != null) {
                ldSessions.removeObservers(owner)
                ldSessions.observe(owner) {
                    observer.invoke(it)
                }
            }
            executeAsync {
                val result = try {
                    Programme.getProgramme(getFilters(), 20)
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                    null
                }
                // Each result item's document is cast to a session.
                val data = result?.data?.map { it.document as Toplink.Session }

                val sessions = data?.toCollection(ArrayList())

                if (sessions != null) {
                    // Roles are attached before posting, so observers receive sessions that
                    // already carry them.
                    getAgendaRoles(sessions)
                }

                ldSessions.postValue(sessions)
            }
        }

        /**
         * Attaches stored role rows to sessions in place, querying with one placeholder per
         * session id, e.g. three ids give "role_agendaItemId IN (?, ?, ?)"; sessions without an id
         * are left out, and any error is printed while the sessions stay as they were.
         */
        private fun getAgendaRoles(sessions: ArrayList<Toplink.Session>) {
            try {
                val ids = sessions.mapNotNull { it.id }.toTypedArray()
                val selection =
                    "role_agendaItemId IN (${ids.map { "?" }.toTypedArray().joinToString()})"
                val rcursor = DbProvider.getInstance().query(
                    false,
                    "role",
                    null,
                    selection,
                    ids,
                    null,
                    null,
                    null,
                    null
                )

                try {
                // Each row is matched to its session by a linear search on id; when several rows
                // share an id, the last one read sets the role.
                if (rcursor != null && rcursor.moveToFirst()) {
                    do {
                        val agendaId = rcursor.getString(rcursor.getColumnIndex("role_agendaItemId"))
                        val session = sessions.find {
                            it.id == agendaId
                        }

                        if (session != null) {
                            val role = Toplink.Session.Role()

                            role.id = rcursor.getString(rcursor.getColumnIndex("role_id"))
                            role.badge = rcursor.getString(rcursor.getColumnIndex("role_badge"))
                            role.message = rcursor.getString(rcursor.getColumnIndex("role_message"))
                            role.color = rcursor.getString(rcursor.getColumnIndex("role_color"))
                            role.status = rcursor.getString(rcursor.getColumnIndex("role_status"))
                            role.source = rcursor.getString(rcursor.getColumnIndex("role_source"))
                            role.type = rcursor.getString(rcursor.getColumnIndex("role_type"))
                            role.constituentId =
                                rcursor.getString(rcursor.getColumnIndex("role_constituentId"))
                            role.constituentName =
                                rcursor.getString(rcursor.getColumnIndex("role_constituentName"))

                            session.role = role
                        }
                    } while (rcursor.moveToNext())
                }
                } finally {
                    // Closes the cursor even when reading a row throws.
                    rcursor?.close()
                }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }

        /**
         * Set through filter() and read by getFilters and the filter button.
         */
        var parsedFilters: ArrayList<Toplink.FilterModelWithEverything>? = null

        /**
         * Adapter position of the selected page, including the discovery offset when discovery is
         * enabled.
         */
        val selectedDayIndex = MutableLiveData<Int>()
    }

    companion object {

        private val CLASS: String = "javaClass"
        private val ARG_SINGLE_LIST: String = "$CLASS.singleList"

        /**
         * The flag chooses between the single session list and the date-by-date view in
         * onViewCreated.
         */
        fun newInstance(singleList: Boolean): ProgrammeFragment {
            val fragment = ProgrammeFragment()
            val args = Bundle()
            args.putBoolean(ARG_SINGLE_LIST, singleList)
            fragment.arguments = args
            return fragment
        }
    }
}
