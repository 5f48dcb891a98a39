/*
 * Shows the current event's spotlight screen: a header with the event's image, name, location and
 * date range, an avatar that opens a user menu, a search button, and an expandable list of
 * sessions and agenda items that are running now or start soon. refresh computes UTC time bounds,
 * fills the header and requests two cursor loads, keyed by the ids that getCursor and
 * onCursorFinishedLoaded switch on: the category groups of the list and the login delegators. Each
 * group row carries its own SQL selection and arguments as text, which
 * SpotlightTreeAdapter.getChildrenCursor reads back to query that group's children through
 * getSessionChildQuery. Once the list is shown, a further load fetches seat occupancies and merges
 * them into the adapter, where bindChildView reads them. Between onStart and onStop the fragment
 * observes the database and reruns refresh when the session, agendaItem, room, venue or role
 * tables change.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorTreeAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.SessionOccupancy
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.displayAlertNoAccessForDigitalMembers
import com.galnotro.maa.common.strikeThru
import com.galnotro.maa.connection.CalendarSyncService
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.AgendaItemCursorAdapter
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Delegator
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.SwitchUserDialogFragment
import com.galnotro.maa.ui.fragments.toplink.BaseSearchFeedFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsSearchFragment
import com.galnotro.maa.ui.widgets.CustomTypefaceSpan
import com.galnotro.maa.ui.widgets.GravityCompoundDrawable

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

/**
 * Spotlight screen fragment that is also the DbProvider observer and both the source and the
 * receiver of its own cursor loads and async loads.
 */
class SpotlightFragment : Fragment(), DbProvider.DBObserver, CursorFragmentInterface, LoaderFragmentInterface {

    /**
     * Current time formatted in UTC by refresh. It stays empty until refresh runs, and
     * onCursorFinishedLoaded ignores list results while it is empty.
     */
    private var mDate = ""
    /**
     * Upper bound of the "coming up" window; refresh sets it one hour after mDate.
     */
    private var mUpcomingEndDate = ""
    /**
     * Compared with session_startDatetime as the earliest start for "what's on"; refresh sets it
     * thirty minutes before mDate.
     */
    private var mOngoingEndDate = ""

    /**
     * Delegators of the logged-in user, refilled by the CURSOR_GET_LOGIN_DELEGATORS load;
     * showUserPopupMenu offers the switch user entry only while this list is non-empty.
     */
    private var mDelegators = ArrayList<Delegator>()

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment; reload uses it to defer refresh onto that thread.
     */
    private val mHandler = Handler()

    /**
     * Inflates only the layout; the toolbar, avatar, search button and list are set up in
     * onActivityCreated, which needs the hosting activity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.spotlight, container, false)
    }

    /**
     * Casts the activity to AppCompatActivity and MainActivity, so the fragment works only inside
     * MainActivity.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val toolbar = view!!.findViewById<Toolbar>(R.id.spotlight_toolbar)
        toolbar.title = ""
        (activity as AppCompatActivity).setSupportActionBar(toolbar)

        (activity as MainActivity).showNotificationMenuItem(R.color.white)

        // Both view models must exist before refresh below, whose loadCursorData calls are given
        // mCursorViewModel.
        initLoaderViewModel()
        initCursorViewModel()

        // Cleared here and again in refresh; it is refilled only when the delegator cursor
        // arrives.
        mDelegators = ArrayList()

        val userView: CircleImageView? = view?.findViewById(R.id.user_avatar)
        val user = User.getCurrent()

        // The avatar and its popup are offered only for a user with a non-empty id other than
        // "guest"; a null user also takes the hidden branch.
        if (!TextUtils.isEmpty(user?.id) && user?.id != "guest") {
            userView?.visibility = View.VISIBLE
            userView?.let { ImageUtils.loadParticipantImage(user?.photoUrl, it) }
            // The popup needs a Context, so a click after the fragment has detached does nothing.
            userView?.setOnClickListener { context?.let { showUserPopupMenu(it) } }
        } else {
            userView?.visibility = View.GONE
        }

        // First load of header and lists; later refreshes come from reload when the observed
        // tables change.
        refresh()

        //entering search mode when user clicks on search icon
        view?.findViewById<View>(R.id.search_button)?.setOnClickListener {
            // Digital members get an alert instead of the search screen.
            if (Toplink.UserDigitalMemberPermission.isDigitalMember()) {
                activity.displayAlertNoAccessForDigitalMembers("Search")
            } else {
                // Search opens only when a current event is stored; with none the click does
                // nothing.
                CurrentEvent.load()?.let { currentEvent ->
                    val searchFragment = EventDetailsSearchFragment.newInstance(null, currentEvent.id, currentEvent.name, BaseSearchFeedFragment.ItemType.EVENT, true, "Event")
                    (activity as MainActivity?)?.showDetail(searchFragment, false)
                }
            }
        }
    }

    /*****************************************************************************************/
    /** BEGIN QUERY SECTION */
    /*****************************************************************************************/


    protected var mCursorViewModel: CursorViewModel? = null

    protected var mLoaderViewModel: LoaderViewModel? = null

    /**
     * Interface properties backed by the fields above, so the view models reached through the
     * interfaces are the same objects passed to loadCursorData and loadAsyncData.
     */
    override var cursorViewModel: CursorViewModel?
        get() = mCursorViewModel
        set(value) {
            this.mCursorViewModel = value
        }

