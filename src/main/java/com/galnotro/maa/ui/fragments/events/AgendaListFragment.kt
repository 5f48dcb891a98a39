/*
 * Shows one day of an event agenda as a list of sessions read from the local database, mixed with
 * travel and hotel items from the user's profile, with a second list of recommended sessions
 * fetched from the events service. refresh starts both loads through AgendaViewModel, which works
 * in executeAsync and posts the results to two LiveData values. Each LiveData observer then fills
 * its RecyclerView. The session list is built in a fixed order: query, then findLogistics, then
 * sortSessions, then the insertion of morning, afternoon and evening header rows. The date, search
 * term and extra SQL selection reach the fragment only through the arguments Bundle that
 * newInstance fills.
 */
package com.galnotro.maa.ui.fragments.events

import android.icu.text.DateFormatSymbols
import android.icu.util.Calendar
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.getSessionLocation
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.SessionsListAdapter
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink.Event
import com.galnotro.maa.data.toplink.Toplink.RegistrationItem
import com.galnotro.maa.data.toplink.Toplink.Session
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

import java.text.SimpleDateFormat
import java.util.Date

class AgendaListFragment : Fragment() {

    /**
     * Binds each recommended session to a row showing its name, a start-end time range and a
     * location. Tapping the row opens that session's detail screen.
     */
    private class RecommendedSessionsAdapter(data: ArrayList<Session>?)
        : RecyclerViewArrayListAdapter<Session, RecommendedSessionsAdapter.RecommendedSessionViewHolder>(data) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendedSessionViewHolder {
            return RecommendedSessionViewHolder(with(ToplinkUtils) { parent.inflate(R.layout.recommended_session_list_item) })
        }

        override fun onBindViewHolder(holder: RecommendedSessionViewHolder, position: Int) {
            // Nothing is bound when the adapter was built with a null list.
            data?.get(position)?.let { session ->
                holder.name.text = session.name

                // The formatter is a var because it may be swapped for the fallback below.
                // Whichever formatter parsed the start time also parses the end time, and after
                // applyPattern it formats both times.
                var formatter = session.dateFormatter1

                var date: Date? = null
                session.startDatetime?.let { startDatetime ->
                    try {
                        // If dateFormatter1 throws, dateFormatter2 is tried on the same string. An
                        // exception from that second parse is not caught here.
                        date = formatter.parse(startDatetime)
                    }
                    catch (error: Exception) {
                        Utils.printStackTrace(error)
                        formatter = session.dateFormatter2
                        date = formatter.parse(startDatetime)
                    }
                }

                // When there is no start datetime, the end time is parsed with dateFormatter1.
                val endDate = session.endDatetime?.let { endDatetime ->
                    formatter.parse(endDatetime)
                }

                // Switching the pattern lets the parsing formatter reuse its settings to print
                // hours and minutes, for example "09:30".
                formatter.applyPattern("HH:mm")

                val startTime = date?.let { formatter.format(it) }
                val endTime = endDate?.let { formatter.format(it) }

                // The bullet separates the time from the location, which is shown in its own view
                // next to it.
                holder.time.text = "$startTime - $endTime \u2022 "
                // "Virtual" shows a fixed label with no location, and "Hybrid" puts the location
                // into the location_plus_online format. Any other type, including null, shows the
                // raw location.
                holder.location.text = when (session.type) {
                    "Virtual" -> App.instance.getString(R.string.virtual_session)
                    "Hybrid" -> App.instance.getString(R.string.location_plus_online, session.location())
                    else -> session.location()
                }

                holder.itemView.setOnClickListener {
                    // "Agenda" is passed as the origin. The detail is shown only when the row's
                    // context is a MainActivity.
                    val detailFragment = SessionDetailFragment.newInstance(session, "Agenda")
                    (holder.itemView.context as MainActivity?)?.showDetail(detailFragment, false)
                }
            }
        }

