/*
 * Shows a programme list split into one pager tab per session date, with a filter dialog whose
 * option lists are read from the database. onActivityCreated sets up the cursor and loader view
 * models, applies any initial filters, then starts the option load; getLoaderData builds the
 * option lists, and onDataFinishedLoaded wires the filter button and the header to open
 * ProgrammeFilterDialogFragment. Filter changes come back as local broadcasts on ACTION_FILTER,
 * which the receiver registered in onStart hands to filter(). refresh redraws the filter header
 * and reloads the cursor; onCursorFinishedLoaded turns that cursor into ProgrammePagerAdapter
 * tabs. mItemId is shared state: it is set from the constructor, the arguments or
 * updateItemIdWhichIsUsedAsToday, and onCursorFinishedLoaded uses it once and then clears it.
 */
package com.galnotro.maa.ui.fragments.events

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.IdNamePair
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Location
import com.galnotro.maa.common.TimeInterval
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter
import com.galnotro.maa.ui.fragments.base.CategoryFragment
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel
import com.galnotro.maa.ui.fragments.dialogs.ProgrammeFilterDialogFragment
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * [Fragment] representing a list of Programmes.
 */
abstract class BaseProgrammeFragment : CategoryFragment, CursorFragmentInterface, LoaderFragmentInterface {

    /**
     * Reads and writes mCursorViewModel, so the interface property and subclasses share one field.
     */
    override var cursorViewModel: CursorViewModel?
        get() = this.mCursorViewModel
        set(cursorViewModel) {
            this.mCursorViewModel = cursorViewModel
        }

    /**
     * Reads and writes mLoaderViewModel, the same way cursorViewModel uses its field.
     */
    override var loaderViewModel: LoaderViewModel?
        get() = mLoaderViewModel
        set(value) {
            mLoaderViewModel = value
        }

    /**
     * Stays null until a view model is assigned; refresh only uses it through ?.apply, so a cursor
     * load does nothing while it is null.
     */
    protected var mCursorViewModel: CursorViewModel? = null
    /**
     * Stays null until assigned; loadWithArguments and updateItemIdWhichIsUsedAsToday only start
     * the option load when it is non-null.
     */
    protected var mLoaderViewModel: LoaderViewModel? = null

    /**
     * The item Id which is initially selected. It is passed on to the ProgrammeListFragment
     * of its date.
     */
    protected var mItemId: String? = null

    /**
     * The passed on arguments can have some initial values which can be used as filters
     */
    protected var mInitialFilters: Bundle? = null

    /**
     * Non-null only between onStart and onStop, so the fragment only handles filter broadcasts
     * while it is started.
     */
    private var mFilterReceiver: BroadcastReceiver? = null

    constructor() : super()

    /**
     * Constructor for starting with new mItemId
     * @param itemId String
     */
    @Suppress("unused")
    constructor(itemId: String) : super() {
        // This value lasts only when the fragment has no arguments Bundle: loadWithArguments
        // overwrites mItemId with arguments.getString(ARG_ITEM_ID), which is null if the key is
        // absent.
        this.mItemId = itemId
    }