    override var loaderViewModel: LoaderViewModel?
        get() = mLoaderViewModel
        set(value) {
            this.mLoaderViewModel = value
        }

    override val fragment: Fragment get() {
        return this
    }

    /**
     * Returns the cursor for the given load id, delivered later to onCursorFinishedLoaded.
     * CURSOR_GET_SPOTLIGHT_LIST yields the list's group cursor: at most one "what's on" row and at
     * most one "coming up" row.
     */
    override fun getCursor(loaderId: Int, args: Bundle?): Cursor {
        when (loaderId) {
            CURSOR_GET_SPOTLIGHT_LIST -> {
                val selectionArgs = ArrayList<String>()
                // Built fresh by the companion getter on each access; both selects below query
                // this same union of session and agenda item times.
                val groupTables = spotlightGroupTables

                // A row is "what's on" when it started before now but within the last thirty
                // minutes, has not yet ended, and is not cancelled. For example, a session that
                // started 20 minutes ago and ends in 40 passes; one that started 40 minutes ago
                // fails the third test even while still running.
                val whatsOnSelection = "datetime(session_startDatetime) < datetime(?) AND datetime(session_endDatetime) > datetime(?) AND datetime(session_startDatetime) > datetime(?)  AND (session_cancelled != 'true' OR session_cancelled ISNULL)"
                // Order follows the placeholders of whatsOnSelection: now, now, then now minus
                // thirty minutes.
                val whatsOnArgs = arrayListOf(mDate, mDate, mOngoingEndDate)
                // The role filter inside groupTables comes first in each select's SQL, so its
                // three arguments go before that select's own.
                val roleArgs = listOf(DB.AgendaItem.Role.Type.RESERVE_A_SEAT, DB.AgendaItem.Role.Status.CONFIRMED, DB.AgendaItem.Role.Status.INVITED)
                selectionArgs.addAll(roleArgs)
                selectionArgs.addAll(whatsOnArgs)
                // DISTINCT over an all-constant projection collapses every matching row into one,
                // so this group exists only when at least one row matches. The selection and its
                // comma-joined arguments are also written into the row as quoted text, which
                // getChildrenCursor reads back to build this group's children.
                val whatsOn = SQLiteQueryBuilder.buildQueryString(true,
                        groupTables,
                        arrayOf("0 _id",
                                "\"" + App.instance.getString(R.string.whats_on) + "\"" + CATEGORY_TITLE,
                                "\"" + whatsOnSelection + "\"" + CATEGORY_SELECTION,
                                "\"" + whatsOnArgs.joinToString() + "\"" + CATEGORY_SELECTION_ARGS),
                        whatsOnSelection,
                        null, null, null, null)

                // Coming up covers non-cancelled rows starting after now and before one hour from
                // now. Both comparisons are strict, so a row starting exactly one hour from now is
                // left out, and one starting exactly now is in neither group.
                val comingUpSelection = "datetime(session_startDatetime) > datetime(?) AND datetime(session_startDatetime) < datetime(?) AND (session_cancelled != 'true' OR session_cancelled ISNULL)"
                // Two placeholders, so two arguments: now and now plus one hour.
                val comingUpArgs = arrayListOf(mDate, mUpcomingEndDate)
                // The second select repeats the role filter inside groupTables, so its three role
                // arguments are added again ahead of its window arguments.
                selectionArgs.addAll(roleArgs)
                selectionArgs.addAll(comingUpArgs)
                // No aliases are needed here: a compound select takes its column names from its
                // first select, so these four values land in _id, categoryTitle, categorySelection
                // and categorySelectionArgs.
                val comingUp = SQLiteQueryBuilder.buildQueryString(true,
                        groupTables,
                        arrayOf("1",
                                "\"" + App.instance.getString(R.string.coming_up) + "\"",
                                "\"" + comingUpSelection + "\"",
                                "\"" + comingUpArgs.joinToString() + "\""),
                        comingUpSelection,
                        null, null, null, null)

                // The union of both groups is wrapped as a table source, and the resulting string
                // is passed as the table argument of the query below.
                val query = DbHelper.Tables.from(DbProvider.buildUnionQuery(true, arrayOf(whatsOn, comingUp), null, null), null).toString()

                // Placeholders bind in text order: 3 role + 3 what's on + 3 role + 2 coming up =
                // 11 arguments, matching the order in which selectionArgs was filled.
                return DbProvider.getInstance().query(false,
                        query,
                        null,
                        null,
                        selectionArgs.toTypedArray(),
                        null, null, null, null)
            }
            // Reads every row of loginDelegator with no filter or order; onCursorFinishedLoaded
            // turns them into mDelegators.
            CURSOR_GET_LOGIN_DELEGATORS -> {
                return DbProvider.getInstance().query(false,
                        "loginDelegator",
                        null,
                        null,
                        null,
                        null, null, null, null)
            }
        }
        // Any other id fails the load with an exception.
        throw Exception()//Unknown loader identifier
    }