        /**
         * Looks up the three text views once per inflated row, so rebinding does not repeat
         * findViewById.
         */
        class RecommendedSessionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val name = itemView.findViewById<TextView>(R.id.recommended_session_name)
            val time = itemView.findViewById<TextView>(R.id.recommended_session_time)
            val location = itemView.findViewById<TextView>(R.id.recommended_session_location)
        }
    }

    /**
     * Holds the agenda list and the recommendations as LiveData, so results from background work
     * reach whichever observer is currently attached.
     */
    open class AgendaViewModel: BaseLiveViewModel() {

        /**
         * Holds the full agenda list, including logistics items and header rows, in display order.
         */
        val ldSessions = MutableLiveData<ArrayList<Session>>()
        /**
         * Holds the service result. It can be set to null when the request fails or returns
         * nothing.
         */
        val ldRecommendedSessions = MutableLiveData<ArrayList<Session>>()

        /**
         * Builds the agenda list for one date from the database and the profile's logistics. When
         * observer is given, it replaces any observer that owner had on ldSessions.
         */
        fun loadSessions(owner: LifecycleOwner,
                         selection: String?,
                         selectionArgs: Array<String>?,
                         searchTerm: String?,
                         date: String?,
                         observer: ((sessions: ArrayList<Session>) -> Unit)? = null) {
            // Removing the old observers first means that repeated refreshes leave exactly one
            // callback for this owner.
            observer?.let {
                ldSessions.removeObservers(owner)
                ldSessions.observe(owner, Observer { observedSessions ->
                    it(observedSessions)
                })
            }
            // The query, the cursor reading and the sorting all run inside executeAsync. postValue
            // then hands the list to the observer.
            executeAsync {
                // The left joins keep agenda items that have no role, room, venue or organiser.
                // Those columns are null for such items.
                val joinedTables = DbHelper.Tables.from("agendaItem", null)
                    .leftJoin("role").on("agendaItem_id", "role_agendaItemId")
                    .leftJoin("room").on("agendaItem_roomId", "room_id")
                    .leftJoin("venue").on("room_venueId", "venue_id")
                    .leftJoin("organiserSession").on("agendaItem_id", "organiserSession_sessionId")
                    .leftJoin("organiser").on("organiserSession_organiserId", "organiser_id")
                    .toString()

                // GROUP_CONCAT, in a subquery over the item's own organisers, merges them into one
                // comma-separated string. Grouping by agendaItem_id in the query below gives one
                // row per agenda item.
                val projection = arrayOf(
                    "agendaItem.*",
                    "role_color",
                    "role_message",
                    "role_badge",
                    "role_constituentId",
                    "role_constituentName",
                    "room_id",
                    "room_name",
                    "venue_primary",
                    "venue_name",
                    "(SELECT GROUP_CONCAT (organiser_name, \", \") FROM organiserSession JOIN organiser ON organiserSession_organiserId = organiser_id WHERE organiserSession_sessionId = agendaItem.agendaItem_id) AS organisers"
                )

                // The WHERE clauses are collected here and joined with AND. Arguments are added in
                // the same order as their ? placeholders.
                val selectionFilter = ArrayList<String>()
                val selectionArgsFilter = ArrayList<String>()

                // The caller's selection is wrapped in parentheses so that any OR inside it does
                // not bind with the clauses added below. Its arguments are added only when the
                // selection is not blank.
                selection?.let { where ->
                    where.takeIf { it.isNotBlank() }?.let {
                        selectionFilter.add("($where)")
                        selectionArgs?.let { args ->
                            selectionArgsFilter.addAll(args)
                        }
                    }
                }

                // The search term is a substring match on the name or the description. It is added
                // twice because the clause has two placeholders, so "yoga" becomes "%yoga%" for
                // both.
                searchTerm?.takeIf { it.isNotBlank() }?.let { filter ->
                    selectionFilter.add("(agendaItem_name LIKE ? OR agendaItem_description LIKE ?)")
                    selectionArgsFilter.add("%$filter%")
                    selectionArgsFilter.add("%$filter%")
                }

                // The date is a prefix match on the stored start datetime string, so a day string
                // D matches every start that begins with D.
                date?.takeIf { it.isNotBlank() }?.let { dateFilter ->
                    selectionFilter.add("agendaItem_startDatetime LIKE ?")
                    selectionArgsFilter.add("$dateFilter%")
                }

                // The results are grouped by agendaItem_id and ordered by start datetime, then by
                // name.
                val cursor = DbProvider.getInstance().query(
                    false,
                    joinedTables,
                    projection,
                    selectionFilter.joinToString(" AND "),
                    selectionArgsFilter.toTypedArray(),
                    "agendaItem_id",
                    null,
                    "agendaItem_startDatetime, agendaItem_name",
                    null
                )

                // Logistics items go in before the rows. Their position does not matter because
                // sortSessions reorders the whole list.
                val events = ArrayList<Session>()
                findLogistics(date, events)

                cursor?.let { queryResult ->
                    if (queryResult.moveToFirst()) {
                        do {
                            // Each result row becomes one Session.
                            events.add(Session().apply {
                                this.id = queryResult.getString(queryResult.getColumnIndex("agendaItem_id"))
                                this.name = queryResult.getString(queryResult.getColumnIndex("agendaItem_name"))
                                // cancelled is true only when the status is exactly "Cancelled".
                                this.cancelled = queryResult.getString(queryResult.getColumnIndex("agendaItem_status")) == "Cancelled"
                                // Kotlin's toBoolean gives true only for "true", ignoring case.
                                // Every other value gives false.
                                this.signupRequired = queryResult.getString(queryResult.getColumnIndex("agendaItem_signupRequired")).toBoolean()
                                this.startDatetime = queryResult.getString(queryResult.getColumnIndex("agendaItem_startDatetime"))
                                this.endDatetime = queryResult.getString(queryResult.getColumnIndex("agendaItem_endDatetime"))
                                this.recordType = queryResult.getString(queryResult.getColumnIndex("agendaItem_recordType"))
                                this.type = queryResult.getString(queryResult.getColumnIndex("agendaItem_type"))
                                this.timezone = queryResult.getString(queryResult.getColumnIndex("agendaItem_timezone"))
                                this.event = Event().apply {
                                    this.format = queryResult.getString(queryResult.getColumnIndex("agendaItem_eventFormat"))
                                    this.timezone = queryResult.getString(queryResult.getColumnIndex("agendaItem_eventTimezone"))
                                    this.timezoneOffset = queryResult.getString(queryResult.getColumnIndex("agendaItem_eventTimezoneOffset"))
                                }
                                this.type = queryResult.getString(queryResult.getColumnIndex("agendaItem_type"))
                                this.fullLocation = getSessionLocation(queryResult, "agendaItem_fullLocation")
                                // A Role is always attached. When the left join found no role, all
                                // its fields are null.
                                this.role = Session.Role().apply {
                                    this.color = queryResult.getString(queryResult.getColumnIndex("role_color"))
                                    this.message = queryResult.getString(queryResult.getColumnIndex("role_message"))
                                    this.badge = queryResult.getString(queryResult.getColumnIndex("role_badge"))
                                    this.constituentId = queryResult.getString(queryResult.getColumnIndex("role_constituentId"))
                                    this.constituentName = queryResult.getString(queryResult.getColumnIndex("role_constituentName"))
                                }
                                this.tier = queryResult.getString(queryResult.getColumnIndex("agendaItem_tier"))
                                // This reads the comma-separated organiser names produced by the
                                // GROUP_CONCAT subquery.
                                this.extraOrganisers = queryResult.getString(queryResult.getColumnIndex("organisers"))
                                this.englishName = queryResult.getString(queryResult.getColumnIndex("agendaItem_name"))
                                // Here format carries the entity type. The header and logistics
                                // rows in this file use the same field, set to HEADER or LOGISTIC.
                                this.format = queryResult.getString(queryResult.getColumnIndex("agendaItem_entityType"))
                            })
                        } while (queryResult.moveToNext())
                    }

                    // The cursor is closed only after every row has been read into events.
                    queryResult.close()
                }

                // Sorting must happen before the headers are inserted, because each header is
                // placed in front of the first matching session in sorted order.
                sortSessions(events)

                // Each header goes at the index of the first session in its hour range, and
                // indexOf is called again for each one, after earlier inserts. For example,
                // sessions at hours 9, 14 and 20 become Morning, 9, Afternoon, 14, Evening, 20. A
                // range with no sessions gets no header.
                if (events.isNotEmpty()) {
                    // Insert a header before the first morning, afternoon and evening session
                    events.firstOrNull { session -> getStartHour(session)?.let { it < 12 } == true }?.let { session ->
                        events.add(events.indexOf(session), Session().apply {
                            this.format = SessionsListAdapter.HEADER
                            this.name = App.instance.resources.getString(R.string.morning)
                        })
                    }

                    // The afternoon range is hours 12 through 18. Evening starts at 19, because
                    // the next check is it > 18.
                    events.firstOrNull { session -> getStartHour(session)?.let { 12 <= it && it < 19 } == true }?.let { session ->
                        events.add(events.indexOf(session), Session().apply {
                            this.format = SessionsListAdapter.HEADER
                            this.name = App.instance.resources.getString(R.string.afternoon)
                        })
                    }

                    events.firstOrNull { session -> getStartHour(session)?.let { it > 18 } == true }?.let { session ->
                        events.add(events.indexOf(session), Session().apply {
                            this.format = SessionsListAdapter.HEADER
                            this.name = App.instance.resources.getString(R.string.evening)
                        })
                    }
                }

                // postValue is used because this code runs off the main thread. Observers receive
                // the list on the main thread.
                ldSessions.postValue(events)
            }
        }

        /**
         * Returns the 24-hour start hour in the session's own time zone when it has one, for
         * example 14 for a start at 14:30. It returns null when startDate() is null or the hour
         * text is not numeric.
         */
        private fun getStartHour(session: Session): Int? {
            val formatter = SimpleDateFormat("HH", LocaleUtils.locale)
            session.timeZone?.let { formatter.timeZone = it }
            return session.startDate()?.let { formatter.format(it).toIntOrNull() }
        }

        /**
         * Replaces owner's observer on ldRecommendedSessions, then asks the events service for the
         * sessions recommended for this date and time zone.
         */
        fun getRecommendedSessions(owner: LifecycleOwner,
                                   date: String?,
                                   timezone: String?,
                                   observer: Observer<ArrayList<Session>>) {
            ldRecommendedSessions.removeObservers(owner)
            ldRecommendedSessions.observe(owner, observer)
            executeAsync {
                var sessions: ArrayList<Session>? = null
                try {
                    // The returned array is copied into an ArrayList. A null response stays null.
                    sessions = EventsServiceManager.instance.getRecommendedForMeSessions(date, timezone)?.let { arrayListOf(*it) }
                }
                catch (exception: Exception) {
                    // A failed request is logged and null is still posted, so the observer runs
                    // and can hide the recommendations.
                    Utils.printStackTrace(exception)
                }
                ldRecommendedSessions.postValue(sessions)
            }
        }
    }

    /**
     * Each argument key is prefixed with the class name, so it cannot clash with keys that callers
     * pass in extraArgs.
     */
    companion object {
        private val CLASS = AgendaListFragment::class.java.name
        private val ARG_DATE = "${CLASS}.date"
        /**
         * ARG_SELECTION and ARG_SELECTION_ARGS are public so that callers can put a SQL selection
         * into extraArgs.
         */
        val ARG_SELECTION = "${CLASS}.selection"
        val ARG_SELECTION_ARGS = "${CLASS}.selectionArgs"
        private val ARG_SEARCH_TERM = "${CLASS}.searchTerm"

        /**
         * extraArgs is copied last, so any of its keys that equal ARG_DATE or ARG_SEARCH_TERM
         * overwrite the values set just above.
         */
        fun newInstance(date: String?, searchTerm: String?, extraArgs: Bundle?): AgendaListFragment {
            return AgendaListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_DATE, date)
                    putString(ARG_SEARCH_TERM, searchTerm)
                    extraArgs?.let { putAll(it) }
                }
            }
        }

        /**
         * Appends LOGISTIC pseudo-sessions built from the saved profile's transfers, flights and
         * hotels. A null date includes every item. Otherwise only items on that yyyy-MM-dd day are
         * added. Nothing is added when there is no profile or it has no logistics.
         */
        fun findLogistics(date: String?, sessions: ArrayList<Session>) {
            Profile.load()?.let { profile ->
                profile.logistics?.let { logistics ->
                    val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", LocaleUtils.locale)
                    val dateDateFormatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                    val hourMinuteDateFormatter = SimpleDateFormat("HH:mm", LocaleUtils.locale)

                    // map gives null for skipped transfers, and filterNotNull drops those before
                    // they are added.
                    logistics.transfers?.map { transfer ->
                        transfer.pickUpDateTime?.let { pickUpDateTime ->
                            dateFormatter.parse(pickUpDateTime)?.let { transferDate ->
                                dateDateFormatter.format(transferDate).let { transferDateString ->
                                    (if (date == null || transferDateString == date)
                                        transferDateString else null)?.let { validDateString ->
                                        Session().apply {
                                            this.format = SessionsListAdapter.LOGISTIC
                                            // Transfers keep their full pick-up timestamp as
                                            // startDatetime, so sortSessions can place them among
                                            // timed sessions. Flights and hotels get no
                                            // startDatetime.
                                            this.startDatetime = transfer.pickUpDateTime
                                            this.date = validDateString
                                            // The subtitle joins the pick-up time and the
                                            // destination, skipping a null destination. A transfer
                                            // at 08:15 to "Airport" shows "08:15  |  Airport".
                                            this.registrationItem = RegistrationItem(
                                                id = transfer.id,
                                                type = null,
                                                iconResId = R.drawable.icon_transfers,
                                                titleResId = R.string.transfer,
                                                subtitle = arrayOf(
                                                    hourMinuteDateFormatter.format(transferDate),
                                                    transfer.destination
                                                ).filterNotNull().joinToString("  |  ")
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }?.filterNotNull()?.let(sessions::addAll)

                    // flight.date is compared as a string directly with date, so it matches only
                    // when it uses the same day format.
                    logistics.flights?.map { flight ->
                        flight.date.let { flightDate ->
                            if (date == null || flightDate == date) flightDate else null
                        }?.let {
                            Session().apply {
                                this.format = SessionsListAdapter.LOGISTIC
                                this.date = it
                                this.registrationItem = when (flight.type) {
                                    "Arrival" -> {
                                        // An arrival subtitle is the date, the flight number and
                                        // "from to", with empty airports dropped. A number "XY12"
                                        // from "A" to "B" gives "<date>  |  XY12  |  A B".
                                        RegistrationItem(
                                            id = flight.id,
                                            type = flight.type,
                                            iconResId = R.drawable.icon_arrival_flight,
                                            titleResId = R.string.arrival_flight_info,
                                            subtitle = arrayOf(
                                                it,
                                                flight.number,
                                                listOf(flight.from, flight.to).filter { destination -> !destination.isNullOrEmpty() }
                                                    .takeIf { destinations -> destinations.isNotEmpty() }?.joinToString(" ")
                                            ).filterNotNull().joinToString("  |  ")
                                        )
                                    }
                                    "Departure" -> {
                                        // For departures the route is written destination first,
                                        // as "to from".
                                        RegistrationItem(
                                            id = flight.id,
                                            type = flight.type,
                                            iconResId = R.drawable.icon_departure_flight,
                                            titleResId = R.string.departure_flight_info,
                                            subtitle = arrayOf(
                                                it,
                                                flight.number,
                                                listOf(flight.to, flight.from).filter { destination -> !destination.isNullOrEmpty() }
                                                    .takeIf { destinations -> destinations.isNotEmpty() }?.joinToString(" ")
                                            ).filterNotNull().joinToString("  |  ")
                                        )
                                    }
                                    else -> {
                                        null
                                    }
                                }
                            }
                        }
                    }?.filterNotNull()?.let(sessions::addAll)

                    // Hotels are matched by their check-in day.
                    logistics.hotels?.map {  hotel ->
                        hotel.checkInDate.let { hotelCheckInDate ->
                            if (date == null || hotelCheckInDate == date) hotelCheckInDate else null
                        }?.let {
                            Session().apply {
                                this.format = SessionsListAdapter.LOGISTIC
                                this.date = it
                                this.registrationItem = RegistrationItem(
                                    id = hotel.id,
                                    type = null,
                                    iconResId = R.drawable.icon_hotel_info,
                                    titleResId = R.string.hotel_info,
                                    subtitle = arrayOf(
                                        hotel.checkOutDate?.let { checkOutDate ->
                                            val checkInCalendar = Calendar.getInstance().apply { time = dateDateFormatter.parse(it) }
                                            // Both days are parsed with the yyyy-MM-dd formatter.
                                            // Calendar.MONTH is zero-based, which matches the
                                            // index into the months array.
                                            val checkOutCalendar = Calendar.getInstance().apply { time = dateDateFormatter.parse(checkOutDate) }
                                            val checkInMonth = checkInCalendar.get(Calendar.MONTH)
                                            val checkOutMonth = checkOutCalendar.get(Calendar.MONTH)
                                            val checkInDay = checkInCalendar.get(Calendar.DAY_OF_MONTH).toString()
                                            val checkOutDay = checkOutCalendar.get(Calendar.DAY_OF_MONTH)
                                            val months = DateFormatSymbols(LocaleUtils.locale).months
                                            // The month is written once when check-in and
                                            // check-out fall in the same month, as in "3 - 7
                                            // <month>". Otherwise both months are written, as in
                                            // "30 <month1> - 2 <month2>".
                                            checkInDay + (if (checkInMonth != checkOutMonth) " ${months[checkInMonth]}" else "") + " - $checkOutDay ${months[checkOutMonth]}"
                                        },
                                        hotel.name
                                    ).filterNotNull().joinToString("  |  ")
                                )
                            }
                        }
                    }?.filterNotNull()?.let(sessions::addAll)
                }
            }
        }

        /**
         * Sorts in place. Pairs of ordinary sessions are compared by their start datetime strings,
         * and 0 is returned when either string is null. These string comparisons follow time order
         * only when both strings use the same format and offset.
         */
        fun sortSessions(sessions: ArrayList<Session>) {
            sessions.sortWith { s1, s2 ->
                when {
                    // Logistic items: arrivals first, departures last
                    s1.format == SessionsListAdapter.LOGISTIC || s2.format == SessionsListAdapter.LOGISTIC -> {
                        // When either item is a logistics entry, arrivals go first, departures go
                        // last, and entries with no type and no start go after the timed items.
                        // Everything else is compared by start time.
                        when {
                            // Items of the same type are compared by time. Typeless items are
                            // compared this way only when both have a start or both lack one. Two
                            // transfers compare by pick-up time, and a transfer against a timed
                            // session also compares by time.
                            s1.registrationItem?.type == s2.registrationItem?.type &&
                                (s1.registrationItem?.type != null || (s1.startDatetime == null) == (s2.startDatetime == null)) -> {
                                s2.startDatetime?.let {
                                    s1.startDatetime?.compareTo(it)
                                } ?: 0
                            }
                            // Arrival and departure checks come before the typeless checks, so a
                            // flight is never pushed to the end like a hotel.
                            s1.registrationItem?.type == "Arrival" -> {
                                -1
                            }
                            s2.registrationItem?.type == "Departure" -> {
                                -1
                            }
                            s2.registrationItem?.type == "Arrival" -> {
                                1
                            }
                            s1.registrationItem?.type == "Departure" -> {
                                1
                            }
                            // s2 has no type and no start, as with a hotel, so s1 goes first. For
                            // example, a session at 10:00 goes before a hotel entry.
                            s2.registrationItem?.type == null && s2.startDatetime == null -> {
                                -1
                            }
                            s1.registrationItem?.type == null && s1.startDatetime == null -> {
                                1
                            }
                            else -> {
                                s2.startDatetime?.let {
                                    s1.startDatetime?.compareTo(it)
                                } ?: 0
                            }
                        }
                    }
                    else -> {
                        s2.startDatetime?.let { s2StartDatetime ->
                            s1.startDatetime?.compareTo(s2StartDatetime)
                        } ?: 0
                    }
                }
            }
        }
    }

    /**
     * Inflates the layout that refresh later searches for the list, progress bar, recommendations
     * and swipe layout.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?)
        = inflater.inflate(R.layout.agenda_list_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts as soon as the view exists, so findViewById inside refresh has a view to
        // search.
        refresh()
    }

    /**
     * Rebuilds both lists from scratch. It sets up pull-to-refresh, shows the progress bar,
     * attaches a new adapter, and starts the session and recommendation loads.
     */
    fun refresh() {
        val swipeLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        (parentFragment)?.let { parentFragment ->
            if (swipeLayout != null) {
                swipeLayout.setOnRefreshListener {
                    // A pull asks the parent fragment's AgendaViewModel to reload the whole
                    // agenda. The listener is set only when this fragment has a parent fragment.
                    ViewModelProvider(parentFragment).get(AgendaFragment.AgendaViewModel::class.java).loadAgenda()
                }
            }
        }

        val progressBar = view?.findViewById<View>(R.id.loading_progress_bar)
        progressBar?.visibility = View.VISIBLE

        val list = view?.findViewById<RecyclerView>(R.id.list)
        val adapter = SessionsListAdapter(
            isTimezoneHeaderEnabled = true,
            trackerOrigin = "Agenda",
            textFilter = arguments?.getString(Filterable.FILTER_TEXT)
        )

        list?.apply {
            // The RecyclerView never scrolls by itself and nested scrolling is off, so scrolling
            // is left to the view that contains it.
            layoutManager = object: LinearLayoutManager(context) {
                override fun canScrollVertically() = false
            }
            isNestedScrollingEnabled = false
            this.adapter = adapter
        }

        // The ViewModel is scoped to this fragment, so loadSessions and getRecommendedSessions
        // share the same instance.
        val viewModel = ViewModelProvider(this).get(AgendaViewModel::class.java)
        // The fragment itself is the owner here, while the recommendations use viewLifecycleOwner.
        // Each later refresh replaces the observer registered for its owner.
        viewModel.loadSessions(
            owner = this,
            selection = arguments?.getString(ARG_SELECTION),
            selectionArgs = arguments?.getStringArray(ARG_SELECTION_ARGS),
            searchTerm = arguments?.getString(ARG_SEARCH_TERM),
            date = arguments?.getString(ARG_DATE)) {
            // The progress bar is hidden only when results arrive, and the empty view is shown
            // when the list is empty.
            adapter.data = it
            view?.findViewById<View>(R.id.loading_progress_bar)?.visibility = View.GONE
            view?.findViewById<View>(R.id.test_empty_content_view)?.visibility =
                if (it == null || it.isEmpty()) View.VISIBLE else View.GONE
        }

        // The recommendations request uses the current event's time zone, or null when no event is
        // saved.
        viewModel.getRecommendedSessions(
            owner = viewLifecycleOwner,
            date = arguments?.getString(ARG_DATE),
            timezone = CurrentEvent.load()?.timezone) {
            view?.findViewById<View>(R.id.recommendations_container)?.visibility = if (it.isNullOrEmpty()) View.GONE else View.VISIBLE
            // isToday is false when there is no date argument or it cannot be parsed as
            // yyyy-MM-dd. A parse failure is logged.
            val isToday = arguments?.getString(ARG_DATE)?.let {
                try {
                    DateUtils.isToday(SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale).parse(it)?.time ?: 0)
                }
                catch (exception: Exception) {
                    Utils.printStackTrace(exception)
                    false
                }
            } ?: false
            // The label reads "later today" only when the page's date is today. Otherwise it
            // refers to the chosen day.
            val recommendationsLabelId = if (isToday)
                R.string.suggested_for_you_later_today else R.string.suggested_for_you_this_day
            view?.findViewById<TextView?>(R.id.recommendations_label)?.setText(recommendationsLabelId)
            // Recommendations are sorted by start datetime string, in place, before being shown.
            it?.let { sessions -> if (sessions.size > 1) it.sortBy { session -> session.startDatetime } }
            view?.findViewById<RecyclerView?>(R.id.recommendations)?.let { recyclerView ->
                recyclerView.apply {
                    // Each delivery gets a new adapter, so the list always shows the latest
                    // result.
                    this.adapter = RecommendedSessionsAdapter(it)
                    layoutManager = object: LinearLayoutManager(context) {
                        override fun canScrollVertically() = false
                    }
                    isNestedScrollingEnabled = false
                }
            }
        }

        // The refreshing indicator is cleared as soon as the loads start. It does not wait for
        // their results.
        swipeLayout?.isRefreshing = false
    }
}
