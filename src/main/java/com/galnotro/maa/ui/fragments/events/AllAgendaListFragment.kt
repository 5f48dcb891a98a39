/*
 * Shows agenda sessions as a flat, non-scrolling list with a date header before each day's
 * sessions, meant to sit inside a parent screen that does the scrolling. refresh() sets up the
 * views and adapter, then calls AgendaViewModel.loadSessions with the selection, selection args
 * and search term from the fragment arguments. loadSessions queries the database on a background
 * task, maps each row to a Session, sorts the sessions and inserts the headers. It then posts the
 * list to ldSessions, whose observer fills the adapter and switches the progress and empty views.
 * newInstance builds the arguments Bundle that refresh later reads.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnotro.maa.R
import com.galnotro.maa.common.getSessionLocation
import java.text.SimpleDateFormat

class AllAgendaListFragment : Fragment() {

    open class AgendaViewModel : com.galnotro.maa.ui.fragments.base.BaseLiveViewModel() {
        /**
         * Holds the latest finished list, with header rows mixed in; it is written with postValue
         * because the loading runs off the main thread.
         */
        internal val ldSessions = MutableLiveData<ArrayList<com.galnotro.maa.data.toplink.Toplink.Session>>()

        /**
         * selection is a raw SQL condition whose ? placeholders are bound, in order, by
         * selectionArgs; it is ANDed with the search condition when both are present.
         */
        fun loadSessions(owner: LifecycleOwner, selection: String?, selectionArgs: Array<String>?, searchTerm: String?, observer: ((sessions: ArrayList<com.galnotro.maa.data.toplink.Toplink.Session>) -> Unit)? = null) {

            // Listen to the loaded sessions (listener) first
            observer?.let {
                // Clears this owner's earlier observers first, so calling refresh again doesn't
                // stack callbacks that each fire on the next post.
                ldSessions.removeObservers(owner)
                ldSessions.observe(owner, Observer { sessions ->
                    it(sessions)
                })
            }

            // Perform the session loading asynchronously
            executeAsync {

                // Table prerequisites
                val tables = com.galnotro.maa.data.db.DbHelper.Tables.from("agendaItem", null)
                        .leftJoin("role").on("agendaItem_id", "role_agendaItemId")
                        .leftJoin("room").on("agendaItem_roomId", "room_id")
                        .leftJoin("venue").on("room_venueId", "venue_id")
                        .leftJoin("organiserSession").on("agendaItem_id", "organiserSession_sessionId")
                        .leftJoin("organiser").on("organiserSession_organiserId", "organiser_id")
                        .toString() // get the <code>String</code> from the selected tables

                // Projection
                val projection: Array<String> = arrayOf(
                        "agendaItem.*"
                        , "role_color"
                        , "role_message"
                        , "role_badge"
                        , "role_constituentId"
                        , "role_constituentName"
                        , "room_id"
                        , "room_name"
                        , "venue_primary"
                        , "venue_name"
                        , "(SELECT GROUP_CONCAT (organiser_name, \", \") FROM organiserSession JOIN organiser ON organiserSession_organiserId = organiser_id WHERE organiserSession_sessionId = agendaItem.agendaItem_id) AS organisers"
                )

                // Selection arguments
                val selectionWhere: ArrayList<String> = arrayListOf()
                val selectionWhereArgs: ArrayList<String> = arrayListOf()
                // The same variable holds the selection first and then the search term.
                var where = selection
                // A null or blank selection is skipped together with its args, so args are bound
                // only when their condition is in the clause.
                if (where.isNullOrBlank().not()) {
                    val whereArgs = selectionArgs
                    selectionWhere.add("($where)")
                    if (whereArgs != null) {
                        // These args are added before the search args so they match the order of
                        // the placeholders in the joined clause.
                        selectionWhereArgs.addAll(whereArgs)
                    }
                }
                where = searchTerm
                if (where.isNullOrBlank().not()) {
                    // Both LIKE placeholders get the same pattern; a term such as "ai" becomes
                    // "%ai%", matching it anywhere in the name or the description.
                    selectionWhere.add("(agendaItem_name LIKE ? OR agendaItem_description LIKE ?)")
                    selectionWhereArgs.add("%$where%")
                    selectionWhereArgs.add("%$where%")
                }
                val whereArgs: Array<String> = selectionWhereArgs.toTypedArray()

                // Sort order
                val sortOrder = "agendaItem_startDatetime, agendaItem_name"
                // Grouping by agendaItem_id collapses the rows repeated by the joins into one per
                // session; a GROUP_CONCAT subquery merges its own organisers' names into "organisers".
                val cursor = com.galnotro.maa.data.db.DbProvider.getInstance().query(
                        false
                        , tables
                        , projection
                        , selectionWhere.joinToString(" AND ")
                        , whereArgs
                        , "agendaItem_id"
                        , null
                        , sortOrder
                        , null)
                // The yyyy-MM-dd string it produces is the day key used for grouping, and it is
                // parsed back later to build each header's title.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", com.galnotro.maa.common.LocaleUtils.locale)

                val sessions = arrayListOf<com.galnotro.maa.data.toplink.Toplink.Session>()
                // sessions may already hold entries from findLogistics before the query rows are
                // appended; those entries go through the same sort and date grouping.
                com.galnotro.maa.ui.fragments.events.AgendaListFragment.findLogistics(null, sessions)
                cursor?.let {
                    // An empty cursor skips the loop, but the cursor is still closed below.
                    if (it.moveToFirst()) {
                        do {
                            val session = com.galnotro.maa.data.toplink.Toplink.Session()
                            session.id = it.getString(it.getColumnIndex("agendaItem_id"))
                            session.name = it.getString(it.getColumnIndex("agendaItem_name"))
                            // Only an exact, case-sensitive "Cancelled" status marks the session
                            // as cancelled.
                            session.cancelled = "Cancelled" == it.getString(it.getColumnIndex("agendaItem_status"))
                            // parseBoolean is true only for "true" in any letter case; a null or
                            // any other value gives false.
                            session.signupRequired = java.lang.Boolean.parseBoolean(it.getString(it.getColumnIndex("agendaItem_signupRequired")))
                            session.startDatetime = it.getString(it.getColumnIndex("agendaItem_startDatetime"))
                            // The date stays null when startDate() returns null, and such sessions
                            // are later left out of the list.
                            session.date = session.startDate()?.let { simpleDateFormat.format(it) }
                            session.endDatetime = it.getString(it.getColumnIndex("agendaItem_endDatetime"))
                            session.recordType = it.getString(it.getColumnIndex("agendaItem_recordType"))
                            session.type = it.getString(it.getColumnIndex("agendaItem_type"))
                            session.timezone = it.getString(it.getColumnIndex("agendaItem_timezone"))

                            val event = com.galnotro.maa.data.toplink.Toplink.Event()
                            event.format = it.getString(it.getColumnIndex("agendaItem_eventFormat"))
                            event.timezone = it.getString(it.getColumnIndex("agendaItem_eventTimezone"))
                            event.timezoneOffset = it.getString(it.getColumnIndex("agendaItem_eventTimezoneOffset"))
                            session.event = event

                            session.type = it.getString(it.getColumnIndex("agendaItem_type"))
                            session.fullLocation = getSessionLocation(it, "agendaItem_fullLocation")

                            val role = com.galnotro.maa.data.toplink.Toplink.Session.Role()
                            role.color = it.getString(it.getColumnIndex("role_color"))
                            role.message = it.getString(it.getColumnIndex("role_message"))
                            role.badge = it.getString(it.getColumnIndex("role_badge"))
                            role.constituentId = it.getString(it.getColumnIndex("role_constituentId"))
                            role.constituentName = it.getString(it.getColumnIndex("role_constituentName"))
                            session.role = role
                            session.tier = it.getString(it.getColumnIndex("agendaItem_tier"))
                            // Comma-separated organiser names from the GROUP_CONCAT subquery; in
                            // SQLite this is null when the session has no organisers.
                            session.extraOrganisers = it.getString(it.getColumnIndex("organisers"))
                            session.englishName = it.getString(it.getColumnIndex("agendaItem_name"))
                            session.format = it.getString(it.getColumnIndex("agendaItem_entityType"))
                            sessions.add(session)
                        } while (it.moveToNext())
                    }
                    // Closed here, after the loop, so the cursor is released whether or not it had
                    // rows.
                    it.close()
                }
                // Sorting before grouping matters because the linked map below keeps the order in
                // which each date first appears.
                com.galnotro.maa.ui.fragments.events.AgendaListFragment.sortSessions(sessions)
                val finalSessions = arrayListOf<com.galnotro.maa.data.toplink.Toplink.Session>()
                val format = SimpleDateFormat("d MMMM", com.galnotro.maa.common.LocaleUtils.locale)
                // Example: sorted sessions with date keys A, A, B give header A, both A sessions,
                // then header B and its session.
                sessions.groupByTo(linkedMapOf<String?, MutableList<com.galnotro.maa.data.toplink.Toplink.Session>>(), { it.date })
                        .forEach { (date, sessionsForDate) ->
                            if (date != null) {
                                val headerSession = com.galnotro.maa.data.toplink.Toplink.Session()
                                headerSession.format = com.galnotro.maa.data.SessionsListAdapter.HEADER
                                // Parsing is the reverse of the format used for the key, then "d
                                // MMMM" renders the day number and the full month name in the app
                                // locale.
                                headerSession.name = simpleDateFormat.parse(date)?.let { format.format(it) }
                                finalSessions.add(headerSession)
                                finalSessions.addAll(sessionsForDate)
                            }
                        }
                // postValue hands the list to the main thread, where observers get it while the
                // owner is active.
                ldSessions.postValue(finalSessions)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.agenda_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so a recreated view (for example after coming back from the
        // back stack) loads its data again.
        refresh()
    }

    /**
     * Builds a fresh adapter on each call and starts a new load into it.
     */
    fun refresh() {
        // A swipe reloads through the parent's AgendaFragment view model, not through loadSessions
        // here, and the listener is set only when there is a parent fragment.
        val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout) // Handle refresh for this fragment
        (parentFragment)?.let { owner -> swipeRefreshLayout?.setOnRefreshListener { ViewModelProvider(owner).get(com.galnotro.maa.ui.fragments.events.AgendaFragment.AgendaViewModel::class.java).loadAgenda() } } // Listen to "agenda" refresh events - only if there's a parent


        // Handle the progress bar & empty content views
        getView()?.findViewById<View>(R.id.loading_progress_bar)?.visibility = View.VISIBLE // Initially show the progress

        // Setup the [RecyclerView]
        val recyclerView = getView()?.findViewById<RecyclerView>(R.id.list)
        // The filter text comes from the arguments under the Filterable.FILTER_TEXT key.
        val adapter = com.galnotro.maa.data.SessionsListAdapter(null, true, "Agenda", arguments?.getString(com.galnotro.maa.common.Filterable.FILTER_TEXT))
        recyclerView?.let {
            // Vertical scrolling is turned off here and nested scrolling below, so the enclosing
            // container scrolls the whole list.
            it.layoutManager = object : LinearLayoutManager(it.context) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            it.isNestedScrollingEnabled = false
            it.adapter = adapter
        }

        // Load the sessions
        ViewModelProvider(this@AllAgendaListFragment).get(AgendaViewModel::class.java).loadSessions(this@AllAgendaListFragment, arguments?.getString(com.galnotro.maa.ui.fragments.events.AllAgendaListFragment.ARG_SELECTION), arguments?.getStringArray(com.galnotro.maa.ui.fragments.events.AllAgendaListFragment.ARG_SELECTION_ARGS), arguments?.getString(ARG_SEARCH_TERM)) {
            // LiveData runs this callback on the main thread, so views can be touched directly.
            adapter.data = it

            getView()?.findViewById<View>(R.id.loading_progress_bar)?.visibility = View.GONE
            // The empty view shows only when the list, header rows included, has no items.
            getView()?.findViewById<View>(R.id.test_empty_content_view)?.visibility = if (it.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

        // Cleared right away, before the background load finishes.
        swipeRefreshLayout?.isRefreshing = false
    }

    companion object {

        /**
         * Every argument key is prefixed with this class name.
         */
        private val CLASS = com.galnotro.maa.ui.fragments.events.AgendaListFragment::class.java.name
        val ARG_SELECTION = "$CLASS.selection"
        val ARG_SELECTION_ARGS = "$CLASS.selectionArgs"
        private val ARG_SEARCH_TERM = "$CLASS.searchTerm"

        /**
         * extraArgs is copied after the search term, so an entry in it under the same key replaces
         * that term. It can also carry ARG_SELECTION and ARG_SELECTION_ARGS.
         */
        fun newInstance(searchTerm: String?, extraArgs: Bundle?): com.galnotro.maa.ui.fragments.events.AllAgendaListFragment {
            val fragment = com.galnotro.maa.ui.fragments.events.AllAgendaListFragment()
            val args = Bundle()
            args.putString(ARG_SEARCH_TERM, searchTerm)
            extraArgs?.let { args.putAll(it) }
            fragment.arguments = args
            return fragment
        }

    }
}