    /**
     * For the spotlight list it either builds or updates the expandable list, or, when there is no
     * group row, removes the list and puts the spotlight layout back as a plain child of the root
     * view.
     */
    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {
        when (loaderId) {
            // Skipped while mDate is empty, that is before refresh has set the time bounds.
            CURSOR_GET_SPOTLIGHT_LIST -> if (!TextUtils.isEmpty(mDate)) {

                // moveToFirst returns false on an empty cursor, which happens when neither time
                // window has a match.
                if (cursor.isClosed || !cursor.moveToFirst()) {
                    val parent = view as ViewGroup?
                    val list = parent?.findViewById<View?>(android.R.id.list)

                    // Nothing to undo when the list was never built.
                    if (list != null) {
                        ((list as ExpandableListView).expandableListAdapter as CursorTreeAdapter?)?.changeCursor(null)
                        // The list's header view, into which setupList moved the spotlight layout.
                        val header = list.findViewById<View>(R.id.header)

                        // Searched from the root, so it also finds the spotlight layout while it
                        // sits inside the list header.
                        val spotlight = parent?.findViewById<View>(R.id.spotlight)

                        (header as ViewGroup).removeView(spotlight)
                        // The list is removed and the spotlight layout goes back to the root, as
                        // before setupList first ran; a later non-empty result builds the list
                        // again.
                        parent?.removeView(list)
                        parent?.addView(spotlight)
                    }
                } else {
                    // The cursor arrives positioned on its first row and is handed to the adapter.
                    setupList(cursor)

                    // Started only after setupList, so onDataFinishedLoaded finds a
                    // SpotlightTreeAdapter on the list.
                    loadAsyncData(mLoaderViewModel, null, ASYNC_GET_OCCUPANCIES)

                }

            }
            CURSOR_GET_LOGIN_DELEGATORS -> {
                // Rebuilt from scratch on each load, so entries from earlier loads do not
                // accumulate.
                mDelegators = ArrayList()

                // A closed or empty cursor leaves the list empty, which hides the switch user
                // entry.
                if (!cursor.isClosed && cursor.moveToFirst()) {
                    do {
                        mDelegators.add(Delegator().loadFromCursor(cursor))
                    } while (cursor.moveToNext())
                }
            }
        }
    }

    /**
     * Cursor load errors are ignored; the screen keeps what it already shows.
     */
    override fun onCursorError(loaderId: Int, exception: Exception) {

    }

