/*
 * Builds an event home screen with two sections: a horizontally snapping strip of sessions that
 * are live now, with seat occupancy, and the signed-in user's next agenda items grouped by day.
 * The nested HomeViewModel supplies both. Each of its getters attaches the caller's observer to a
 * MutableLiveData, runs the fetch or database query in executeAsync, and posts the result back.
 * onStart fills both sections and registers with DbProvider so that changes to the agendaItem
 * table reach reload until onStop. A local ACTION_AGENDA_LOADED broadcast rebuilds the agenda
 * section, and LiveSessionsAdapter combines the session list with an occupancy array that arrives
 * separately.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.SessionOccupancy
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.getSessionLocation
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.Programme
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.SessionsListAdapter
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Implementing DbProvider.DBObserver lets the DbProvider registration in onStart route
 * table-change notices to reload.
 */
class OngoingEventFragment : BaseEventFragment(), DbProvider.DBObserver {
    override val layoutRes = R.layout.ongoing_event

    /**
     * Only ACTION_AGENDA_LOADED is handled, and the agenda section is rebuilt through runIfStarted
     * instead of being called directly.
     */
    private val mMessagesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == MainActivity.ACTION_AGENDA_LOADED) {
                runIfStarted {
                    setupNextInYourAgendaSection()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupHelp()
        // The receiver is registered on the app-wide LocalBroadcastManager, so only in-process
        // broadcasts reach it.
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(mMessagesReceiver, IntentFilter(MainActivity.ACTION_AGENDA_LOADED))
    }

    /**
     * Uses the fragment-scoped HomeViewModel and passes two callbacks. The sessions callback
     * builds a new LiveSessionsAdapter each time, and the occupancies callback updates whatever
     * adapter is currently attached.
     */
    private fun setupLiveSessions() {
        val model = ViewModelProvider(this)[HomeViewModel::class.java]

        model.getLiveSessions(this, sessionsObserver = { sessions ->
            view?.findViewById<RecyclerView>(R.id.live_sessions)?.apply {
                adapter = LiveSessionsAdapter(sessions)
                // attachToRecyclerView throws if a fling listener is already set, and onStart
                // calls this again on every start, so the snap helper is attached only once per
                // RecyclerView.
                if (onFlingListener == null) PagerSnapHelper().attachToRecyclerView(this)
            }

            val label = view?.findViewById<View>(R.id.live_sessions_label)
            label?.visibility = if (!sessions.isNullOrEmpty()) View.VISIBLE else View.GONE
        }, occupanciesObserver = { occupancies ->
            (view?.findViewById<RecyclerView>(R.id.live_sessions)?.adapter as? LiveSessionsAdapter)?.let {
                it.occupancies = occupancies
                it.notifyDataSetChanged()
            }
        })
    }

    /**
     * The help entry is shown with a click handler for every user whose id is not "guest",
     * including when User.current or its id is null, and it is hidden for guests.
     */
    private fun setupHelp() {
        view?.findViewById<View?>(R.id.need_help_container)?.let {
            if (User.current?.id != "guest") {
                it.setOnClickListener {
                    blockHelpClick()
                }
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Both sections reload on every start. Registering here and unregistering in onStop means
     * reload only runs while the fragment is started.
     */
    override fun onStart() {
        super.onStart()

        setupLiveSessions()
        setupNextInYourAgendaSection()

        DbProvider.getInstance().registerObserver(this)
    }

    override fun onStop() {
        super.onStop()

        DbProvider.getInstance().unregisterObserver(this)
    }

    override fun onPause() {
        // The receiver is removed on pause and added back in onResume, so agenda-loaded broadcasts
        // sent while paused are not received.
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(mMessagesReceiver)
        super.onPause()
    }

    override fun onResume() {
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(mMessagesReceiver, IntentFilter(MainActivity.ACTION_AGENDA_LOADED))
        super.onResume()
    }

    /**
     * Any other table name, including null, is ignored.
     */
    override fun reload(tableName: String?) {
        // Reloads the agenda data; the section's own observer receives the new value
        if (tableName == "agendaItem")
            // The section's observer is registered with viewLifecycleOwner, while this call passes
            // the fragment itself. So removeObservers(this) inside getUpcomingAgenda leaves that
            // observer in place, and the empty lambda replaces only earlier reload observers.
            // Writes report on their own thread, and LiveData observers may change only on the UI thread.
            activity?.runOnUiThread { ViewModelProvider(this)[HomeViewModel::class.java].getUpcomingAgenda(this) { } }
    }

    /**
     * Chooses one of four states: hidden for a missing or guest user, hidden when the current
     * event is past, a spinner while agenda data is not loaded yet, and otherwise the observed
     * query result.
     */
    internal fun setupNextInYourAgendaSection() {
        val model = ViewModelProvider(this)[HomeViewModel::class.java]

        val nextAgendaContainer = view?.findViewById<View>(R.id.next_in_your_agenda_and_card_container)
        val progressBar = view?.findViewById<View>(R.id.progressBar)
        val upcomingAgendaLabel = view?.findViewById<View>(R.id.upcoming_agenda_label)
        val seeAllAgenda = view?.findViewById<View>(R.id.see_all_agenda)
        val upcomingAgenda = view?.findViewById<RecyclerView>(R.id.upcoming_agenda)
        val buildCard = view?.findViewById<View>(R.id.build_your_agenda_card)

        // The build-your-agenda card starts hidden on every call, and only the empty-agenda branch
        // below can show it again.
        buildCard?.visibility = View.GONE

        // No user or a guest user hides the whole section, spinner included, and no query is
        // started.
        if (User.current?.id == null || User.current?.id == "guest") {
            progressBar?.visibility = View.GONE
            nextAgendaContainer?.visibility = View.GONE
            return
        }

        // A past event hides every part of the section. If CurrentEvent.load returns null, the
        // code goes on as for an ongoing event.
        CurrentEvent.load()?.takeIf { it.isPast() }?.let {
            upcomingAgendaLabel?.visibility = View.GONE
            seeAllAgenda?.visibility = View.GONE
            upcomingAgenda?.visibility = View.GONE
            nextAgendaContainer?.visibility = View.GONE
            progressBar?.visibility = View.GONE
            return
        }

        progressBar?.visibility = View.VISIBLE

        // While the agenda is not loaded, only the spinner shows. The ACTION_AGENDA_LOADED
        // receiver calls this method again, and it then takes this branch.
        if (AppDataLoader.instance.isAgendaLoaded()) {
            // The observer is bound to viewLifecycleOwner, so it goes away with the view.
            // agenda.first is the list grouped by day with its headers, and agenda.second is the
            // number of distinct agenda items in the database.
            model.getUpcomingAgenda(viewLifecycleOwner) { agenda ->
                upcomingAgenda?.apply {
                    // With vertical scrolling and nested scrolling off, the list never scrolls on
                    // its own. It holds at most three items plus their day headers.
                    layoutManager = object : LinearLayoutManager(context) {
                        override fun canScrollVertically() = false
                    }
                    adapter = SessionsListAdapter(agenda.first, false, "Overview", null)
                    isNestedScrollingEnabled = false
                }

                progressBar?.visibility = View.GONE

                // With upcoming items, the list, label and "see all" are shown. "See all" opens
                // ProgrammeAndAgendaTabFragment with agendaTab set to true.
                if (!agenda.first.isNullOrEmpty()) {
                    nextAgendaContainer?.visibility = View.VISIBLE
                    upcomingAgendaLabel?.visibility = View.VISIBLE
                    seeAllAgenda?.visibility = View.VISIBLE
                    upcomingAgenda?.visibility = View.VISIBLE

                    seeAllAgenda?.setOnClickListener {
                        val bundle = Bundle()
                        bundle.putBoolean("agendaTab", true)
                        (context as EventsActivity?)?.navigateTo(ProgrammeAndAgendaTabFragment::class.java, bundle, MainActivity.LIST_TAG, null)
                    }
                } else {
                    // With no upcoming items, the container stays visible but the list parts are
                    // hidden. The build card appears only when the current event has
                    // publishProgramme set to true.
                    nextAgendaContainer?.visibility = View.VISIBLE
                    upcomingAgendaLabel?.visibility = View.GONE
                    seeAllAgenda?.visibility = View.GONE
                    upcomingAgenda?.visibility = View.GONE

                    CurrentEvent.load()?.takeIf { it.publishProgramme == true }?.let {
                        buildCard?.visibility = View.VISIBLE
                        val buildText = view?.findViewById<TextView>(R.id.build_your_agenda_textview)
                        val buildButton = view?.findViewById<TextView>(R.id.build_your_agenda_button)
                        // agenda.second counts all agenda items, not just upcoming ones. For
                        // example, two items that already started give an empty list with count 2,
                        // so the card invites exploring instead of creating.
                        if (agenda.second > 0) {
                            buildButton?.text = getString(R.string.explore)
                            buildText?.text = getString(R.string.add_to_your_agenda)
                        } else {
                            buildButton?.text = getString(R.string.create)
                            buildText?.text = getString(R.string.build_your_agenda)
                        }
                        buildButton?.setOnClickListener {
                            if (activity is EventsActivity)
                                (activity as? EventsActivity)?.navigateTo(ProgrammeAndAgendaTabFragment::class.java, null, MainActivity.LIST_TAG, null)
                        }
                    }
                }
            }
        } else {
            nextAgendaContainer?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
            upcomingAgendaLabel?.visibility = View.GONE
            seeAllAgenda?.visibility = View.GONE
            upcomingAgenda?.visibility = View.GONE
        }
    }

    /**
     * Each getter first removes the owner's earlier observers, then observes, then starts async
     * work that posts the result. Repeated calls with the same owner therefore leave one observer
     * per LiveData.
     */
    class HomeViewModel : BaseLiveViewModel() {
        /**
         * Holds the last live-session list, or null after a failed fetch.
         */
        private val ldLiveSessions = MutableLiveData<ArrayList<Toplink.Session>?>()

        fun getLiveSessions(owner: LifecycleOwner, sessionsObserver: (ArrayList<Toplink.Session>?) -> Unit, occupanciesObserver: (Array<SessionOccupancy>?) -> Unit) {
            // onStart calls this with the same fragment each time, so clearing first avoids a
            // second callback per post.
            ldLiveSessions.removeObservers(owner)
            ldLiveSessions.observe(owner) { result ->
                sessionsObserver(result)
            }
            ldOccupancies.removeObservers(owner)
            ldOccupancies.observe(owner) { occupanciesObserver(it) }
            // Sessions and occupancies are fetched in two separate async tasks, and each posts its
            // own result whenever it finishes.
            executeAsync {
                val liveSessions = try {
                    Programme.getLiveSessions()
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                    null
                }
                // Each document in the result is taken as a Toplink.Session. If the fetch fails,
                // null is posted.
                ldLiveSessions.postValue(liveSessions?.data?.mapTo(ArrayList()) { it.document as Toplink.Session })
            }

            executeAsync {
                try {
                    // A failed occupancy fetch posts null, and the adapter then hides all seat
                    // counts.
                    ldOccupancies.postValue(EventsServiceManager.instance.getSessionOccupancies())
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                    ldOccupancies.postValue(null)
                }
            }
        }

        private val ldAgendaItems = MutableLiveData<Pair<ArrayList<Toplink.Session>, Int>>()
        /**
         * Posts a Pair of the day-grouped upcoming items and the total agenda item count. The two
         * queries have separate try blocks, so one can fail while the other still contributes.
         */
        fun getUpcomingAgenda(owner: LifecycleOwner, observer: Observer<Pair<ArrayList<Toplink.Session>, Int>>) {
            ldAgendaItems.removeObservers(owner)
            ldAgendaItems.observe(owner, observer)
            executeAsync {
                var data: ArrayList<Toplink.Session>? = null
                // df is the yyyy-MM-dd day key. It is used both to fill each session's date and to
                // parse that key back when building the headers.
                val df = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                try {
                    // The left joins keep agenda items that have no role, room, venue or
                    // organiser, with nulls in those columns.
                    val table = DbHelper.Tables.from("agendaItem", null)
                            .leftJoin("role").on("agendaItem_id", "role_agendaItemId")
                            .leftJoin("room").on("agendaItem_roomId", "room_id")
                            .leftJoin("venue").on("room_venueId", "venue_id")
                            .leftJoin("organiserSession").on("agendaItem_id", "organiserSession_sessionId")
                            .leftJoin("organiser").on("organiserSession_organiserId", "organiser_id")

                    // The room and venue columns are not read in the loop below.
                    // getSessionLocation receives the whole cursor and can read them there.
                    val columns = arrayOf(
                            "agendaItem.*",
                            "role.*",
                            "room_id",
                            "room_name",
                            "venue_primary",
                            "venue_name",
                            "(SELECT GROUP_CONCAT (organiser_name, \", \") FROM organiserSession JOIN organiser ON organiserSession_organiserId = organiser_id WHERE organiserSession_sessionId = agendaItem.agendaItem_id) AS organisers")
                    // agendaItem_startDatetime is compared as text against this string, so the
                    // cutoff uses the same ISO pattern with a zone offset.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
                    val calendar = Calendar.getInstance()
                    calendar.time = Date()
                    // The cutoff is now plus 15 minutes, so items already started or starting soon
                    // are left out. At exactly 10:00:00, an item at 10:10 is skipped and one at
                    // 10:15:00 is kept.
                    calendar.add(Calendar.MINUTE, 15)
                    // Grouping by agendaItem_id turns the join rows into one row per item, and a
                    // GROUP_CONCAT subquery gathers its own organisers' names into "organisers".
                    // Ordering by start time then name, with the limit "3", returns at most three
                    // items.
                    val cursor = DbProvider.getInstance().query(
                            false,
                            table.toString(),
                            columns,
                            "agendaItem_startDatetime >= ?",
                            arrayOf(dateFormat.format(calendar.time)),
                            "agendaItem_id",
                            null,
                            "agendaItem_startDatetime, agendaItem_name", "3")
                    val sessions = arrayListOf<Toplink.Session>()
                    // cursor.use closes the cursor even if reading throws. takeIf on moveToFirst
                    // skips the loop for an empty result, which leaves sessions empty.
                    cursor.use { c -> c.takeIf { it.moveToFirst() }?.apply {
                        do {
                            sessions.add(Toplink.Session().apply {
                                id = getString(getColumnIndex("agendaItem_id"))
                                name = getString(getColumnIndex("agendaItem_name"))
                                // cancelled is true only when the status text is exactly
                                // "Cancelled".
                                cancelled = getString(getColumnIndex("agendaItem_status")) == "Cancelled"
                                startDatetime = getString(getColumnIndex("agendaItem_startDatetime"))
                                // date is set after startDatetime is assigned. It becomes the day
                                // key for the grouping below, or null when startDate() gives null.
                                date = startDate()?.let { date -> df.format(date) }
                                endDatetime = getString(getColumnIndex("agendaItem_endDatetime"))
                                recordType = getString(getColumnIndex("agendaItem_recordType"))
                                type = getString(getColumnIndex("agendaItem_type"))
                                timezone = getString(getColumnIndex("agendaItem_timezone"))
                                event = Toplink.Event().apply {
                                    format = getString(getColumnIndex("agendaItem_eventFormat"))
                                    timezone = getString(getColumnIndex("agendaItem_eventTimezone"))
                                    timezoneOffset = getString(getColumnIndex("agendaItem_eventTimezoneOffset"))
                                }
                                type = getString(getColumnIndex("agendaItem_type"))
                                // getSessionLocation receives the cursor itself, positioned on the
                                // current row.
                                fullLocation = getSessionLocation(cursor, "agendaItem_fullLocation")
                                role = Toplink.Session.Role().apply {
                                    color = getString(getColumnIndex("role_color"))
                                    message = getString(getColumnIndex("role_message"))
                                    badge = getString(getColumnIndex("role_badge"))
                                    constituentId = getString(getColumnIndex("role_constituentId"))
                                    constituentName = getString(getColumnIndex("role_constituentName"))
                                }
                                tier = getString(getColumnIndex("agendaItem_tier"))
                                // "organisers" is the comma-separated list from the subquery, or
                                // null when the item has no organisers.
                                extraOrganisers = getString(getColumnIndex("organisers"))
                                // englishName is filled from the same column as name.
                                englishName = getString(getColumnIndex("agendaItem_name"))
                                format = getString(getColumnIndex("agendaItem_entityType"))
                            })
                        } while (moveToNext())
                    }
                    }
                    // data is set only after the whole loop finishes. An exception part-way
                    // through therefore leaves data null, and the grouped list ends up empty.
                    data = sessions
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }

                // Group the sessions by day, each group preceded by a header item
                val temp = arrayListOf<Toplink.Session>()
                val mdf = SimpleDateFormat("d MMMM", LocaleUtils.locale)
                // groupBy keeps keys in first-seen order, and the rows are sorted by start time,
                // so days appear in order. Sessions with a null date are dropped. For example,
                // three rows over two days give header, item, item, header, item.
                data?.let { sessionList ->
                    sessionList.groupBy { it.date }.forEach { (date, items) ->
                        date?.let {
                            // The header is a Session whose format marks it as
                            // SessionsListAdapter.HEADER. Its name is the day formatted as day
                            // number and full month name.
                            val header = Toplink.Session().apply {
                                format = SessionsListAdapter.HEADER
                                val converted = df.parse(it)
                                name = converted?.let { mdf.format(converted) }
                            }
                            temp.add(header)
                            temp.addAll(items)
                        }
                    }
                }

                // This query has no filter and is grouped by agendaItem_id, so the cursor's row
                // count is the number of distinct agenda items, past ones included. The count
                // stays 0 if the query throws.
                var count = 0
                try {
                    val table = DbHelper.Tables.from("agendaItem", null)
                    val cursor = DbProvider.getInstance().query(false, table.toString(), null, null, null, "agendaItem_id", null, null, null)
                    count = cursor.use { it.count }
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }

                // The pair is posted even after failures, so the observer always gets a call, with
                // an empty list and count 0 when both queries fail.
                ldAgendaItems.postValue(Pair(temp, count))
            }
        }

        /**
         * Holds the last occupancy array, or null after a failed fetch.
         */
        private val ldOccupancies = MutableLiveData<Array<SessionOccupancy>?>()

        /**
         * The observer is optional. Without one, the call only refreshes ldAccessControl and
         * leaves observers from earlier calls in place. null is posted when there is no profile or
         * the fetch fails.
         */
        fun updateMyProfile(owner: LifecycleOwner, observer: ((Profile.AccessControl?) -> Unit)? = null) {
            observer?.let {
                ldAccessControl.removeObservers(owner)
                ldAccessControl.observe(owner) { observer(it) }
            }

            executeAsync {
                var accessControl: Profile.AccessControl? = null
                try {
                    val profile = EventsServiceManager.instance.getMyProfile()
                    accessControl = profile?.getAccessControl()
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
                ldAccessControl.postValue(accessControl)
            }
        }

        private val ldAccessControl = MutableLiveData<Profile.AccessControl?>()

        /**
         * These are internal, so code elsewhere in the module can observe or post to them
         * directly.
         */
        internal val ldCommunity = MutableLiveData<Toplink.Community>()
        internal val ldCommunityError = MutableLiveData<Exception?>()

        /**
         * Success and failure arrive on separate LiveData, both filled by loadCommunityDetails.
         */
        fun observeCommunity(owner: LifecycleOwner, observer: Observer<Toplink.Community>, errorObserver: Observer<Exception?>) {
            ldCommunity.observe(owner, observer)
            ldCommunityError.observe(owner, errorObserver)
        }

        /**
         * A ConnectionException is posted to ldCommunityError. Success posts the community and
         * leaves any earlier error value as it was.
         */
        fun loadCommunityDetails(communityId: String) {
            executeAsync {
                try {
                    val community = ToplinkServiceManager.instance.getCommunity(communityId)
                    ldCommunity.postValue(community)
                } catch (e: ConnectionException) {
                    Utils.printStackTrace(e)
                    ldCommunityError.postValue(e)
                }
            }
        }

        /**
         * The getter returns the last set or posted community, or null before any. The setter uses
         * setValue, so it must run on the main thread and notifies observers at once.
         */
        var community: Toplink.Community?
            get() = ldCommunity.value
            set(value) {
                ldCommunity.value = value
            }
    }

    /**
     * The fragment assigns occupancies after construction. Until then, seat counts are hidden.
     */
    class LiveSessionsAdapter(sessions: ArrayList<Toplink.Session>?) : RecyclerViewArrayListAdapter<Toplink.Session, LiveSessionsAdapter.LiveSessionViewHolder>(sessions) {
        var occupancies: Array<SessionOccupancy>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveSessionViewHolder {
            return LiveSessionViewHolder(ToplinkUtils.inflate(parent, R.layout.session_card))
        }

        override fun onBindViewHolder(holder: LiveSessionViewHolder, position: Int) {
            data?.getOrNull(position)?.let { session ->
                val placeholderRes = SessionTopDetailFragment.getPlaceholder(session.format)

                val photoUrl = session.photoUrl
                if (!photoUrl.isNullOrEmpty())
                    ImageUtils.loadImage(holder.image, photoUrl, placeholderRes, placeholderRes)
                else {
                    holder.image.setImageResource(placeholderRes)
                }

                // A live session that has not started shows the minutes left, truncated by integer
                // division: 150,000 ms ahead gives "2". Once started it shows "live". Featured
                // sessions that are not live show "featured", and all others hide the status.
                holder.status.visibility = if (session.isLive) {
                    session.startDate()?.let { startDate ->
                        val duration = startDate.time - System.currentTimeMillis()
                        if (duration > 0) {
                            setStatus(holder, App.instance.getString(R.string.starts_in, (duration / 1000 / 60).toString()), R.drawable.ic_flag_24, R.color.orange)
                        } else {
                            setStatus(holder, App.instance.getString(R.string.live), R.drawable.red_dot, R.color.red_declined)
                        }
                    }
                    View.VISIBLE
                } else if (session.featured) {
                    setStatus(holder, App.instance.getString(R.string.featured), R.drawable.star_full, R.color.orange)
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // The seat count shows only for sessions that are not virtual and whose matching
                // occupancy is at least 80 percent. For example, 85 percent with 12 remaining
                // shows "12", while 70 percent hides it. A missing occupancy counts as 0 percent.
                holder.seats.visibility = occupancies?.let { occands ->
                    occands.find { it.sessionId == session.id }
                            .takeIf {
                                session.type != "Virtual" && it?.occupancyPercent ?: 0 >= 80
                            }?.let {
                                holder.seats.text = it.remainingCapacity.toString()
                                View.VISIBLE
                            } ?: View.GONE
                } ?: View.GONE

                // The icon and colour are set whenever a non-virtual occupancy matches, whatever
                // the percentage. Zero or fewer remaining seats turn them red with the full-seat
                // icon, and otherwise they are white.
                occupancies?.let { occands ->
                    occands.find { it.sessionId == session.id }?.takeIf { session.type != "Virtual" }?.let {
                        if (it.remainingCapacity <= 0) {
                            TextViewCompat.setCompoundDrawableTintList(holder.seats, ColorStateList.valueOf(App.instance.getColor(R.color.red_declined)))
                            holder.seats.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_seat_24_full, 0, 0, 0)
                            holder.seats.setTextColor(App.instance.getColor(R.color.red_declined))
                        } else {
                            TextViewCompat.setCompoundDrawableTintList(holder.seats, ColorStateList.valueOf(App.instance.getColor(R.color.white)))
                            holder.seats.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_seat_24, 0, 0, 0)
                            holder.seats.setTextColor(App.instance.getColor(R.color.white))
                        }
                    }
                }

                // The video icon appears only when the webcast URL is not blank.
                holder.video.visibility = if (session.webcastUrl.isNullOrBlank()) View.GONE else View.VISIBLE

                holder.name.text = session.name
                holder.date.text = session.getDisplayDate()
                // Virtual sessions show a fixed label, Hybrid sessions wrap the location in the
                // "plus online" string, and all others show the location as it is.
                holder.location.text = if (session.type == "Virtual") App.instance.getString(R.string.virtual_session) else session.location().let {
                    if (session.type == "Hybrid") {
                        App.instance.getString(R.string.location_plus_online, it)
                    } else {
                        it
                    }
                }
                // A tap opens the session's detail screen through MainActivity.showDetail, with
                // "Overview" as the second argument.
                holder.itemView.setOnClickListener {
                    (holder.itemView.context as MainActivity?)?.showDetail(SessionDetailFragment.newInstance(session, "Overview"))
                }
            }
        }

        /**
         * Sets the status text, puts the icon at the start of the text, and tints that icon with
         * the given colour.
         */
        private fun setStatus(holder: LiveSessionViewHolder, status: String, @DrawableRes icon: Int, @ColorRes color: Int) {
            holder.status.text = status
            holder.status.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            TextViewCompat.setCompoundDrawableTintList(holder.status, ColorStateList.valueOf(App.instance.getColor(color)))
        }

        /**
         * Looks up the card's child views once per holder, so binding reuses them.
         */
        class LiveSessionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.live_session_image)
            val status: TextView = view.findViewById(R.id.live_session_status)
            val seats: TextView = view.findViewById(R.id.live_session_seats)
            val video: ImageView = view.findViewById(R.id.live_session_video)
            val name: TextView = view.findViewById(R.id.live_session_name)
            val date: TextView = view.findViewById(R.id.live_session_date)
            val location: TextView = view.findViewById(R.id.live_session_location)
        }
    }
}