    /**
     * The method which handles the reset and update of filters
     */
    override fun onStart() {
        // A new receiver is created and registered on every start, and onStop unregisters it, so
        // registrations never pile up.
        super.onStart()
        //Handle filter updates
        mFilterReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // Skips broadcasts that arrive while the fragment is not attached, since filter()
                // may need the view and resources.
                if (isAdded) {
                    val extras: Bundle? = intent?.extras
                    // A missing intent, missing extras or missing key all count as a normal update
                    // (reset = false), not a reset.
                    val reset = extras?.getBoolean(FILTER_RESET) ?: false
                    filter(extras, reset)
                }
            }
        }
        // Registered with LocalBroadcastManager on the application context, so only broadcasts
        // sent inside this process reach it.
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(mFilterReceiver!!, IntentFilter(ACTION_FILTER))
    }

    override fun onStop() {
        // Unregisters before super.onStop; setting the field to null makes a second onStop do
        // nothing.
        mFilterReceiver?.let { LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(it) }
        mFilterReceiver = null
        super.onStop()
    }


    companion object {
        /**
         * Every key below is prefixed with this class's full name, so the keys cannot clash with
         * other Bundle keys in the app.
         */
        private val CLASS: String = BaseProgrammeFragment::class.java.name

        /**
         * Constant parts of the IntentFilter for the event which should be sent by the filter dialog
         * for applying new filter.
         */
        val ACTION_FILTER = "$CLASS.actionFilter"
        /**
         * Boolean extra: when true, the receiver calls filter(extras, true); the clear-filters
         * button sends it.
         */
        val FILTER_RESET = "$CLASS.filterReset"

        /**
         * Constant key which holds the initial date which will be used for selecting the ProgrammeListFrament
         */
        val ITEM_DATE_KEY = CLASS + ".itemDate"
        /**
         * Constant which represents today's date.
         */
        val TODAY = CLASS + ".today"

        /**
         * Constant filter keys
         */
        val ARG_ITEM_ID = CLASS + ".itemId"
        /**
         * Each key plays two roles: in getLoaderData it names an option list in the dialog's
         * Bundle, and in refreshFiltersHeader it names the chosen value in the filters Bundle.
         */
        val FILTER_ORGANIZER = CLASS + ".filterOrganizer"
        val FILTER_DATE = CLASS + ".filterDate"
        val FILTER_TIME_INTERVAL = CLASS + ".filterTimeInterval"
        val FILTER_LOCATION = CLASS + ".filterLocation"
        val FILTER_PLATFORM = CLASS + ".filterPlatform"
        val FILTER_INSIGHT_AREA = CLASS + ".filterInsightArea"
        val FILTER_TYPE = CLASS + ".filterType"
        val FILTER_PRESS = CLASS + ".filterPress"
        val FILTER_SPOUSE = CLASS + ".filterSpouse"
        val FILTER_WEBCAST = CLASS + ".webcast"
        val FILTER_TRACK = "$CLASS.track"
        val FILTER_MEAL = CLASS + ".filterMeal"
        val FILTER_CONTRIBUTOR_FOLLOWED = CLASS + ".filterContributorFollowed"
        val FILTER_NOTE = CLASS + ".filterNote"
        val FILTER_SIGNUP_REQUIRED = "$CLASS.filterSignupRequired"

        /**
         * Constants initializations
         */
        val TIME_INTERVAL_ANY = TimeInterval(null, null, null)
        /**
         * The names are read from resources when the companion object is first used, so they
         * follow the locale at that moment. The ranges end at :59 and overlap: lunch (11:30–13:59)
         * overlaps both the end of morning and the start of afternoon.
         */
        val TIME_INTERVAL_MORNING = TimeInterval(App.instance.getString(R.string.morning), "00:00", "11:59")
        val TIME_INTERVAL_LUNCH_TIME = TimeInterval(App.instance.getString(R.string.lunch), "11:30", "13:59")
        val TIME_INTERVAL_AFTERNOON = TimeInterval(App.instance.getString(R.string.afternoon), "12:00", "17:59")
        val TIME_INTERVAL_EVENING = TimeInterval(App.instance.getString(R.string.evening), "18:00", "23:59")
        /**
         * These "any" sentinels are checked by identity (!==) in refreshFiltersHeader, so only
         * these exact instances mean "no filter". An equal copy with the same null fields counts
         * as a set filter.
         */
        val LOCATION_ANY = Location(null, null)
        val INSIGHT_AREA_ANY = IdNamePair(null, null)
        val PLATFORM_ANY = IdNamePair(null, null)
        /**
         * Has two placeholders, so a caller must bind the search term twice. Both setters are
         * private, so the values can only change inside this class.
         */
        var TEXT_SEARCH_SELECTION = "(session_name LIKE ? OR session_description LIKE ?)"
            private set
        /**
         * SQL column expression that adds an alias "type": 'bilateral' for rows whose session_type
         * is 'Bilateral Meeting', and 'programme' for every other row.
         */
        var TYPE_CASE = "CASE session_type WHEN 'Bilateral Meeting' THEN 'bilateral' ELSE 'programme' END type"
            private set

        /**
         * Finds the date of a session or an agenda item by id. It runs a UNION of the two id
         * lookups and returns the first row's value, or null when the id is null, no row matches
         * or any exception is thrown.
         */
        fun getItemDate(itemId: String?): String? {
            var itemDate: String? = null
            if (itemId != null) {
                var cursor: Cursor? = null
                try {
                    // First arm of the union: its column names (session_id, session_date) become
                    // the column names of the whole compound result.
                    val sessionQuery = SQLiteQueryBuilder.buildQueryString(false, "session",
                            arrayOf("session_id", "session_date"), "session_id = ?",
                            null, null, null, null)

                    // Second arm: because SQLite names compound-select columns after the leftmost
                    // SELECT, this agenda item's start datetime is read below under
                    // "session_date".
                    val agendaQuery = SQLiteQueryBuilder.buildQueryString(false, "agendaItem",
                            arrayOf("agendaItem_id", "agendaItem_startDatetime"), "agendaItem_id = ?",
                            null, null, null, null)
                    val unionQuery = DbProvider.buildUnionQuery(true, arrayOf(sessionQuery, agendaQuery), null, null)
                    val query = DbHelper.Tables.from(unionQuery, null).toString()
                    // The same itemId is bound twice, once for each "?" in the two arms of the
                    // union.
                    cursor = DbProvider.getInstance().query(false,
                            query, null, null, arrayOf(itemId, itemId),
                            null, null, null, null)

                    // Only the first row is read. If both a session and an agenda item match the
                    // id, the row order of the union decides which value is returned.
                    if (cursor != null && !cursor.isClosed && cursor.moveToFirst()) {
                        itemDate = cursor.getString(cursor.getColumnIndex("session_date"))
                    }
                } catch (exc: Exception) {
                    Utils.printStackTrace(exc)
                } finally {
                    // The cursor is closed even after a failed query, and a failure while closing
                    // is only logged, so this method never throws.
                    if (cursor != null) {
                        try {
                            cursor.close()
                        } catch (exc: Exception) {
                            Utils.printStackTrace(exc)
                        }

                    }
                }
            }
            return itemDate
        }

        /**
         * Returns the distinct rows of session LEFT JOIN role (on session_id = role_agendaItemId),
         * wrapped in parentheses for use as a subquery table. The left join keeps sessions that
         * have no role row, and each matching role adds one row.
         */
        fun getProgrammeTables(arSelectionArgs: ArrayList<String>?): StringBuilder {
            //Nested join tables request
            val query = DbHelper.Tables.from("session", null)
                    .leftJoin("role").on("session_id", "role_agendaItemId").toString()

            val queryString = SQLiteQueryBuilder.buildQueryString(true, query,
                    null, null,
                    null, null, null, null
            )
            return StringBuilder("($queryString)")
        }
    }

    /**
     * Overrides loading of the new data through the LoaderManager
     *
     * @param loaderId - int - Loader mId
     * @param args - Bundle - Values associated with arguments in the loader
     * @return LoaderPayload - Data to be used by the filter dialog
     */
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {

        //Options used in the filter dialog layout.
        val bundle = Bundle()
        // Fixed organizer options, with "any" first like every list built here.
        val organizerList = ArrayList<String>()
        organizerList.add(getString(R.string.any))
        organizerList.add(getString(R.string.forum))
        organizerList.add(getString(R.string.partners))
        bundle.putStringArrayList(FILTER_ORGANIZER, organizerList)

        // Distinct display dates ordered by session_date, so the dialog lists them by date and not
        // alphabetically.
        var cursor = DbProvider.getInstance().query(true,
                "session",
                arrayOf("session_displayDate"),
                null, null, null, null,
                "session_date", null)
        val optionsArrayList = DbHelper.getColumnArrayList(cursor, "session_displayDate")
        // cursor!! throws if the query returns null; any exception from these queries leaves this
        // method without returning a payload.
        cursor!!.close()
        // "any" goes at index 0 so the dialog offers it first; refreshFiltersHeader treats a value
        // equal to "any" as no filter.
        optionsArrayList.add(0, getString(R.string.any))
        bundle.putStringArrayList(FILTER_DATE, optionsArrayList)

        // Distinct session types, sorted alphabetically.
        cursor = DbProvider.getInstance().query(true,
                "session",
                arrayOf("session_type"),
                null, null, null, null,
                "session_type", null)
        val eventTypeArrayList = DbHelper.getColumnArrayList(cursor, "session_type")
        cursor!!.close()
        eventTypeArrayList.add(0, getString(R.string.any))
        bundle.putStringArrayList(FILTER_TYPE, eventTypeArrayList)

        @Suppress("LocalVariableName")
        val KEY_ROOM_NAME = "room_name"

        //Programme table join with room table
        val query = DbHelper.Tables.from("session", null).join("room")
                .on("session_roomId", "room_id").toString()
        // Inner join, so only rooms used by at least one session appear. The rows are distinct
        // (roomId, name) pairs ordered by room name.
        cursor = DbProvider.getInstance().query(true,
                query,
                arrayOf("session_roomId", KEY_ROOM_NAME), null, null,
                null, null, KEY_ROOM_NAME, null
        )

        val roomList = ArrayList<Location>()
        // A null, closed or empty cursor leaves roomList empty, so the list then holds only the
        // "any" entry.
        if (cursor != null && !cursor.isClosed && cursor.moveToFirst()) {
            val indexRoomId = cursor.getColumnIndex("session_roomId")
            val indexRoomName = cursor.getColumnIndex(KEY_ROOM_NAME)
            do {
                roomList.add(
                        Location(
                                cursor.getString(indexRoomId),
                                cursor.getString(indexRoomName)))
            } while (cursor.moveToNext())
        }
        cursor?.close()
        // Inserts the LOCATION_ANY instance itself, so the identity check in refreshFiltersHeader
        // recognises it when it is chosen.
        roomList.add(0, LOCATION_ANY)
        bundle.putParcelableArrayList(FILTER_LOCATION, roomList)


        val platformList = ArrayList<IdNamePair>()
        // Grouped by platform_id, so each platform appears once, ordered by short name.
        cursor = DbProvider.getInstance().query(true,
                "platform",
                null,
                null, null, "platform_id", null,
                "platform_shortName", null)

        if (cursor != null && !cursor.isClosed && cursor.moveToFirst()) {
            val indexId = cursor.getColumnIndex("platform_id")
            val indexShortName = cursor.getColumnIndex("platform_shortName")
            val indexName = cursor.getColumnIndex("platform_name")
            do {
                var name = cursor.getString(indexShortName)
                // Falls back to the full platform name when there is no short name; the name can
                // still be null if both are null.
                if (name == null) {
                    name = cursor.getString(indexName)
                }
                platformList.add(IdNamePair(cursor.getString(indexId), name))
            } while (cursor.moveToNext())

        }
        cursor?.close()
        // PLATFORM_ANY goes first, as the same instance the header checks by identity.
        platformList.add(0, PLATFORM_ANY)
        bundle.putParcelableArrayList(FILTER_PLATFORM, platformList)


        val topicList = ArrayList<IdNamePair>()
        // Topics are grouped by id and sorted by name; they fill the FILTER_INSIGHT_AREA list.
        cursor = DbProvider.getInstance().query(true,
                "topic",
                null,
                null, null, "topic_id", null,
                "topic_name", null)

        if (cursor != null && !cursor.isClosed && cursor.moveToFirst()) {
            val indexId = cursor.getColumnIndex("topic_id")
            val indexName = cursor.getColumnIndex("topic_name")

            do {
                topicList.add(IdNamePair(cursor.getString(indexId), cursor.getString(indexName)))

            } while (cursor.moveToNext())

        }
        cursor?.close()
        // INSIGHT_AREA_ANY goes first, as the same instance that refreshFiltersHeader compares
        // against.
        topicList.add(0, INSIGHT_AREA_ANY)
        bundle.putParcelableArrayList(FILTER_INSIGHT_AREA, topicList)


        // The order here is the order shown in the dialog: any, morning, lunch, afternoon,
        // evening.
        val timeIntervalArrayList = ArrayList<TimeInterval>()
        timeIntervalArrayList.add(TIME_INTERVAL_ANY)
        timeIntervalArrayList.add(TIME_INTERVAL_MORNING)
        timeIntervalArrayList.add(TIME_INTERVAL_LUNCH_TIME)
        timeIntervalArrayList.add(TIME_INTERVAL_AFTERNOON)
        timeIntervalArrayList.add(TIME_INTERVAL_EVENING)
        bundle.putParcelableArrayList(FILTER_TIME_INTERVAL, timeIntervalArrayList)

        // Press, spouse, webcast and meal all use the same any/yes/no options.
        val pressArrayList = ArrayList<String>()
        pressArrayList.add(getString(R.string.any))
        pressArrayList.add(getString(R.string.yes))
        pressArrayList.add(getString(R.string.no))
        bundle.putStringArrayList(FILTER_PRESS, pressArrayList)

        val spouseArrayList = ArrayList<String>()
        spouseArrayList.add(getString(R.string.any))
        spouseArrayList.add(getString(R.string.yes))
        spouseArrayList.add(getString(R.string.no))
        bundle.putStringArrayList(FILTER_SPOUSE, spouseArrayList)

        val webcastArrayList = ArrayList<String>()
        webcastArrayList.add(getString(R.string.any))
        webcastArrayList.add(getString(R.string.yes))
        webcastArrayList.add(getString(R.string.no))
        bundle.putStringArrayList(FILTER_WEBCAST, webcastArrayList)

        //track
        val trackList = ArrayList<IdNamePair>()
        // Unlike the other queries, a null cursor here throws at cursor!! on the next check.
        cursor = DbProvider.getInstance().query(true,
                "track",
                null,
                null, null, null, null,
                "track_name", null)

        if (!cursor!!.isClosed && cursor.moveToFirst()) {
            val indexId = cursor.getColumnIndex("track_id")
            val indexName = cursor.getColumnIndex("track_name")

            do {
                trackList.add(IdNamePair(cursor.getString(indexId), cursor.getString(indexName)))

            } while (cursor.moveToNext())

        }
        cursor?.close()
        // The "any" track is a new IdNamePair each time, not a shared constant, so
        // refreshFiltersHeader checks for a null id instead of identity.
        trackList.add(0, IdNamePair(null, getString(R.string.any)))
        bundle.putParcelableArrayList(FILTER_TRACK, trackList)

        //Meal
        val mealArrayList = ArrayList<String>()
        mealArrayList.add(getString(R.string.any))
        mealArrayList.add(getString(R.string.yes))
        mealArrayList.add(getString(R.string.no))
        bundle.putStringArrayList(FILTER_MEAL, mealArrayList)

        //Contributor followed
        val contributorFollowedArrayList = ArrayList<String>()
        // Only two options: any, or only sessions with followed participants.
        contributorFollowedArrayList.add(getString(R.string.any))
        contributorFollowedArrayList.add(getString(R.string.with_followed_participants))
        bundle.putStringArrayList(FILTER_CONTRIBUTOR_FOLLOWED, contributorFollowedArrayList)

        //Note
        val noteArrayList = ArrayList<String>()
        // Only two options: any, or only sessions with notes.
        noteArrayList.add(getString(R.string.any))
        noteArrayList.add(getString(R.string.with_notes))
        bundle.putStringArrayList(FILTER_NOTE, noteArrayList)

        //Signup required
        val requiredArrayList = ArrayList<String>()
        // Three options: any, required, not required.
        requiredArrayList.add(getString(R.string.any))
        requiredArrayList.add(getString(R.string.signup_required))
        requiredArrayList.add(getString(R.string.signup_not_required))
        bundle.putStringArrayList(FILTER_SIGNUP_REQUIRED, requiredArrayList)


        // Status is always OK when this line is reached.
        return LoaderPayload(LoaderPayload.STATUS_OK, bundle)
    }


    /**
     * Overrides a load callback for a LoaderManager
     *
     * @param loaderId - integer - Loader mId
     * @param payload - LoaderPayload - Data returned by the Loader
     */
    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {

        // The filter controls are wired only after the option lists load, so the dialog never
        // opens without them.
        if (payload.status == LoaderPayload.STATUS_OK) {
            // Each click opens a new dialog with the current filters and the loaded option Bundle.
            // The dialog goes to the child fragment manager, so it is tied to this fragment.
            val listener = View.OnClickListener {
                val bundle = payload.data as Bundle
                ProgrammeFilterDialogFragment
                        .newInstance(filters, bundle)
                        .show(childFragmentManager, null)
            }
            // The filter button is hidden until this point; it is made visible and clickable
            // together.
            view?.findViewById<View>(R.id.test_search_filter)?.apply {
                this.visibility = View.VISIBLE
                this.setOnClickListener(listener)
            }
            // Tapping the applied-filters header opens the same dialog.
            view?.findViewById<View>(R.id.header_filter_container)?.setOnClickListener(listener)
        }
    }

    /**
     * Overrides a callback method for a LoaderManager.LoaderCallbacks<Cursor>.
     * This method initializes a pager which holds a fragment for each unique value in programmes list.
     * Only the fragment holding a event with an mItemId as key will be initialized with the key as parameter.
     *
     * @param loaderId - integer - Loader mId
     * @param cursor - Cursor - Contains Programme entities from Table
     */
    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {

        // A closed cursor is ignored, so the existing pager and tabs stay as they are.
        if (!cursor.isClosed) {
            var initialPosition = -1
            val datesArrayList = ArrayList<String>()
            val titles = ArrayList<String>()
            // The loader passes the date of the item to select through the cursor extras, under
            // ITEM_DATE_KEY.
            val intent = cursor.extras.getString(ITEM_DATE_KEY)

            if (cursor.moveToFirst()) {
                val indexDate = cursor.getColumnIndex("session_date")
                val indexDisplayDate = cursor.getColumnIndex("session_displayDate")
                val indexStartDatetime = cursor.getColumnIndex("session_startDatetime")
                do {
                    // Each row becomes one tab. If several rows have the date passed in extras,
                    // the last of them sets initialPosition.
                    val date = cursor.getString(indexDate)
                    datesArrayList.add(date)
                    if (date == intent) {
                        initialPosition = datesArrayList.size - 1
                    }
                    var title = cursor.getString(indexDisplayDate)
                    try {
                        //If a date is 'today' it's tab is renamed to 'Today'.
                        //Date format yyyy-MM-dd
                        @SuppressLint("SimpleDateFormat")
                        val sdf = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                        val dateTimeStr = cursor.getString(indexStartDatetime)
                        val dateTime = if (dateTimeStr != null) sdf.parse(dateTimeStr) else null
                        if (dateTime != null && DateUtils.isToday(dateTime.time)) {
                            title = getString(R.string.today)
                            // When mItemId is the TODAY marker and no tab was chosen from the
                            // extras date, the first tab for today is selected. mItemId is then
                            // cleared so no list page gets the marker as an item id.
                            if (TextUtils.equals(mItemId, TODAY) && initialPosition < 0) {
                                initialPosition = datesArrayList.size - 1
                                mItemId = null
                            }
                        }
                    } catch (exc: ParseException) {
                        // If parsing fails, the tab keeps its display-date title and is not
                        // treated as today.
                        Utils.printStackTrace(exc)
                    }

                    // Missing display dates get an empty title, so titles stays aligned with
                    // datesArrayList.
                    titles.add(title ?: "")

                } while (cursor.moveToNext())
            }

            val pager = view?.findViewById<ViewPager>(R.id.list_pager)
            val adapter = ProgrammePagerAdapter(childFragmentManager,
                    titles.toTypedArray(),
                    datesArrayList.toTypedArray(),
                    cursor.extras)
            // The pager opens a specific item only when both a tab position and an item id are
            // known.
            if (initialPosition >= 0 && mItemId != null) {
                // The origin comes from the fragment arguments and is passed only to the page that
                // opens the item.
                val origin = arguments?.getString(SessionDetailFragment.ARG_ORIGIN)
                adapter.setCurrentItem(mItemId, initialPosition, origin)
            }

            // A new adapter replaces the old one on every cursor load, so every page is rebuilt
            // with the current filters from the cursor extras.
            pager?.adapter = adapter

            // With no match, initialPosition stays -1 and the pager stays on its default page.
            if (initialPosition >= 0) {
                pager?.currentItem = initialPosition
            }
            // The date header is hidden when the filtered cursor has no rows.
            view?.findViewById<View>(R.id.list_pager_header)?.visibility =
                    if (titles.isEmpty()) View.GONE else View.VISIBLE
            // mItemId is used only once; later reloads, such as after a filter change, do not jump
            // back to that item.
            mItemId = null
        }
    }

    /**
     * Called when loading the cursor fails. The error is ignored.
     *
     * @param loaderId - integer - Loader mId
     * @param exception - Exception - The error which occurred
     */
    override fun onCursorError(loaderId: Int, exception: Exception) {
    }

    /**
     * Called when loading the loader data fails. The error is ignored.
     *
     * @param loaderId - integer - Loader mId
     * @param errorPayload - LoaderPayload - The failed payload
     */
    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
    }

    /**
     * Returns this fragment as its own Fragment for the interfaces it implements.
     */
    override val fragment: Fragment get() = this


    /**
     * Overrides a method of Fragment. It initializes the view models, applies the initial
     * filters and loads the data.
     *
     * @param savedInstanceState
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Both view models are set up first, so loadWithArguments and any refresh started by
        // filter() below can find them.
        initCursorViewModel()
        initLoaderViewModel()
        super.onActivityCreated(savedInstanceState)

        // Lets this fragment add options-menu items.
        setHasOptionsMenu(true)

        //Apply the initial filters, if any
        if (mInitialFilters != null) {
            // The toolbar is shown and set as the action bar only when initial filters were given.
            val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
            toolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
            // The initial filters are applied as an update, not a reset. Clearing them afterwards
            // means they are applied only once per fragment instance.
            filter(mInitialFilters, false)
            mInitialFilters = null
        }

        // The item id is read before the option load starts; the cursor load that consumes it is
        // started through refresh.
        loadWithArguments(arguments)
    }


    /**
     * Handles the mItemId in the passed bundle
     *
     * @param arguments - Bundle being passed to the fragment
     */
    private fun loadWithArguments(arguments: Bundle?) {
        // The id is moved out of the arguments, so a later call on the same Bundle, for example
        // after recreation, does not select it again. A missing key sets mItemId to null.
        arguments?.let {
            this.mItemId = it.getString(ARG_ITEM_ID)
            it.remove(ARG_ITEM_ID)
        }
        //Load the data of the fragment
        mLoaderViewModel?.apply { loadAsyncData(this, null) }
    }

    /**
     * Generic method which can be used in the fragment extending this
     * fragment when an updated mItemId is known
     */
    fun updateItemIdWhichIsUsedAsToday(todayItemId: String) {
        // Only the option load is restarted here; the new mItemId takes effect at the next
        // onCursorFinishedLoaded.
        this.mItemId = todayItemId
        //Load the data of the fragment
        mLoaderViewModel?.apply { loadAsyncData(this, null) }
    }


    /**
     * Refreshes the filters header and reloads the list of the Programmes with the
     * passed filters.
     *
     * @param filters - Bundle - Values for the filtering of the Programmes list
     */
    override fun refresh(filters: Bundle) {
        // The header is updated from the filters Bundle before the cursor reload starts, so it
        // shows the new filters while the data loads.
        refreshFiltersHeader(filters)
        //Load the data of the fragment
        mCursorViewModel?.apply { loadCursorData(this, filters) }
        // Only a non-empty search text is tracked. The event id and name are sent as null when no
        // current event loads, and the count is sent as -1.
        val query = filters.getString(Filterable.FILTER_TEXT)
        if (!TextUtils.isEmpty(query)) {
            val event = CurrentEvent.load()
            Tracker.track(context, "Search",
                    "keyword", query,
                    "count", -1,
                    "page", "Event",
                    "subpage", "Programme",
                    "entityId", event?.id,
                    "entityName", event?.englishName,
                    "entityType", "Event"
            )
        }
    }


    /**
     * Refreshes the state of the header to show that the filtering has been applied
     */
    private fun refreshFiltersHeader(filters: Bundle) {

        val headerView = view?.findViewById<LinearLayout>(R.id.header_filter_container)


        // Becomes true as soon as any filter differs from "any"; it decides the button tint and
        // whether the header is shown.
        var isSet = false
        val filterData = ArrayList<String>()

        // For organizer, date, type, contributor-followed, note and signup-required, the chosen
        // value itself becomes the label.
        filters.getString(FILTER_ORGANIZER)?.let {
            val text = if (it == this.getString(R.string.any)) null else it
            text?.let {
                filterData.add(it)
                isSet = true
            }
        }

        filters.getString(FILTER_DATE)?.let {
            if (!TextUtils.equals(it, this.getString(R.string.any))) {
                filterData.add(it)
                isSet = true
            }
        }

        // Checked by identity, so any interval other than the TIME_INTERVAL_ANY instance counts as
        // set. A set interval with a null name sets isSet but adds no label.
        filters.getParcelable<TimeInterval>(FILTER_TIME_INTERVAL)?.let {
            if (it !== TIME_INTERVAL_ANY) {
                isSet = true
                it.name?.let { filterData.add(it) }
            }
        }

        filters.getString(FILTER_TYPE)?.let {
            if (!TextUtils.equals(it, this.getString(R.string.any))) {
                filterData.add(it)
                isSet = true
            }
        }

        // Location, platform and insight area follow the same rule: a non-sentinel instance marks
        // the filter as set, and only its non-null name is added as a label.
        filters.getParcelable<Location>(FILTER_LOCATION)?.let {
            if (it !== LOCATION_ANY) {
                isSet = true
                it.name?.let { filterData.add(it) }
            }
        }

        filters.getParcelable<IdNamePair>(FILTER_PLATFORM)?.let {
            if (it !== PLATFORM_ANY) {
                isSet = true
                it.name?.let { filterData.add(it) }
            }
        }

        filters.getParcelable<IdNamePair>(FILTER_INSIGHT_AREA)?.let {
            if (it !== INSIGHT_AREA_ANY) {
                isSet = true
                it.name?.let { filterData.add(it) }
            }
        }

        // Choosing "yes" or "no" both add the same press label, and spouse, webcast and meal work
        // the same way. For example, Press = no still shows the press label.
        filters.getString(FILTER_PRESS)?.let {
            if (!TextUtils.equals(it, this.getString(R.string.any))) {
                filterData.add(this.getString(R.string.press_allowed_label))
                isSet = true
            }
        }

        filters.getString(FILTER_SPOUSE)?.let {
            if (!TextUtils.equals(it, this.getString(R.string.any))) {
                filterData.add(this.getString(R.string.spouse_allowed_label))
                isSet = true
            }
        }

        filters.getString(FILTER_WEBCAST)?.let {
            // String equality here gives the same result as TextUtils.equals for the non-null
            // value inside let.
            if (it != this.getString(R.string.any)) {
                filterData.add(this.getString(R.string.webcast_available))
                isSet = true
            }
        }

        filters.getParcelable<IdNamePair>(FILTER_TRACK)?.let {
            // The "any" track has a null id, so any track with an id counts as set and shows the
            // generic track label, not its name.
            if (it.id != null) {
                filterData.add(this.getString(R.string.track))
                isSet = true
            }
        }

        filters.getString(FILTER_MEAL)?.let {
            if (!TextUtils.equals(it, this.getString(R.string.any))) {
                filterData.add(getString(R.string.with_meal_label))
                isSet = true
            }
        }

        filters.getString(FILTER_CONTRIBUTOR_FOLLOWED)?.let {
            if (!TextUtils.equals(it, this.getString(R.string.any))) {
                filterData.add(it)
                isSet = true
            }
        }

        filters.getString(FILTER_NOTE)?.let {
            if (!TextUtils.equals(it, this.getString(R.string.any))) {
                filterData.add(it)
                isSet = true
            }
        }

        filters.getString(FILTER_SIGNUP_REQUIRED)?.let {
            if (!TextUtils.equals(it, this.getString(R.string.any))) {
                filterData.add(it)
                isSet = true
            }
        }

        val filterButton = view?.findViewById<View>(R.id.test_search_filter)
        if (isSet) {
            // A blue tint on the filter button shows that at least one filter is set.
            filterButton?.backgroundTintList = ColorStateList.valueOf(
                    App.instance.resources.getColor(R.color.main_blue))
            headerView?.visibility = View.VISIBLE
            val textView = headerView?.findViewById<TextView>(R.id.applied_filters_textview)
            // Labels are joined with " & ", e.g. ["Morning", "Room A"] becomes "Filter : Morning &
            // Room A". If every set filter had no name, the text is just "Filter : ".
            textView?.text = "Filter : ${filterData.joinToString(" & ")}"
            headerView?.findViewById<View>(R.id.clear_filters_button)
                    ?.setOnClickListener {
                        // Clearing sends the reset broadcast instead of calling filter() directly,
                        // so it goes through the receiver registered in onStart, and only works
                        // while the fragment is started.
                        LocalBroadcastManager.getInstance(App.instance).sendBroadcast(Intent(ACTION_FILTER).apply {
                            putExtra(FILTER_RESET, true)
                        })
                    }
        } else {
            filterButton?.backgroundTintList = ColorStateList.valueOf(
                    App.instance.resources.getColor(R.color.dark_gray))
            // With no filters set, the header is hidden and the button tint is gray.
            headerView?.visibility = View.GONE
        }
    }

    /**
     * Pager adapter which holds a ProgrammeListFragment for each date, with the filters data
     * for displaying the programmes of that date.
     */
    class ProgrammePagerAdapter(fragmentManager: FragmentManager, titles: Array<String>,
                                private val mDates: Array<String>, private val mArgs: Bundle) : BasePagerAdapter(fragmentManager, titles) {

        /**
         * Together with mItemPosition and mOrigin, this marks the single page that should open a
         * specific item; set through setCurrentItem.
         */
        private var mItemId: String? = null
        /**
         * The default 0 has no effect on its own, because getFragment also needs mItemId to be
         * non-null.
         */
        private var mItemPosition: Int = 0
        private var mOrigin: String? = null

        /**
         * If Programme mId is passed as a launch parameter, it is used for selecting the date of fragment
         * which is being shown as a position item.
         */
        fun setCurrentItem(itemId: String?, itemPosition: Int, origin: String?) {
            this.mItemId = itemId
            this.mItemPosition = itemPosition
            this.mOrigin = origin
        }

        /**
         * Implements the getFragment method of the BasePagerAdapter.
         * Constructs fragment instance representing the date at the passed position.
         *
         * @param position - Int - Position of the adapter fragment
         * @return Fragment - The holded fragment
         */
        override fun getFragment(position: Int): Fragment {
            // Only the page at mItemPosition gets the item id and origin. Every page gets its own
            // date and the same mArgs Bundle instance.
            return if (mItemId != null && mItemPosition == position) {
                ProgrammeListFragment.newInstance(mDates[position], mArgs, mItemId, mOrigin)
            } else {
                ProgrammeListFragment.newInstance(mDates[position], mArgs, null, null)
            }
        }
    }
}