    /**
     * Ignores loaderId and args and fetches all session occupancies; a ConnectionException
     * propagates out of this method.
     */
    @Throws(ConnectionException::class)
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        val occupancies = EventsServiceManager.instance.getSessionOccupancies()
        return LoaderPayload(LoaderPayload.STATUS_OK, occupancies)
    }


    /**
     * Merges fetched occupancies into the list adapter and redraws; any status other than
     * STATUS_OK is dropped.
     */
    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        if (payload.status == LoaderPayload.STATUS_OK) {
            // The service gives an array; it is keyed by session id here.
            val occupancies = (payload.data as Array<SessionOccupancy>?)?.associateBy { it.sessionId.orEmpty() }
            if (occupancies != null) {
                // With no list on screen the result is dropped.
                view?.findViewById<View>(android.R.id.list)?.let {
                    // setupList installs a SpotlightTreeAdapter on the list it builds, which this
                    // cast depends on.
                    val treeAdapter = (it as ExpandableListView).expandableListAdapter as SpotlightTreeAdapter
                    // Entries are merged, so a session missing from a later response keeps its
                    // earlier occupancy.
                    treeAdapter.occupancies.putAll(occupancies)
                    // Rebinds the visible rows so bindChildView reads the updated map.
                    it.invalidateViews()
                }
            }
        }
    }

    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {

    }

    /*****************************************************************************************/
    /** END QUERY SECTION */
    /*****************************************************************************************/

    fun refresh() {
        // Recomputes the time windows, redraws the event header and reloads both cursors; returns
        // at once while detached.
        if (activity == null) return
        // Lets the activity rebuild its options menu on each refresh.
        activity!!.invalidateOptionsMenu()

        // Times are written in UTC with no offset; SQLite's datetime() treats such text as UTC and
        // converts stored values carrying an offset to UTC, so both sides of each comparison share
        // one form.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", LocaleUtils.locale)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = Date()
        // one hour ahead
        val dateUpcoming = Date(date.time + 3600000)
        // thirty minutes back
        val dateOngoing = Date(date.time - 1800000)
        // Example: at 12:00:00 UTC, mDate holds 12:00:00, mUpcomingEndDate 13:00:00 and
        // mOngoingEndDate 11:30:00, each with its own date part.
        mDate = simpleDateFormat.format(date)
        mUpcomingEndDate = simpleDateFormat.format(dateUpcoming)
        mOngoingEndDate = simpleDateFormat.format(dateOngoing)

        // Cleared before the delegator reload, so the switch user entry is hidden until the new
        // load arrives.
        mDelegators = ArrayList()

        val view: View? = view
        if (view != null) {
            // Without a stored current event the header keeps its previous contents, but both
            // lists still reload.
            val event = CurrentEvent.load()

            if (event != null) {
                val spotlightPhoto: ImageView = view.findViewById(R.id.spotlight_image)
                // Takes the first non-null of the original, mobile, regular and thumbnail image
                // URLs.
                val imageURL = event.mobileOriginalURL ?: event.mobilePhotoURL ?: event.photoURL ?: event.thumbnailURL
                ImageUtils.loadSpotlightBackground(imageURL, spotlightPhoto)

                val name: TextView? = view.findViewById(R.id.spotlight_event_name)
                name?.text = event.name

                val location: TextView? = view.findViewById(R.id.spotlight_event_location)
                // A format of exactly "Virtual" shows a fixed text instead of the city.
                location?.text = if (event.format == "Virtual")
                    getString(R.string.virtual_event_location_text)
                else
                    event.city

                val date: TextView? = view.findViewById(R.id.spotlight_event_date)
                // Both dates are needed, otherwise the text is cleared. The start shows only its
                // day of month and the end its full date, so a start on day 3 and an end on day 5
                // give "03 - 05" followed by the end's month name and year.
                date?.text = if (event.startDate.isNullOrBlank() || event.endDate.isNullOrBlank()) null else {
                    "${Utils.formatDateTime(event.startDate, "yyyy-MM-dd", "dd")} - ${Utils.formatDateTime(event.endDate, "yyyy-MM-dd", "dd MMMM yyyy")}"
                }
            }
        }
        // Both loads go through the cursor view model set up in onActivityCreated.
        loadCursorData(mCursorViewModel, null, CURSOR_GET_SPOTLIGHT_LIST)
        loadCursorData(mCursorViewModel, null, CURSOR_GET_LOGIN_DELEGATORS)
    }


    /*****************************************************************************************/
    /** BEGIN LIFECYCLE SECTION */
    /*****************************************************************************************/

    override fun onStart() {
        super.onStart()

        // Observing only while started means changes made during a stop trigger no refresh;
        // onStart does not refresh either.
        DbProvider.getInstance().registerObserver(this)
    }

    override fun onStop() {
        super.onStop()

        DbProvider.getInstance().unregisterObserver(this)
    }

    /**
     * Database observer callback: only the listed tables affect the spotlight, and any other table
     * name is ignored.
     */
    override fun reload(tableName: String) {
        if (tableName == "session"
                || tableName == "agendaItem"
                || tableName == "room"
                || tableName == "venue"
                || tableName == "role") {
            // Posted through mHandler so refresh runs later on the handler's thread, not inside
            // the observer callback.
            mHandler.post { refresh() }
        }
    }

    /*****************************************************************************************/
    /** END LIFECYCLE SECTION */
    /*****************************************************************************************/

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 30 with RESULT_OK clears the calendar sync for the current event and opens
        // the user switch dialog, the same steps as the switch back entry.
        if (requestCode == 30 && resultCode == Activity.RESULT_OK) {
            val event = CurrentEvent.load()
            CalendarSyncService.clear(event?.name)
            SwitchUserDialogFragment().show(activity?.supportFragmentManager)
        }
    }

    /**
     * Builds a centred dialog with five sections, each hidden unless its condition holds: view
     * profile when not acting as a delegator, switch user when delegators are loaded, switch back
     * when acting as one, switch event with the event:change permission, and leave event mode when
     * the user can switch to that mode.
     */
    private fun showUserPopupMenu(context: Context) {
        val user = User.getCurrent()
        val dialog = Dialog(context).apply {
            setContentView(R.layout.popup_spotlight_user_click)
            window?.attributes?.windowAnimations = R.style.DialogAnimation
            window?.attributes?.gravity = Gravity.CENTER
        }

        //view profile section
        dialog.findViewById<View>(R.id.view_profile).apply {
            // A null parent means the user is acting as themselves.
            if (User.getParent() == null) {
                val icon: ImageView = this.findViewById(R.id.image_icon)
                // Clears any tint so the photo shows in its own colours.
                icon.colorFilter = null
                ImageUtils.loadParticipantImage(user?.photoUrl, icon)
                val title: TextView? = this.findViewById(R.id.title)
                title!!.setText(R.string.view_profile)
                this.findViewById<TextView>(R.id.subtitle)?.text = user?.fullName

                //click event source
                this.setOnClickListener {
                    // Opens the current user's own participant detail.
                    ParticipantDetailFragment.newInstance(user?.id, user?.fullName, user?.photoUrl, "Spotlight").also {
                        (activity as MainActivity?)?.showDetail(it, false)
                    }
                    dialog.dismiss()
                }
            } else {
                //if parent != null means switched to delegator
                visibility = View.GONE
            }
        }

        //switch user section
        dialog.findViewById<View>(R.id.switch_user).apply {
            // Depends on the last delegator load, so a popup opened before it finishes omits this
            // entry.
            if (mDelegators.isNotEmpty()) {
                this.findViewById<ImageView>(R.id.image_icon)?.setImageResource(R.drawable.ic_menu_cc)
                this.findViewById<TextView>(R.id.title)?.setText(R.string.switch_user)
                this.findViewById<TextView>(R.id.subtitle)?.visibility = View.GONE

                //click event source
                this.setOnClickListener {
                    dialog.dismiss()
                    val event = CurrentEvent.load()
                    // The spread array is a flat list of alternating keys and values.
                    Tracker.track(context, "Browse page", *arrayOf<Any?>("page", "Event", "subpage", "My party", "entityId", event?.id, "entityName", event?.englishName, "entityType", "Event"))
                    DelegatorListFragment.newInstance(mDelegators).also {
                        (activity as MainActivity).showDetail(it, false)
                    }
                }
            } else {
                this.visibility = View.GONE
            }
        }

        //switch back user section
        dialog.findViewById<View>(R.id.switch_back).apply {
            val parent = User.getParent()

            if (parent != null) {
                this.findViewById<ImageView>(R.id.image_icon)?.setImageResource(R.drawable.ic_menu_cc)
                // The %s in the title is replaced with the parent's name, or with nothing when it
                // has none.
                this.findViewById<TextView>(R.id.title)?.text = getString(R.string.log_back_in_as).replace("%s", parent.fullName ?: "")
                this.findViewById<TextView>(R.id.subtitle)?.visibility = View.GONE

                //click event source
                this.setOnClickListener {
                    dialog.dismiss()
                    val event = CurrentEvent.load()
                    CalendarSyncService.clear(event?.name)
                    SwitchUserDialogFragment().show(activity?.supportFragmentManager)
                }
            } else {
                this.visibility = View.GONE
            }
        }

        //switch event section
        dialog.findViewById<View>(R.id.switch_event).apply {

            // A null user hides this entry.
            if (user != null && user.getPermission("event:change")) {
                this.findViewById<ImageView>(R.id.image_icon)?.visibility = View.GONE
                this.findViewById<TextView>(R.id.title)?.setText(R.string.switch_event)
                this.findViewById<TextView>(R.id.subtitle)?.visibility = View.GONE

                //click event source
                this.setOnClickListener {
                    dialog.dismiss()
                    EventsViewPagerFragment.newInstance().also {
                        (activity as MainActivity).showDetail(it, false)
                    }
                }
            } else {
                this.visibility = View.GONE
            }
        }

        //leave event mode section
        dialog.findViewById<View>(R.id.leave_event_mode).apply {
            // Shown only when canSwitchToToplinkMode returns true; a null user hides it.
            if (User.current?.canSwitchToToplinkMode() == true) {
                this.findViewById<ImageView>(R.id.image_icon)?.setImageResource(R.drawable.ic_toplink)
                this.findViewById<TextView>(R.id.title)?.setText(R.string.leave_event_mode)
                this.findViewById<TextView>(R.id.subtitle)?.visibility = View.GONE
                //click event source
                this.setOnClickListener {
                    dialog.dismiss()
                    val fragmentActivity = activity
                    if (fragmentActivity != null) {
                        // Leaving is allowed only while acting as oneself; while acting as a
                        // delegator a notice is shown instead.
                        if (User.getParent() == null) {
                            val intent = Intent()
                            intent.setClass(fragmentActivity, ToplinkActivity::class.java)
                            // CLEAR_TOP together with finish() below ends the current activity
                            // once ToplinkActivity starts.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                            fragmentActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                            fragmentActivity.finish()
                        } else {
                            //toplink mode is not available while switched to a delegator
                            NotificationDialogFragment()
                                    .message(getString(R.string.toplink_disabled_message))
                                    .show(childFragmentManager)
                        }
                    }
                }
            } else this.visibility = View.GONE
        }
        dialog.show()
    }

    /**
     * The first call builds the expandable list, moves the spotlight layout into its header and
     * installs SpotlightTreeAdapter; later calls only swap the group cursor. Every group is
     * expanded on each call.
     */
    private fun setupList(cursor: Cursor) {
        val parent = view as ViewGroup?
        val expandableListView = parent?.findViewById<ExpandableListView>(android.R.id.list)
        // The list exists when an earlier call built it and no empty result has removed it since.
        if (expandableListView != null) {

            val listAdapter = expandableListView.expandableListAdapter as CursorTreeAdapter
            // Swaps the group cursor; children are queried again through getChildrenCursor.
            listAdapter.changeCursor(cursor)

            // Groups are expanded again after each swap.
            for (i in 0 until listAdapter.groupCount) {
                expandableListView.expandGroup(i)
            }
        } else {
            // The spotlight layout is taken off the root first so it can become part of the list
            // header.
            val spotlightLayout = parent?.findViewById<View?>(R.id.spotlight)

            if (spotlightLayout != null)
                parent?.removeView(spotlightLayout)

            val eSessions = ExpandableListView(activity).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setDivider(resources.getDrawable(android.R.drawable.divider_horizontal_bright))
                // A cache colour hint of 0 is transparent.
                setCacheColorHint(0)
                choiceMode = ExpandableListView.CHOICE_MODE_SINGLE
                id = android.R.id.list
                // Kept hidden until its header has been set up below.
                visibility = View.GONE
            }.also { parent?.addView(it) }

            // Inflated against the list for its layout params but not attached; addHeaderView
            // attaches it.
            val sessionListHeader = LayoutInflater.from(activity).inflate(R.layout.spotlight_header, eSessions, false) as ViewGroup
            // The header is not selectable, so clicks on it are not list item clicks.
            eSessions.addHeaderView(sessionListHeader, null, false)

            val layoutParam = sessionListHeader.layoutParams
            val metrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
            // The header takes half the display height; a 2000 px tall display gives a 1000 px
            // header.
            layoutParam.height = metrics.heightPixels / 2
            sessionListHeader.layoutParams = layoutParam

            eSessions.visibility = View.VISIBLE

            //move the spotlight header into the list header so it scrolls with the list
            (spotlightLayout?.parent as ViewGroup?)?.removeView(spotlightLayout)
            sessionListHeader.addView(spotlightLayout)

            //setup list layout
            val adapter: CursorTreeAdapter = SpotlightTreeAdapter(cursor, requireActivity())
            // The adapter's occupancy map starts empty and is filled later by
            // onDataFinishedLoaded.
            eSessions.setAdapter(adapter)
            // Each child row opens a detail screen chosen by its type column; getChild returns the
            // children cursor moved to the clicked row.
            eSessions.setOnChildClickListener { expandableListView, _, groupPosition, childPosition, _ ->
                val childCursor = expandableListView.expandableListAdapter.getChild(groupPosition, childPosition) as Cursor
                val id = childCursor.getString(childCursor.getColumnIndex("session_id"))
                val type = childCursor.getString(childCursor.getColumnIndex("type"))

                // Types not listed are ignored, yet the click is still consumed.
                when {
                    type == "programme" || type == "agenda" -> {
                        //click event source
                        (activity as MainActivity).showDetail(SessionDetailFragment.newInstance(id, origin = "Spotlight"), false)
                    }
                    type == "personalEntry" || type == "personal_entry" -> //click event source
                        (activity as MainActivity).showDetail(PersonalEntryDetailFragment.newInstance(id, null), false)

                    type == "bilateral" || type == "Bilateral" -> //click event source
                        (activity as MainActivity).showDetail(MeetingDetailFragment.newInstance(id, "Spotlight"), false)
                }
                true
            }

            for (i in 0 until adapter.groupCount) {
                eSessions.expandGroup(i)
            }
        }
    }

    // sessions and agenda items of one spotlight category, joined with their role, room and venue
    private fun getSessionChildQuery(where: String, arSelectionArgs: ArrayList<String>, groupCursorArgs: String): Cursor {
        // Sessions form the first select of the union, so these names become the union's column
        // names; the literal 'programme' tags each row's type.
        val sessionProjection = arrayOf("session._id", "session_id", "session_name", "session_englishName", "session_tier",
                "session_startDatetime", "session_endDatetime", "session_cancelled", "sessionNote_note",
                "session_keyword", "session_roomId", "session_fullLocation", "session_virtualSessionType",
                "session_timezone", "'programme'type")
        // The left join keeps sessions that have no note, with a null note.
        val sessionTables = DbHelper.Tables.from("session", null).leftJoin("sessionNote")
                .on("session_id", "sessionNote_sessionId").toString()
        val sessionQuery = SQLiteQueryBuilder.buildQueryString(false, sessionTables, sessionProjection, null, null, null, null, null)

        // agendaItem_name fills the englishName slot and a SQL null fills the keyword slot,
        // keeping positions aligned with the session projection.
        val agendaItemProjection = arrayOf<String?>("agendaItem._id", "agendaItem_id", "agendaItem_name", "agendaItem_name", "agendaItem_tier",
                "agendaItem_startDatetime", "agendaItem_endDatetime", "agendaItem_status", "sessionNote_note",
                "null", "agendaItem_roomId", "agendaItem_fullLocation", "agendaItem_virtualSessionType",
                "agendaItem_timezone", "'agenda'type")
        // Agenda items join their role and note; several role rows for one item give several rows,
        // which the GROUP BY below collapses.
        val agendaItemTables = DbHelper.Tables.from("agendaItem", null).leftJoin("role").on("agendaItem_id", "role_agendaItemId")
                .leftJoin("sessionNote").on("agendaItem_id", "sessionNote_sessionId").toString()
        // Keeps an agenda item when its role type is not reserve-a-seat or its status is confirmed
        // or invited. With no role row, role_type and role_status are NULL, both tests yield NULL,
        // and the item is left out.
        val agendaItemQuery = SQLiteQueryBuilder.buildQueryString(true, agendaItemTables, agendaItemProjection, "role_type != ? OR (role_status IN (?, ?))", null, null, null, null)

        // Aliased as session so the outer joins and the group's where clause, written with
        // session_* names, apply to sessions and agenda items alike.
        val tables = DbHelper.Tables.from(DbProvider.buildUnionQuery(true, arrayOf(sessionQuery, agendaItemQuery), null, null), null)
                .alias("session").leftJoin("role").on("session_id", "role_agendaItemId")
                .leftJoin("room").on("session_roomId", "room_id").leftJoin("venue").on("room_venueId", "venue_id")
                .toString()

        // The agenda items' columns come through the union's session_* names; the role columns
        // and record type are those AgendaItemCursorAdapter.setIndicator reads.
        val projection = arrayOf("session.*", "role_type", "role_status", "role_type", "room_id", "room_name", "venue_name",
                "venue_primary", "session_virtualSessionType", "session_timezone",
                "role_color", "role_badge", "role_message", "null agendaItem_recordType")

        // Group arguments were stored with joinToString(), whose default separator is ", ", so
        // splitting on it restores the list. A value containing ", " would split into extra
        // arguments; the formatted timestamps hold no comma.
        // The agenda-item role filter sits in the FROM subquery, so its arguments come first.
        arSelectionArgs.addAll(listOf(DB.AgendaItem.Role.Type.RESERVE_A_SEAT, DB.AgendaItem.Role.Status.CONFIRMED, DB.AgendaItem.Role.Status.INVITED))
        // For a what's on group the list becomes 3 role values plus 3 window values, matching the
        // three placeholders in the FROM subquery and the three in where.
        arSelectionArgs.addAll(groupCursorArgs.split(", "))

        // Grouped by session_id, so each id appears once despite multiple role rows, and ordered
        // by start time, then keyword, then name.
        return DbProvider.getInstance().query(false,
                tables,
                projection,
                where,
                arSelectionArgs.toTypedArray(),
                "session_id",
                null,
                "session_startDatetime, session_keyword, session_name",
                null)
    }

    /*****************************************************************************************/
    /** SPOTLIGHT LIST ADAPTER CLASS */
    /*****************************************************************************************/

    inner class SpotlightTreeAdapter(cursor: Cursor, context: Context) : CursorTreeAdapter(cursor, context) {
        /**
         * Keyed by session id and filled by onDataFinishedLoaded; a row with no entry hides its
         * seats line.
         */
        internal var occupancies: HashMap<String, SessionOccupancy> = HashMap()

        /**
         * Inflated without a parent, so the parent passed in is not used.
         */
        override fun newGroupView(context: Context, cursor: Cursor, isExpanded: Boolean, parent: ViewGroup): View {
            return View.inflate(activity, R.layout.expandable_list_parent, null)
        }

        override fun newChildView(context: Context, cursor: Cursor, isLastChild: Boolean, parent: ViewGroup): View {
            return View.inflate(activity, R.layout.spotlight_list_item, null)
        }

        /**
         * Called for each group; the group row's stored selection and argument text rebuild that
         * group's child query.
         */
        override fun getChildrenCursor(groupCursor: Cursor): Cursor {
            val args = groupCursor.getString(groupCursor.getColumnIndex(CATEGORY_SELECTION_ARGS))
            val selectionArgs = ArrayList<String>()
            val selection = groupCursor.getString(groupCursor.getColumnIndex(CATEGORY_SELECTION))

            // A new argument list is made on each call, so arguments from one group never leak
            // into another.
            return getSessionChildQuery(selection, selectionArgs, args)
        }

        /**
         * The group header shows the category title stored in the group row.
         */
        override fun bindGroupView(view: View, context: Context, cursor: Cursor, isExpanded: Boolean) {
            cursor.getString(cursor.getColumnIndex(CATEGORY_TITLE)).also {
                view.findViewById<TextView>(R.id.title)?.text = it
            }
        }

        override fun bindChildView(view: View, context: Context, cursor: Cursor, isLastChild: Boolean) {
            // For agenda rows this column holds agendaItem_status, placed in the session_cancelled
            // slot by the union, so only a value of exactly "true" strikes a row through.
            val cancelled = cursor.getString(cursor.getColumnIndex("session_cancelled")).let {
                it != null && it == "true"
            }

            view.findViewById<ImageView>(R.id.test_session_list_state_indicator).also {
                // Reads the role columns of the child projection.
                AgendaItemCursorAdapter.setIndicator(cursor, it, null)
            }

            val name = cursor.getString(cursor.getColumnIndex("session_name"))
            view.findViewById<TextView>(R.id.test_session_list_name).also {
                it.text = name
                it.strikeThru(cancelled)
            }


            val startDate = cursor.getString(cursor.getColumnIndex("session_startDatetime"))
            val endDate = cursor.getString(cursor.getColumnIndex("session_endDatetime"))

            // Stored datetimes carry an ISO offset such as +01:00 or Z, as the sessions parser
            // reads them, and an unparseable value throws. Since no zone is set, the reapplied
            // patterns format in the device's default time zone.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
            val start = if (startDate != null) simpleDateFormat.parse(startDate) else null
            val end = if (endDate != null) simpleDateFormat.parse(endDate) else null

            // One formatter is reused: after parsing, its pattern switches to weekday, day and
            // month, then to hours and minutes.
            simpleDateFormat.applyPattern("EEEE dd MMM")
            val day = if (start != null) simpleDateFormat.format(start) else null
            simpleDateFormat.applyPattern("HH:mm")
            val startHour = if (start != null) simpleDateFormat.format(start) else null
            val endHour = if (end != null) simpleDateFormat.format(end) else null

            // Three lines: day, start time, end time.
            val sessionDateTime = "$day\n$startHour\n$endHour"
            val sessionDateText = SpannableString(sessionDateTime)
            day?.let {
                // Day and start time get the medium typeface and a 1.2 size factor, while the end
                // time keeps the default style. indexOf takes the first match; the day pattern
                // holds no colon, so the start time's first match is its own line even when it
                // equals the end time.
                sessionDateText.setSpan(CustomTypefaceSpan(Utils.TypeFaceFonts.AvenirMedium()), sessionDateTime.indexOf(day),
                        sessionDateTime.indexOf(day) + day.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            startHour?.let {
                sessionDateText.setSpan(CustomTypefaceSpan(Utils.TypeFaceFonts.AvenirMedium()), sessionDateTime.indexOf(startHour),
                        sessionDateTime.indexOf(startHour) + startHour.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            day?.let { sessionDateText.setSpan(RelativeSizeSpan(1.2f), sessionDateTime.indexOf(day),
                    sessionDateTime.indexOf(day) + day.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            startHour?.let { sessionDateText.setSpan(RelativeSizeSpan(1.2f), sessionDateTime.indexOf(startHour),
                    sessionDateTime.indexOf(startHour) + startHour.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

            view.findViewById<TextView>(R.id.test_session_list_date)!!.also {
                it.setText(sessionDateText, TextView.BufferType.SPANNABLE)
                it.strikeThru(cancelled)
            }

            view.findViewById<TextView>(R.id.test_session_list_location).also {
                // The location icon is tinted with the subtitle grey and wrapped in
                // GravityCompoundDrawable; both get explicit bounds because setCompoundDrawables
                // expects them to be set already.
                val leftDrawable = App.instance.resources.getDrawable(R.drawable.icon_session_location)
                leftDrawable.setColorFilter(App.instance.resources.getColor(R.color.gray_list_item_subtitle), PorterDuff.Mode.SRC_ATOP)
                val location = GravityCompoundDrawable(leftDrawable)

                leftDrawable.setBounds(0, 0, leftDrawable.intrinsicWidth, leftDrawable.intrinsicHeight)
                location.setBounds(0, 0, leftDrawable.intrinsicWidth, leftDrawable.intrinsicHeight)
                it.setCompoundDrawables(location, null, null, null)

                // An empty location hides the line entirely.
                val locationName = Utils.getLocation(cursor, "session_fullLocation", "venue_primary")
                if (!TextUtils.isEmpty(locationName)) {
                    it.visibility = View.VISIBLE
                    it.text = locationName
                    it.strikeThru(cancelled)
                } else {
                    it.visibility = View.GONE
                }
            }

            // The note icon shows only for a non-null, non-empty note.
            val hasNote = cursor.getString(cursor.getColumnIndex("sessionNote_note")).let {
                it != null && it.isNotEmpty()
            }

            view.findViewById<View>(R.id.test_session_list_note)!!.apply {
                visibility = if (hasNote) View.VISIBLE else View.GONE
            }

            val sessionId = cursor.getString(cursor.getColumnIndex("session_id"))
            val sessionType = cursor.getString(cursor.getColumnIndex("session_virtualSessionType"))

            // No entry exists until occupancies arrive, so the seats line starts hidden.
            val occupancy = occupancies[sessionId]

            //hide the occupancy for the case when is a virtual session or the occupancy is null
            view.findViewById<TextView>(R.id.session_list_available_seats).apply {
                val parent = this.parent as View
                // Seats show only for rows with a null or blank virtual session type and a known
                // occupancy; otherwise the whole parent row is hidden.
                if (sessionType.isNullOrBlank() && occupancy != null) {
                    parent.visibility = View.VISIBLE
                    when {
                        // Under 80 percent shows seats available in green, 80 up to under 100
                        // shows the remaining count in orange, and 100 or more shows full in red;
                        // for example, 85 percent gives the orange remaining-seats text.
                        occupancy.occupancyPercent < 80 -> {
                            this.setTextColor(App.instance.resources.getColor(R.color.green))
                            this.text = getString(R.string.Seats_available)
                        }
                        occupancy.occupancyPercent < 100 -> {
                            this.setTextColor(App.instance.resources.getColor(R.color.orange))
                            // The %s in the string is replaced by remainingCapacity.
                            this.text = getString(R.string.seats_remaining).replace("%s", occupancy.remainingCapacity.toString() + "")
                        }
                        else -> {
                            this.setTextColor(App.instance.resources.getColor(R.color.red))
                            this.setText(R.string.full)
                        }
                    }
                } else {
                    parent.visibility = View.GONE
                }
            }
        }
    }

    companion object {

        /**
         * Ids of the loads this fragment starts; getCursor, onCursorFinishedLoaded and
         * loadAsyncData use them.
         */
        private const val CURSOR_GET_SPOTLIGHT_LIST = 3
        private const val ASYNC_GET_OCCUPANCIES = 4
        private const val CURSOR_GET_LOGIN_DELEGATORS = 1

        /**
         * Group column names are plain SQL aliases: a dotted name is a syntax error in the query,
         * and Cursor.getColumnIndex drops everything up to the last dot anyway.
         */
        private const val CATEGORY_TITLE = "categoryTitle"
        private const val CATEGORY_SELECTION = "categorySelection"
        private const val CATEGORY_SELECTION_ARGS = "categorySelectionArgs"

        /**
         * Union of start, end and cancelled columns from sessions and from role-filtered agenda
         * items, wrapped in parentheses for use as a FROM source. Its column names come from the
         * session select, so the group selections in getCursor apply to both kinds of row;
         * getCursor's roleArgs bind the role filter's three placeholders.
         */
        val spotlightGroupTables: String
            get() {
                val spotlightSessions = SQLiteQueryBuilder.buildQueryString(true,
                        "session",
                        arrayOf("session_startDatetime", "session_endDatetime", "session_cancelled"),
                        null, null, null, null, null)

                // Same role filter as in getSessionChildQuery; agendaItem_status lines up with
                // session_cancelled in the union.
                val spotlightAgendaItem = SQLiteQueryBuilder.buildQueryString(true,
                        DbHelper.Tables.from("agendaItem", null).leftJoin("role").on("agendaItem_id", "role_agendaItemId").toString(),
                        arrayOf<String?>("agendaItem_startDatetime", "agendaItem_endDatetime", "agendaItem_status"),
                        "role_type != ? OR (role_status IN (?, ?))",
                        null, null, null, null)

                return "(" + DbProvider.buildUnionQuery(true, arrayOf(spotlightSessions, spotlightAgendaItem), null, null) + ")"
            }
    }
}
