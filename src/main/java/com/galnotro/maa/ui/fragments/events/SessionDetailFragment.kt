/*
 * Shows the detail screen for one session. It first reads a summary row from the local database
 * through the cursor loader, then fetches the full session through the view model, and then
 * fetches the live status through the async loader. Control runs getCursor →
 * onCursorFinishedLoaded → loadSessioDetails → refreshStatus → the ASYNC_GET_SESSION_STATUS branch
 * of getLoaderData → onDataFinishedLoaded, which fills mStatus and mActions and rebuilds the
 * buttons. Taps on action, invitation, join and dial-in controls queue more loader ids, and their
 * results come back through onDataFinishedLoaded or onDataError. Both the cursor path and the
 * network path write the fields mStatus, mStatusUrl, mAgendaRoleId and the counts, and later steps
 * read them.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.sendbird.android.GroupChannel
import com.skyhope.showmoretextview.SaveState
import com.skyhope.showmoretextview.ShowMoreTextView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.TimezoneReceiver
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.DialIn
import com.galnotro.maa.common.InvitationAction
import com.galnotro.maa.common.InvitationConflict
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.SessionStatus
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.getDrawable
import com.galnotro.maa.common.print
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.BaseConnectionManager
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.FWSEndpoints
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Delegator
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment
import com.galnotro.maa.ui.fragments.dialogs.ConfirmationDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.DelegatesDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.DialInDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.InvitationConflictDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment
import com.galnotro.maa.ui.fragments.toplink.ContributorsArrayListFragment
import com.galnotro.maa.ui.fragments.toplink.WebViewFragment
import com.galnotro.maa.ui.widgets.LoadingCircularDrawable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Implements both the cursor and async loader contracts, so one fragment owns two loader pipelines
 * told apart by the integer ids in the companion. Its view stays unusable for loads until
 * onViewCreated has run initLoaderViewModel and initCursorViewModel.
 */
class SessionDetailFragment : SessionTopDetailFragment(), CursorFragmentInterface, LoaderFragmentInterface {

    /**
     * Backing field for the interface property. loadCursorData receives this field directly, so
     * the first cursor load has to come after initCursorViewModel, which is the order
     * onViewCreated keeps.
     */
    private var mCursorViewModel: CursorViewModel? = null
    override var cursorViewModel: CursorViewModel?
        get() = mCursorViewModel
        set(value) {
            mCursorViewModel = value
        }

    /**
     * Backing field for the async loader view model. Every loadAsyncData call in this class passes
     * it, either directly or through a null-check let, so actions tapped before it is set either
     * send null or do nothing.
     */
    private var mLoaderViewModel: LoaderViewModel? = null
    override var loaderViewModel: LoaderViewModel?
        get() = mLoaderViewModel
        set(value) {
            mLoaderViewModel = value
        }


    /**
     * Holds the argument and bundle keys, the loader ids, and the two factory methods that build
     * the fragment's arguments.
     */
    companion object {

        /**
         * The keys built from CLASS carry the fully qualified class name as a prefix. They
         * therefore differ from plain keys such as the origin key, which both factories write as
         * the bare string.
         */
        private val CLASS = SessionDetailFragment::class.java.name
        val ARG_SESSION_ACTION = "$CLASS.sessionAction"
        val ARG_EVENT_ID = "$CLASS.eventId"
        val ARG_EVENT_NAME = "$CLASS.eventName"
        /**
         * Has the same text as the literal key the factories and the tracking helpers use, so
         * reading either gives the same value.
         */
        const val ARG_ORIGIN = "origin"
        /**
         * The six FOLLOW_UP keys travel in the bundle that getLoaderData returns for signup,
         * unsignup, register and decline. onDataFinishedLoaded reads them back to decide which
         * dialog to show.
         */
        val FOLLOW_UP_URL = "$CLASS.followUpUrl"
        val FOLLOW_UP_METHOD = "$CLASS.followUpMethod"
        val FOLLOW_UP_REGISTER_MESSAGE = "$CLASS.followUpRegisterMessage"
        val FOLLOW_UP_MESSAGE = "$CLASS.followUpMessage"
        val FOLLOW_UP_SUCCESS_MESSAGE = "$CLASS.followUpSuccessMessage"
        val FOLLOW_UP_ERROR_MESSAGE = "$CLASS.followUpErrorMessage"
        /**
         * Carries the status URL from refreshStatus into getLoaderData. Community sessions ignore
         * it, and any non-community session that has a database row ignores it too.
         */
        val ARG_LOADER_STATUS_URL = "$CLASS.statusURL"
        /**
         * refreshStatus reads this flag with a default of true. Only an explicit false defers the
         * status request until the pager reports this page as active.
         */
        val ARG_SHOULD_LOAD_STATUS = "$CLASS.shouldLoadStatus"
        val MEETING_URL_ARGUMENT = "$CLASS.meetingUrl"
        val SESSION_ID_ARGUMENT = "$CLASS.sessionId"
        val SESSION_NAME_ARGUMENT = "$CLASS.sessionName"
        /**
         * These private keys exist only inside the bundle that performInvitationAction builds and
         * getLoaderData reads, so nothing outside this class sets them.
         */
        private val INVITATION_ACTION_KEY = "$CLASS.invitationAction"
        private val DELEGATE_KEY = "$CLASS.delegate"

        /**
         * Cursor id 1 goes to the cursor view model. The other ids go to the async loader view
         * model, and getLoaderData and the result callbacks switch on them, so each value has to
         * stay distinct from the others.
         */
        private const val CURSOR_GET_SESSION = 1
        private const val ASYNC_GET_SESSION_STATUS = 3
        private const val ASYNC_SESSION_ACTION = 4
        private const val ASYNC_INVITATION_ACTION = 5
        private const val ASYNC_REFRESH_AGENDA = 6
        private const val ASYNC_GET_SESSION_PROFILE = 7
        private const val ASYNC_GET_ZOOM_LINK = 77
        private const val ASYNC_GET_DIAL_IN = 78

        /**
         * The cursor query passes TYPE in the argument slot after the selection arguments.
         */
        private const val TYPE = "type"
        /**
         * Selected as the first column of the session query. Its text ends in the same TYPE name
         * that is handed to the query call after the selection arguments.
         */
        private const val TYPE_PROGRAMME = "\"programme\"type"

        /**
         * Each count alias is appended right after its COUNT expression in the column list, so the
         * aggregate comes back under this name. onCursorFinishedLoaded looks the columns up with
         * these same constants.
         */
        private const val CONTRIBUTORS_COUNT = "contributorsCount"
        private const val ORGANISERS_COUNT = "organisersCount"
        private const val PLATFORMS_COUNT = "platformsCount"
        private const val TOPICS_COUNT = "topicsCount"

        const val VIRTUAL_TYPE_EXTERNAL_MEETING = "External Meeting"
        /**
         * onActivityResult checks this request code and opens the URL found under
         * MEETING_URL_ARGUMENT in the result extras.
         */
        const val REQUEST_CODE_NAVIGATE_TO_ZOOM_MEETING_FROM_SESSION_DETAILS = 724


        /**
         * Builds a fragment from an id alone. It stores only the id, the origin and the status
         * flag, so the event id and event name stay absent from the arguments, and the base class
         * gets no session object up front.
         */
        fun newInstance(
            sessionId: String?,
            sessionName: String? = null,
            eventId: String? = null,
            eventName: String? = null,
            origin: String? = null,
            shouldLoadStatus: Boolean = true
        ): SessionDetailFragment {
            // The page-view event is sent when the instance is built, before it is attached or
            // shown. Creating an instance that is never displayed still records a view.
            Tracker.track(
                true,
                "Browse page",
                "page",
                "Session",
                "subpage",
                "Overview",
                "entityId",
                sessionId,
                "entityName",
                sessionName,
                "eventId",
                eventId,
                "eventName",
                eventName,
                "entityType",
                "Session",
                "origin",
                origin
            )
            val sessionDetailFragment = SessionDetailFragment()
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, sessionId)
            args.putString("origin", origin)
            // The defaulted true here matches the default refreshStatus uses. Passing false is the
            // only way to make a new fragment wait for the pager before loading its status.
            args.putBoolean(ARG_SHOULD_LOAD_STATUS, shouldLoadStatus)
            sessionDetailFragment.arguments = args
            return sessionDetailFragment
        }

        @JvmOverloads
        fun newInstance(session: Toplink.Session, origin: String? = null): SessionDetailFragment {
            // The tracked entity name prefers the English name and falls back to the plain name
            // when englishName is null.
            val sessionName = if(session.englishName!=null)session.englishName else session.name
            Tracker.track(
                true,
                "Browse page",
                "page",
                "Session",
                "subpage",
                "Overview",
                "entityId",
                session.id,
                "entityName",
                sessionName,
                "eventId",
                session.eventId,
                "eventName",
                session.eventName,
                "entityType",
                "Session",
                "origin",
                origin
            )
            val sessionDetailFragment = SessionDetailFragment()
            val args = Bundle()
            // Stores the session's own event id and name. Unlike the id-only factory, it does not
            // store ARG_SHOULD_LOAD_STATUS, so refreshStatus falls back to its default of true.
            args.putString(DetailFragment.ARG_ID, session.id)
            args.putString(ARG_EVENT_ID, session.eventId)
            args.putString(ARG_EVENT_NAME, session.eventName)
            args.putString("origin", origin)
            sessionDetailFragment.arguments = args
            // Hands the already loaded session to the base class through mSessionAsInitParameter,
            // in addition to the id stored in the arguments.
            sessionDetailFragment.mSessionAsInitParameter = session
            return sessionDetailFragment
        }

        /**
         * Checks whether a package is installed by asking for its PackageInfo with flags 0. A
         * PackageManager.NameNotFoundException means the package is absent and sets found to
         * false. showDialogToOpenMapNavigationDirections calls this for each navigation app.
         */
        fun isPackageInstalled(packageName: String, packageManager: PackageManager?): Boolean {
            var found = true

            packageManager?.let {
                try {
                    packageManager.getPackageInfo(packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    Utils.printStackTrace(e)
                    found = false
                }
            }
            return found
        }
    }

    /**
     * One spinner drawable shared by every action, invitation and join button. onViewCreated
     * creates it with the button_blue colour, and each tap starts it with animate(true). The
     * meeting-link result or error and the invitation delegate callbacks stop it with
     * animate(false).
     */
    var mLoadingCircularDrawable: LoadingCircularDrawable? = null

    /**
     * The role id from the database join, filled in onCursorFinishedLoaded. The invitation-action
     * branch of getLoaderData uses it before it falls back to the role inside mStatus.
     */
    private var mAgendaRoleId: String? = null
    /**
     * The organiser and platform counts are kept in fields because setDetails has no counts of its
     * own for these two sections and passes on whatever the cursor stored. Both stay 0 when the
     * cursor found no row.
     */
    private var mOrganisersCount: Int = 0
    private var mPlatformsCount: Int = 0
    /**
     * Null until a status result arrives. On failure it becomes a placeholder carrying the
     * unavailable messages, and it is set back to null when the pager shows another page.
     * setSessionStatus and updateSessionStatusActionButtons both read it.
     */
    private var mStatus: SessionStatus? = null
    private var mStatusUrl: String? = null
    /**
     * The session-level actions from the last status. Only the eight recognised names are kept,
     * and the list is cleared before every status request so that stale buttons are not rebuilt.
     */
    private val mActions = ArrayList<String>()

    /**
     * Stops the pager observer from starting a second status request while one is running. It is
     * set in observeActiveFragmentChangedInViewPager and cleared when the status loader either
     * finishes or reports an error.
     */
    private var isLoadingStatusAsViewPagerPageChange = false

    /**
     * Returns this instance for the loader interfaces, which need the fragment itself.
     */
    override val fragment: SessionDetailFragment get() {
        return this
    }


    /**
     * Reloads the cursor query when the timezone broadcast arrives, so the whole render chain runs
     * again with dates formatted in the new zone. onStart registers it and onStop unregisters it,
     * so it only fires while the fragment is started.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == TimezoneReceiver.TIMEZONE_CHANGED) {
                loadCursorData(mCursorViewModel, null, CURSOR_GET_SESSION)
            }
        }
    }

    /**
     * Builds the one local query this fragment uses. It returns null for any loader id other than
     * CURSOR_GET_SESSION.
     */
    override fun getCursor(loaderId: Int, args: Bundle?): Cursor? {
        var cursor: Cursor? = null
        when (loaderId) {
            CURSOR_GET_SESSION -> {
                // The column list mixes plain session, room, venue, role and contact columns with
                // four COUNT aggregates over the joined tables. onCursorFinishedLoaded reads the
                // counts and the coordinates by name.
                val columns = arrayOf(
                    TYPE_PROGRAMME,
                    "session_id",
                    "session_photoUrl",
                    "session_type",
                    "session_name",
                    "session_date",
                    "session_displayDate",
                    "session_startTime",
                    "session_endTime",
                    "session_roomId",
                    "session_virtualSessionType",
                    "session_feedbackUrl",
                    "session_webcastUrl",
                    "session_structureContext",
                    "session_structureObjective",
                    "session_structureDetails",
                    "session_preparatoryDiscussionDurationInMinutes",
                    "session_description",
                    "session_keyword",
                    "session_spouseAllowed",
                    "session_pressAllowed",
                    "session_withMeal",
                    "session_fee",
                    "session_currencyIsoCode",
                    "session_contactId",
                    "session_contactEmail",
                    "session_contactThumbnailUrl",
                    "session_contactFullName",
                    "session_eventId",
                    "session_eventName",
                    "session_englishName",
                    "session_tier",
                    "session_toplinkLibrary",
                    "session_showAttendees",
                    "session_recordType",
                    "role_id",
                    "role_type",
                    "room_id",
                    "room_name",
                    "venue_name",
                    "venue_id",
                    "venue_latitude",
                    "venue_longitude",
                    "venue_primary",
                    "COUNT(contribution_sessionId)" + CONTRIBUTORS_COUNT,
                    "COUNT(organiserSession_sessionId)" + ORGANISERS_COUNT,
                    "COUNT(platformSession_platformId)" + PLATFORMS_COUNT,
                    "COUNT(topic_sessionId)" + TOPICS_COUNT,
                    "user_id",
                    "session_contactEmail",
                    "user_photoUrl",
                    "user_fullName",
                    "session_englishName",
                    "session_interpretation",
                    "session_onlineVoting"
                )
                // Left joins keep the session row even when a related table has no match. For
                // example, a session with no room still returns one row, with null room_name,
                // venue_latitude and venue_longitude. The venue is reached in two hops:
                // session_roomId to room, then room_venueId to venue.
                val table = DbHelper.Tables.from("session", null)
                    .leftJoin("role")
                    .on("session_id", "role_agendaItemId")
                    .leftJoin("room")
                    .on("session_roomId", "room_id")
                    .leftJoin("venue")
                    .on("room_venueId", "venue_id")
                    .leftJoin("contribution")
                    .on("session_id", "contribution_sessionId")
                    .leftJoin("organiserSession")
                    .on("session_id", "organiserSession_sessionId")
                    .leftJoin("platformSession")
                    .on("session_id", "platformSession_sessionId")
                    .leftJoin("sessionTrack")
                    .on("session_id", "sessionTrack_sessionId")
                    .leftJoin("topic")
                    .on("session_id", "topic_sessionId")
                    .leftJoin("user")
                    .on("session_contactId", "user_id")
                    .toString()
                // Bound parameter for the session id, so detailId is passed as a value and not
                // spliced into the SQL text.
                val selection = "session_id = ?"
                val selectionArgs = arrayOf<String?>(detailId)
                cursor = DbProvider.getInstance().query(
                    false, table, columns, selection, selectionArgs,
                    TYPE, null, null, null
                )
            }
        }
        return cursor
    }

    /**
     * Turns the local row into UI. It renders the sections when a row exists and otherwise falls
     * back to the network session. Both branches end in loadSessioDetails, so the network fetch
     * happens even when the database has nothing.
     */
    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {
        when (loaderId) {
            CURSOR_GET_SESSION -> {
                // loadFromCursor returns null when no session can be built. The else branch below
                // handles that case.
                val session = Toplink.Session.loadFromCursor(cursor)
                if (session != null) {
                    // Stored on the view model so that setupVirtualSession,
                    // sessionToNagigateToExtraDetailsScreen and sessionTierToTrack can use the
                    // local copy before the network session arrives.
                    mViewModel?.sessionFromDataBase = session
                    mAgendaRoleId = cursor.getString(cursor.getColumnIndex("role_id"))
                    val contributorsCount = cursor.getInt(cursor.getColumnIndex(CONTRIBUTORS_COUNT))
                    mOrganisersCount = cursor.getInt(cursor.getColumnIndex(ORGANISERS_COUNT))
                    mPlatformsCount = cursor.getInt(cursor.getColumnIndex(PLATFORMS_COUNT))
                    val topicsCount = cursor.getInt(cursor.getColumnIndex(TOPICS_COUNT))
                    val longitude = cursor.getString(cursor.getColumnIndex("venue_longitude"))
                    val latitude = cursor.getString(cursor.getColumnIndex("venue_latitude"))

                    // Formats today's date in the current event's timezone when that event has
                    // one. Otherwise it uses the device default zone, so "today" is reckoned where
                    // the event takes place.
                    val sdf = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                    CurrentEvent.load()?.timezone?.let {
                        sdf.timeZone = TimeZone.getTimeZone(it)
                    }
                    val today = sdf.format(Date())

                    val sessionDate = cursor.getString(cursor.getColumnIndex("session_date"))
                    // yyyy-MM-dd strings sort in date order, so a string comparison works. A
                    // session dated today compares as 0 and counts as past, which lets the
                    // feedback button show on the day itself. A null session_date gives false.
                    val past = sessionDate?.compareTo(today)?.let { it <= 0 } ?: false
                    try {
                        // The preparatory duration is parsed with toIntOrNull, so text that is not
                        // a number becomes 0 and updateSessionPreparatoryDiscussion hides nothing
                        // and shows nothing. Exceptions from setupSubDetails are only logged, so
                        // loadSessioDetails below still runs.
                        setupSubDetails(session, session.description,
                            contributorsCount, session.sessionStructureDetails?.context, session.sessionStructureDetails?.objective,
                            session.sessionStructureDetails?.structureDetails, mOrganisersCount, mPlatformsCount, topicsCount,
                            longitude, latitude, session.venueId, session.preparatoryDiscussionDurationInMinutes?.toIntOrNull() ?: 0,
                            session.startTime, session.toplinkLibrary, past, session.type, session.virtualSessionType,
                            session.recordType, session.eventId, session.eventName)

                    } catch (exception: Exception) {
                        Utils.printStackTrace(exception)
                    }
                } else {
                    // With no local row, renders the network session only if the view model
                    // already holds one from an earlier load.
                    if (mViewModel?.session != null) {
                        setDetails(mViewModel?.session)
                    }
                }
                loadSessioDetails()
            }
        }
    }

    /**
     * A failed local query still goes on to the network fetch, so the screen can fill from the
     * server alone.
     */
    override fun onCursorError(loaderId: Int, exception: Exception) {
        loadSessioDetails()
    }

    /**
     * Produces the payload for each async loader id. The agenda refresh, profile, meeting-link and
     * dial-in ids have no try block here, so a ConnectionException from them leaves the method.
     * onDataError turns it into a message for the meeting-link id and hides the section for the
     * dial-in id.
     */
    @Throws(ConnectionException::class)
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        when (loaderId) {
            ASYNC_SESSION_ACTION -> {
                // getInt returns 0 when the key is missing, which matches no branch, so the result
                // is STATUS_OK with an empty bundle.
                val sessionAction = args?.getInt(ARG_SESSION_ACTION)
                try {
                    val followUpArgs = Bundle()
                    when (sessionAction) {
                        R.id.test_add_to_agenda -> {
                            EventsServiceManager.instance
                                .addSessionToAgenda(detailId, mViewModel?.sessionEventId)
                        }
                        R.id.test_remove_from_agenda -> {
                            EventsServiceManager.instance
                                .removeSessionFromAgenda(detailId, mViewModel?.sessionEventId)
                        }
                        R.id.test_add_to_watchlist -> {
                            EventsServiceManager.instance
                                .addSessionToWatchlist(detailId, mViewModel?.sessionEventId)
                        }
                        R.id.test_remove_from_watchlist -> {
                            EventsServiceManager.instance
                                .removeSessionFromWatchlist(detailId, mViewModel?.sessionEventId)
                        }
                        // Only signup and unsignup can produce a follow-up. The server's url,
                        // method and title go into the bundle together with the local success and
                        // error texts, so the confirmation dialog can carry everything that
                        // onActivityResult later passes to loadFollowUpUrl.
                        R.id.test_signup -> {
                            val followUp = EventsServiceManager.instance
                                .signupToSession(detailId, mViewModel?.sessionEventId)
                            if (followUp != null) {
                                followUpArgs.putString(FOLLOW_UP_URL, followUp["url"])
                                followUpArgs.putString(FOLLOW_UP_METHOD, followUp["method"])
                                followUpArgs.putString(FOLLOW_UP_MESSAGE, followUp["title"])
                                followUpArgs.putString(FOLLOW_UP_SUCCESS_MESSAGE, getString(R.string.spouse_signup_success))
                                followUpArgs.putString(FOLLOW_UP_ERROR_MESSAGE, getString(R.string.action_error))
                            }
                        }
                        R.id.test_unsignup -> {
                            val followUp = EventsServiceManager.instance
                                .unsignupFromSession(detailId, mViewModel?.sessionEventId)
                            if (followUp != null) {
                                followUpArgs.putString(FOLLOW_UP_URL, followUp["url"])
                                followUpArgs.putString(FOLLOW_UP_METHOD, followUp["method"])
                                followUpArgs.putString(FOLLOW_UP_MESSAGE, followUp["title"])
                                followUpArgs.putString(FOLLOW_UP_SUCCESS_MESSAGE, getString(R.string.spouse_unsignup_success))
                                followUpArgs.putString(FOLLOW_UP_ERROR_MESSAGE, getString(R.string.action_error))
                            }
                        }
                        // Register and decline for community sessions return a message to show,
                        // not a follow-up. onDataFinishedLoaded shows it in a notification dialog
                        // when no follow-up title is present.
                        R.id.test_register -> {
                            val registerMsg = EventsServiceManager.instance.registerToCommunitySession(detailId)
                            if (registerMsg != null) {
                                followUpArgs.putString(FOLLOW_UP_REGISTER_MESSAGE, registerMsg)
                            }
                        }
                        R.id.test_decline -> {
                            val registerMsg = EventsServiceManager.instance.unregisterFromCommunitySession(detailId)
                            if (registerMsg != null) {
                                followUpArgs.putString(FOLLOW_UP_REGISTER_MESSAGE, registerMsg)
                            }
                        }
                    }
                    return LoaderPayload(LoaderPayload.STATUS_OK, followUpArgs)
                } catch (connectionException: ConnectionException) {
                    Utils.printStackTrace(connectionException)
                    if ((sessionAction == R.id.test_signup) || (sessionAction == R.id.test_unsignup)) {
                        if (connectionException.error == null)
                            return LoaderPayload(LoaderPayload.STATUS_ERROR, sessionAction)
                        else
                            return LoaderPayload(LoaderPayload.STATUS_FAILED, connectionException.error)
                    } else
                        return if (connectionException.responseCode == 409)
                            LoaderPayload(LoaderPayload.STATUS_CONFLICTED, connectionException.error)
                        else
                            LoaderPayload(LoaderPayload.STATUS_ERROR, sessionAction)
                }
            }

            // Works out the status URL. Community sessions build it from the calendar status
            // endpoint and detailId. Other sessions start from the URL in the args, then take
            // session_statusUrl from the database row when one exists, caching it in mStatusUrl
            // for later refreshes.
            ASYNC_GET_SESSION_STATUS -> {
                mActions.clear()
                var statusUrl: String? = when {
                    mViewModel?.recordType == "Community_Session" -> detailId?.let {
                        BaseConnectionManager.Url.from(
                            FWSEndpoints.CALENDAR_SESSION_STATUS_ENDPOINT,
                            it
                        ).toString()
                    }
                    else -> args?.getString(ARG_LOADER_STATUS_URL)
                }
                val table = DbHelper.Tables.from("session", null).toString()
                // Prefers the network session's id over detailId, so the row is looked up under
                // the id the server returned.
                val id = mViewModel?.session?.id ?: this.detailId
                val selectionArgs = arrayOf(id)
                val cursor = DbProvider.getInstance().query(
                    false, table, null, "session_id = ?",
                    selectionArgs, null, null, null, null
                )

                if (cursor != null && cursor.moveToFirst()) {
                    if (mViewModel?.recordType != "Community_Session") {
                        statusUrl = cursor.getString(cursor.getColumnIndex("session_statusUrl"))
                        this.mStatusUrl = statusUrl
                    }
                }
                // The cursor is closed whether or not a row was found, and before the network
                // call.
                cursor?.close()

                // A null URL skips the request. Any exception from the status call is logged and
                // falls through, so both cases end as a bare STATUS_ERROR without data.
                statusUrl?.let {
                    try {
                        val sessionStatus = EventsServiceManager.instance.getSessionStatus(it)
                        return LoaderPayload(LoaderPayload.STATUS_OK, sessionStatus)
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }
                return LoaderPayload(LoaderPayload.STATUS_ERROR)
            }
            // Sends an invitation decision for this session's role. The role id comes from the
            // database join first and from the current status second. Without a role id the result
            // is STATUS_ERROR. A null action id still returns STATUS_OK without any server call.
            ASYNC_INVITATION_ACTION -> {
                try {
                    val invitationActionId = args?.getString(INVITATION_ACTION_KEY)
                    val delegateId = args?.getString(DELEGATE_KEY)
                    val roleId = mAgendaRoleId ?: mStatus?.role?.id
                    if (roleId != null) {
                        if (invitationActionId != null)
                            EventsServiceManager.instance
                                .invitationAction(
                                    roleId,
                                    invitationActionId,
                                    delegateId,
                                    mViewModel?.sessionEventId
                                )
                        return LoaderPayload(LoaderPayload.STATUS_OK)
                    }
                } catch (exception: ConnectionException) {
                    // A 409 returns the error body as data, and onDataFinishedLoaded casts it to
                    // InvitationConflict. Other connection failures return STATUS_ERROR without
                    // data, which shows a toast.
                    if (exception.responseCode == 409) {
                        return LoaderPayload(LoaderPayload.STATUS_ERROR, exception.error)
                    } else
                        Utils.printStackTrace(exception)
                }
                return LoaderPayload(LoaderPayload.STATUS_ERROR)
            }

            // Refreshes the agenda after a successful action. onDataFinishedLoaded has no branch
            // for this id, so only the fetch matters.
            ASYNC_REFRESH_AGENDA -> {
                EventsServiceManager.instance.getMyAgenda()
                return LoaderPayload(1)
            }
            ASYNC_GET_SESSION_PROFILE -> return LoaderPayload(
                LoaderPayload.STATUS_OK,
                EventsServiceManager.instance.getMySessionProfile(detailId)
            )
            ASYNC_GET_ZOOM_LINK -> return LoaderPayload(
                LoaderPayload.STATUS_OK,
                EventsServiceManager.instance.getSessionZoomLink(detailId)
            )
            ASYNC_GET_DIAL_IN -> return LoaderPayload(
                LoaderPayload.STATUS_OK,
                EventsServiceManager.instance.getSessionDialInDetails(detailId)
            )
        }
        // Unknown loader ids end here with STATUS_ERROR.
        return LoaderPayload(LoaderPayload.STATUS_ERROR)
    }

    /**
     * Applies async results to the UI. The session and invitation action ids both refresh the
     * status first, so the spinner button is replaced by buttons built from the server's new
     * state, whatever the outcome.
     */
    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        when (loaderId) {
            ASYNC_SESSION_ACTION -> {
                refreshStatus(mStatusUrl)
                if (payload.status == LoaderPayload.STATUS_OK) {
                    loadAsyncData(mLoaderViewModel, null, ASYNC_REFRESH_AGENDA)

                    // The cast holds because the STATUS_OK branch for session actions in
                    // getLoaderData always returns a Bundle, even an empty one.
                    val args = payload.data as Bundle
                    val message = args.getString(FOLLOW_UP_MESSAGE)
                    // A non-blank follow-up title takes priority. The whole bundle is copied into
                    // the confirmation dialog's arguments, and its result comes back to
                    // onActivityResult under RequestCode.CONFIRMATION. Without a title, a register
                    // message, if there is one, is shown instead.
                    if (!message.isNullOrBlank()) {
                        val followUpDialog = ConfirmationDialogFragment()
                        followUpDialog.setTargetFragment(this, RequestCode.CONFIRMATION)
                        followUpDialog.arguments?.putAll(args)
                        runIfStarted {
                            followUpDialog.show(fragmentManager, null, message)
                        }
                    } else {
                        val registerMsg = args.getString(FOLLOW_UP_REGISTER_MESSAGE)
                        if (registerMsg != null) {
                            runIfStarted {
                                NotificationDialogFragment().message(registerMsg).show(fragmentManager)
                            }
                        }
                    }
                } else if (payload.status == LoaderPayload.STATUS_FAILED) {
                    // STATUS_FAILED carries the server's error, and its string form becomes the
                    // error text of the confirmation dialog.
                    runIfStarted {
                        val followUpDialog = ConfirmationDialogFragment().errorMessage(payload.data.toString())
                        followUpDialog.setTargetFragment(this@SessionDetailFragment, RequestCode.CONFIRMATION)
                        followUpDialog.show(fragmentManager)
                    }
                } else if (payload.status == LoaderPayload.STATUS_CONFLICTED) {
                    runIfStarted {
                        val followUpDialog =
                            ConfirmationDialogFragment().errorMessage(getString(R.string.session_already_booked))
                        followUpDialog.setTargetFragment(this@SessionDetailFragment, RequestCode.CONFIRMATION)
                        followUpDialog.show(fragmentManager)
                    }
                } else {
                    // Covers STATUS_ERROR and any other status with a generic error dialog.
                    runIfStarted {
                        NotificationDialogFragment()
                            .title("Error")
                            .message(getString(R.string.action_error))
                            .show(fragmentManager)
                    }
                }
            }
            ASYNC_INVITATION_ACTION -> {
                // Passing null removes every invitation button, so the one that showed the spinner
                // is gone until refreshStatus rebuilds the row.
                updateInvitationActionsButtons(null)
                refreshStatus(mStatusUrl)
                if (payload.status == LoaderPayload.STATUS_OK) {
                    loadAsyncData(mLoaderViewModel, null, ASYNC_REFRESH_AGENDA)
                } else if (payload.status == LoaderPayload.STATUS_ERROR) {
                    // Only a 409 from the invitation call puts data into STATUS_ERROR. That data
                    // is the conflict shown in the dialog, and a plain failure gets a toast
                    // instead.
                    if (payload.data != null) {
                        val conflict = payload.data as InvitationConflict
                        val conflictDialog = InvitationConflictDialogFragment(conflict)
                        conflictDialog.setTargetFragment(this, RequestCode.INVITATION_CONFLICT)
                        runIfStarted {
                            fragmentManager?.let {
                                conflictDialog.show(it)
                            }
                        }
                    } else {
                        Toast.makeText(App.instance, R.string.action_error, Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Applies a fresh status. The booking flag is set only for a user who is registered
            // for the current event in the events activity, or who is forum staff, and only when
            // the full session lists a programme with the id checked below. On failure, a
            // placeholder status with the unavailable messages is shown instead.
            ASYNC_GET_SESSION_STATUS -> {
                if (payload.status == LoaderPayload.STATUS_OK && payload.data != null) {
                    mStatus = payload.data as SessionStatus
                    var isRegisteredFromEventsActivity = false
                    if (activity is EventsActivity && CurrentEvent.load()?.isRegistered == true) {
                        isRegisteredFromEventsActivity = true
                    }
                    mStatus?.bookASlot =
                        (isRegisteredFromEventsActivity || User.getCurrent()?.forum_staff == true) &&
                                mViewModel?.session?.programmes?.any { p: Toplink.Session.Programme -> p.id == "a1a6800000P0TywAAF" } == true
                    reloadTop(mStatus)
                } else {
                    mStatus = SessionStatus()
                    mStatus?.shortMessage = getString(R.string.status_not_available_short_message)
                    mStatus?.longMessage = getString(R.string.status_not_available_long_message)
                }
                // The request has finished, so the pager observer may start another one when this
                // page becomes active again.
                isLoadingStatusAsViewPagerPageChange = false
                setSessionStatus()
                // Runs again with the new status, because the join row's visibility and label
                // depend on virtualSessionStatus, which did not exist when setupSubDetails first
                // called it.
                setupVirtualSession(
                    mViewModel?.recordType,
                    mViewModel?.sessionFromDataBase?.type,
                    mViewModel?.sessionFromDataBase?.virtualSessionType,
                    mViewModel?.sessionHasEvent == true
                )

                // When the booking flag is set, mActions stays empty so that only the booking
                // layout appears. Otherwise only the eight names handled by
                // updateSessionStatusActionButtons are kept, and any other action string is left
                // for the invitation row that setSessionStatus builds.
                if (mStatus?.actions != null && mStatus?.bookASlot != true) {
                    mActions.clear()
                    mStatus?.let {
                        mStatus?.actions?.apply {
                            for (i in indices) {
                                val action = this[i]
                                when (action) {
                                    "add_to_agenda", "remove_from_agenda",
                                    "add_to_watchlist", "remove_from_watchlist", "signup", "unsignup", "register", "cancel"
                                    -> {
                                        mActions.add(action)
                                    }
                                }
                            }
                        }
                    }
                }
                updateSessionStatusActionButtons()
            }
            // Shows the participants row, which setupSubDetails added hidden, only when online and
            // when the profile allows attendees. If setupSubDetails has not yet added the row, the
            // lookup finds nothing and the result is dropped.
            ASYNC_GET_SESSION_PROFILE -> {
                if (payload.status == LoaderPayload.STATUS_OK) {
                    val sessionProfile = payload.data as Toplink.Session.Profile?
                    val containerPortrait: ViewGroup? = view?.findViewById(R.id.session_sub_details_container)
                    if (containerPortrait != null) {
                        val attendeesView: View? = containerPortrait.findViewById(R.id.participants)
                        if (attendeesView != null) {
                            if (Utils.isOnline() && sessionProfile != null && sessionProfile.showAttendees) {
                                containerPortrait.findViewById<View>(R.id.participants_separator)?.visibility =
                                    View.VISIBLE
                                attendeesView.visibility = View.VISIBLE
                                attendeesView.setOnClickListener {
                                    // Opens the attendees list with the loaded session object when
                                    // there is one, otherwise with just the id.
                                    val extraDetailsSession = sessionToNagigateToExtraDetailsScreen()
                                    val attendeesListFragment: Fragment?
                                    attendeesListFragment =
                                        if (extraDetailsSession == null)
                                            AttendeesListFragment.newInstance(detailId)
                                        else AttendeesListFragment.newInstance(extraDetailsSession)

                                    (activity as MainActivity?)?.showDetail(attendeesListFragment, false)
                                    Tracker.track(
                                        context,
                                        "Browse page",
                                        "page",
                                        "Session",
                                        "subpage",
                                        "Participants",
                                        "sessionType",
                                        sessionTypeToTrack,
                                        "eventId",
                                        eventIdToTrack,
                                        "eventName",
                                        eventNameToTrack,
                                        "entityId",
                                        detailId,
                                        "entityName",
                                        entityNameToTrack,
                                        "entityType",
                                        "Session"
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Handles the meeting link. On success it turns off push notifications for the
            // session's chat channel and opens the link. Every outcome then restores the join
            // label that setupVirtualSession hid behind the spinner.
            ASYNC_GET_ZOOM_LINK -> {
                val action_error = getString(R.string.action_error)
                if (payload.status == LoaderPayload.STATUS_OK) {
                    (payload.data as Toplink.ZoomSessionLink?)?.let {
                        if (it.success) {
                            val channelUrl = mViewModel?.session?.channel?.url

                            // The channel lookup and the push change run through callbacks.
                            // Navigation below does not wait for them, and a lookup error is only
                            // printed.
                            GroupChannel.getChannel(channelUrl) { groupChannel, e ->
                                e?.print() ?: run {
                                    groupChannel.setMyPushTriggerOption(GroupChannel.PushTriggerOption.OFF) { pushError ->
                                        pushError.print()
                                    }
                                }
                            }

                            navigateToZoomMeeting(it.data?.url)
                        } else {
                            displayAlertErrorWithMessage(action_error)
                        }
                    }
                } else {
                    displayAlertErrorWithMessage(action_error)
                }
                // addNewActionButton renames the text view in each action button, so the only view
                // left with this id is the join-meeting label. That label's background and white
                // text are restored here.
                val actionButtonTextView: TextView? = view?.findViewById(R.id.test_session_status_action_textview)
                actionButtonTextView?.setBackground(null)
                mLoadingCircularDrawable?.animate(false)
                actionButtonTextView?.setTextColor(resources.getColor(R.color.white, context?.theme))
            }

            // Shows the dial-in section only when the call succeeded and the result reports
            // success. The button's dialog gets the number together with the session and context
            // details for its own use.
            ASYNC_GET_DIAL_IN -> {
                val telephoneContainer: View? = view?.findViewById(R.id.dial_in_container)
                if (telephoneContainer != null) {
                    val telephoneNumber = if (payload.status == LoaderPayload.STATUS_OK) {
                        (payload.data as DialIn.Result?)
                            ?.takeIf { it.success }
                    } else {
                        null
                    }
                    telephoneContainer.visibility = if (telephoneNumber != null) {
                        val viewDialInAction: View? = view?.findViewById(R.id.view_dial_in)
                        viewDialInAction?.setOnClickListener {
                            (fragmentManager)?.let {
                                DialInDialogFragment.newInstance(
                                    telephoneNumber,
                                    detailId,
                                    mViewModel?.englishName,
                                    mViewModel?.recordType,
                                    mViewModel?.sessionFromDataBase?.virtualSessionType,
                                    contextId,
                                    contextTypeAndName?.first,
                                    contextTypeAndName?.second
                                )
                                    .show(it, null)
                            }
                        }
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }
        }
    }

    /**
     * Handles loader failures. A failed status request only clears the pager guard. A failed
     * meeting link shows "Error: " plus the server error when that error is a string, and the
     * generic text otherwise, and then restores the join label. A failed dial-in hides its
     * section.
     */
    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
        when (loaderId) {
            ASYNC_GET_SESSION_STATUS -> {
                isLoadingStatusAsViewPagerPageChange = false
            }
            ASYNC_GET_ZOOM_LINK -> {
                var errorMessage: String? = null
                val action_error = getString(R.string.action_error)

                if (errorPayload.data is ConnectionException) {
                    val error = (errorPayload.data as ConnectionException?)?.error
                    errorMessage = if (error is String) {
                        "Error: " + error
                    } else {
                        action_error
                    }
                } else {
                    errorMessage = action_error
                }

                displayAlertErrorWithMessage(errorMessage)
                val actionButtonTextView: TextView? = view?.findViewById(R.id.test_session_status_action_textview)
                actionButtonTextView?.setBackground(null)
                mLoadingCircularDrawable?.animate(false)
                actionButtonTextView?.setTextColor(resources.getColor(R.color.white, context?.theme))
            }

            ASYNC_GET_DIAL_IN -> {
                val telephoneContainer: View? = view?.findViewById(R.id.dial_in_container)
                telephoneContainer?.visibility = View.GONE
            }
        }
    }

    /**
     * Fetches the full session through the view model. On success it renders it, refreshes the
     * header, requests the profile for the participants row, and loads the status from the
     * session's own status URL. On failure it still loads the status, using whatever URL the
     * cursor cached. Nothing happens when detailId is null.
     */
    private fun loadSessioDetails() {
        detailId?.let {
            mViewModel?.loadSessionDetails(it, {
                setDetails(mViewModel?.session)
                reloadTop(mStatus)
                loadAsyncData(mLoaderViewModel, null, ASYNC_GET_SESSION_PROFILE)
                refreshStatus(mViewModel?.session?.statusUrl)
            },
                {
                    refreshStatus(mStatusUrl)
                })
        }
    }

    /**
     * Records the meeting-call event and opens the URL with ACTION_VIEW. A null URL shows an error
     * alert instead.
     */
    private fun navigateToZoomMeeting(zoomUrl: String?) {
        zoomUrl?.let {
            trackEnterZoomCall()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(zoomUrl)))
        } ?: kotlin.run {
            val errorMessage: String = "Error: Meeting URL is null"
            displayAlertErrorWithMessage(errorMessage)
        }
    }

    /**
     * The message is set as the dialog title, with a single Ok button that dismisses it. Nothing
     * is shown when the fragment has no context.
     */
    fun displayAlertErrorWithMessage(message: String) {
        context?.let {
            val alertDialog: AlertDialog = AlertDialog.Builder(it).create()
            alertDialog.setTitle(message)
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok") { dialog, which ->
                dialog.dismiss()
            }
            alertDialog.show()
        }
    }

    /**
     * Renders the network session. It updates mStatusUrl only when the session has one, so a URL
     * cached from the database is not cleared. The contributor and topic counts come from the list
     * sizes, while the organiser and platform counts come from the fields the cursor set.
     */
    private fun setDetails(session: Toplink.Session?) {
        session?.let {
            if (it.statusUrl != null) {
                mStatusUrl = it.statusUrl
            }
            reloadTop(mStatus)

            val description = it.description
            val contributorsCount = it.contributors?.size ?: 0
            val structureContext = it.sessionStructureDetails?.context
            val structureObjective = it.sessionStructureDetails?.objective
            val structureDetails = it.sessionStructureDetails?.structureDetails
            val topicsCount = it.topics?.size ?: 0
            val venueId = it.venueId
            val library = it.toplinkLibrary
            val sdf = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
            CurrentEvent.load()?.timezone?.let {
                sdf.setTimeZone(TimeZone.getTimeZone(it))

            }
            // Feedback is allowed here once the session's end time is before now. That is a finer
            // test than the date comparison the cursor path uses.
            val showFeedback = it.endDate()?.before(Date()) ?: false
            val preparatoryDiscussionDuration = it.preparatoryDiscussionDurationInMinutes?.toIntOrNull() ?: 0
            val preparatoryDiscussionStartTime = it.startTime

            val sessionType = it.type
            val recordType = it.recordType
            val eventId = it.eventId
            val eventName = it.eventName
            runIfStarted {
                try {
                    setupSubDetails(
                        it, description, contributorsCount, structureContext, structureObjective,
                        structureDetails, mOrganisersCount, mPlatformsCount, topicsCount, null,
                        null, venueId, preparatoryDiscussionDuration,
                        preparatoryDiscussionStartTime, library, showFeedback, it.type,
                        it.virtualSessionType, recordType, eventId, eventName
                    )
                } catch (exception: Exception) {
                    Utils.printStackTrace(exception)
                }
            }
        }
    }

    /**
     * Prefers the network session over the database copy and returns null when neither is loaded.
     * Callers then open the next screen by detailId alone.
     */
    fun sessionToNagigateToExtraDetailsScreen(): Toplink.Session? {
        return if (mViewModel?.session != null) mViewModel?.session else mViewModel?.sessionFromDataBase
    }

    /**
     * Decides whether the join-meeting row is visible and wires it. Community sessions show it
     * only when the status carries an enabled virtualSessionStatus. Other sessions hide it only
     * when the status is not enabled and the session either has an event or is not of type
     * Virtual. Every visible case also requests the dial-in details.
     */
    private fun setupVirtualSession(
        recordType: String?,
        sessionType: String?,
        virtualSessionType: String?,
        hasEvent: Boolean
    ) {
        val origin = arguments?.getString("origin")
        val joinMeeting: View? = view?.findViewById(R.id.join_virtual_meeting_container)
        val actionButtonTextView: TextView? = view?.findViewById(R.id.test_session_status_action_textview)
        val joinSessionButton: View? = view?.findViewById(R.id.join_virtual_meeting_button)
        if (recordType == "Community_Session") {
            if (mStatus != null) {
                if (mStatus?.virtualSessionStatus != null) {
                    if (mStatus?.virtualSessionStatus!!.enabled) {
                        joinMeeting?.visibility = View.VISIBLE
                        mStatus?.virtualSessionStatus?.let {
                            it.text?.let {
                                actionButtonTextView?.setText(it)
                            }
                        }
                        joinSessionButton?.setOnClickListener {
                            // While the meeting link loads, the label's text turns transparent and
                            // the shared spinner becomes its background. The meeting-link result
                            // and error handlers undo both.
                            actionButtonTextView?.setBackground(mLoadingCircularDrawable)
                            mLoadingCircularDrawable?.animate(true)
                            actionButtonTextView?.setTextColor(
                                resources.getColor(
                                    R.color.transparent,
                                    context?.theme
                                )
                            )
                            val event = CurrentEvent.load()
                            Tracker.track(
                                context,
                                "Join online meeting",
                                "sessionType",
                                sessionTypeToTrack,
                                "entityId",
                                detailId,
                                "entityName",
                                entityNameToTrack,
                                "entityType",
                                "Session",
                                "eventId",
                                event?.id,
                                "eventName",
                                event?.englishName,
                                "virtualSessionType",
                                virtualSessionType,
                                "origin",
                                origin,
                                "contextId",
                                contextId,
                                "contextType",
                                contextTypeAndName?.first,
                                "contextName",
                                contextTypeAndName?.second,
                                "isLive",
                                mViewModel?.session?.isLive
                            )
                            loadAsyncData(mLoaderViewModel, null, ASYNC_GET_ZOOM_LINK)
                        }
                        loadAsyncData(mLoaderViewModel, null, ASYNC_GET_DIAL_IN)
                    } else
                        joinMeeting?.visibility = View.GONE
                } else
                    joinMeeting?.visibility = View.GONE
            } else
                joinMeeting?.visibility = View.GONE
        } else {
            // Example: a Virtual session with no event and no status yet gives a first term of
            // true and a second term of false, so the row is visible before any status exists. The
            // same session with an event stays hidden until the status enables it.
            if (mStatus?.virtualSessionStatus?.enabled != true
                && (hasEvent || sessionType != "Virtual")) {
                joinMeeting?.visibility = View.GONE
            } else {
                joinMeeting?.visibility = View.VISIBLE
                mStatus?.virtualSessionStatus?.let {
                    it.text?.let {
                        actionButtonTextView?.setText(it)
                    }
                }
                joinSessionButton?.setOnClickListener {
                    actionButtonTextView?.setBackground(mLoadingCircularDrawable)
                    mLoadingCircularDrawable?.animate(true)
                    actionButtonTextView?.setTextColor(resources.getColor(R.color.transparent, context?.theme))
                    val event = CurrentEvent.load()
                    Tracker.track(
                        context,
                        "Join online meeting",
                        "sessionType",
                        sessionTypeToTrack,
                        "entityId",
                        detailId,
                        "entityName",
                        entityNameToTrack,
                        "entityType",
                        "Session",
                        "eventId",
                        event?.id,
                        "eventName",
                        event?.englishName,
                        "virtualSessionType",
                        virtualSessionType,
                        "origin",
                        origin,
                        "contextId",
                        contextId,
                        "contextType",
                        contextTypeAndName?.first,
                        "contextName",
                        contextTypeAndName?.second,
                        "isLive",
                        mViewModel?.session?.isLive
                    )
                    loadAsyncData(mLoaderViewModel, null, ASYNC_GET_ZOOM_LINK)
                }
                loadAsyncData(mLoaderViewModel, null, ASYNC_GET_DIAL_IN)
            }
        }
    }

    /**
     * Shows the description collapsed to five lines with more and less toggles. The non-greedy
     * regex removes each tag separately, so "<b>Hi</b> all" becomes "Hi all". SaveState.isCollapse
     * is set every time so that the view starts collapsed again.
     */
    private fun updateSessionDescription(description: String?) {
        val descriptionContainer: View? = view?.findViewById(R.id.session_description_container)
        if (!TextUtils.isEmpty(description)) {
            descriptionContainer?.visibility = View.VISIBLE
            val descriptionFormatted = description?.takeUnless { it.isBlank() }?.replace(Regex("<.*?>"), "")
            val descriptionTextView: ShowMoreTextView? = view?.findViewById(R.id.test_session_description)
            SaveState.isCollapse = true
            descriptionTextView?.setShowingLine(5)
            descriptionTextView?.addShowMoreText("more")
            descriptionTextView?.addShowLessText("less")
            descriptionTextView?.setShowMoreColor(resources.getColor(R.color.main_blue, context?.theme))
            descriptionTextView?.setShowLessTextColor(resources.getColor(R.color.main_blue, context?.theme))
            descriptionTextView?.text = descriptionFormatted
        } else
            descriptionContainer?.visibility = View.GONE
    }

    /**
     * Shows when the preparatory discussion starts by subtracting its duration from the session
     * start. For example, a start of 14:30 with 45 minutes gives 13:45, which replaces %s in the
     * text. It does nothing when the duration is 0 or the start time is null, and a parse failure
     * is only logged.
     */
    private fun updateSessionPreparatoryDiscussion(duration: Int, startTime: String?) {
        if (duration > 0 && startTime != null) {
            val durationTextView: View? = view?.findViewById(R.id.preparatory_discussion_duration)

            val sdf = SimpleDateFormat("HH:mm", LocaleUtils.locale)
            try {
                val calendar = Calendar.getInstance()
                sdf.parse(startTime)?.let {
                    calendar.time = it
                    calendar.add(Calendar.MINUTE, -duration)
                    val preparatoryDiscussionStartTime = sdf.format(calendar.time)
                    durationTextView?.visibility = View.VISIBLE
                    Utils.setText(
                        view,
                        R.id.preparatory_discussion_duration,
                        getString(R.string.preparatory_discussion_duration).replace("%s", preparatoryDiscussionStartTime)
                    )
                }
            } catch (pe: ParseException) {
                Utils.printStackTrace(pe)
            }
        }
    }

    /**
     * Renders every section below the header. It runs from both the cursor and network paths, so
     * each navigation row is added only when its view id is not already in the container. Child
     * list fragments are likewise created once, keyed by their tags.
     */
    @Throws(Exception::class)
    private fun setupSubDetails(
        session: Toplink.Session?,
        description: String?,
        contributorsCount: Int,
        structureContext: String?,
        structureObjective: String?,
        structureDetails: String?,
        organisersCount: Int,
        platformsCount: Int,
        topicsCount: Int,
        longitude: String?,
        latitude: String?,
        venueId: String?,
        duration: Int,
        startTime: String?,
        library: String?,
        showFeedback: Boolean,
        sessionType: String?,
        virtualSessionType: String?,
        recordType: String?,
        eventId: String?,
        eventName: String?
    ) {
        Utils.logInfo("Session id is " + detailId)
        updateSessionPreparatoryDiscussion(duration, startTime)
        updateSessionDescription(description)

        // Called here with the status as it stands. The status result calls it again once
        // virtualSessionStatus is known.
        setupVirtualSession(recordType, sessionType, virtualSessionType, mViewModel?.sessionHasEvent == true)

        val feedbackButtonContainer: View? = view?.findViewById(R.id.feedback_container_button)

        // The feedback button needs three things: a non-empty feedback URL on the view model, a
        // connection, and a session judged past by the caller.
        if (!TextUtils.isEmpty(mViewModel?.feedbackUrl) && Utils.isOnline() && showFeedback) {
            feedbackButtonContainer?.visibility = View.VISIBLE
            feedbackButtonContainer?.setOnClickListener {
                (activity as MainActivity?)?.let {
                    it.showDetail(
                        WebViewFragment.newInstance(mViewModel?.feedbackUrl),
                        false
                    )
                }
                Tracker.track(
                    context, "Browse page",
                    "page", "Session", "subpage", "Feedback",
                    "entityId", detailId,
                    "entityName", entityNameToTrack,
                    "sessionType", sessionTypeToTrack,
                    "eventId", eventIdToTrack,
                    "eventName", eventNameToTrack,
                    "entityType", "Session"
                )
            }
        } else
            feedbackButtonContainer?.visibility = View.GONE
        val contributorsContainer: View? = view?.findViewById(R.id.contributors_container)
        // The contributor list appears when the database count is positive or when the session
        // itself carries contributors. An existing list fragment is refreshed with the current
        // contributors instead of being added a second time.
        if (contributorsCount > 0) {
            contributorsContainer?.visibility = View.VISIBLE
            val contributorsArrayListFragment =
                childFragmentManager.findFragmentByTag(ContributorsArrayListFragment.TAG)
            if (contributorsArrayListFragment == null) {

                val contributorsFragment =
                    ContributorsArrayListFragment.newInstance(session?.contributors, eventId, eventName)

                // commitAllowingStateLoss lets the add go through even after the activity has
                // saved its state, at the cost of the change not being restored.
                childFragmentManager.beginTransaction().add(
                    R.id.contributors,
                    contributorsFragment, ContributorsArrayListFragment.TAG
                ).commitAllowingStateLoss()
            } else if (contributorsArrayListFragment is ContributorsArrayListFragment) {
                contributorsArrayListFragment.refreshContent(session?.contributors)
            }
        } else {
            session?.let {
                if (!it.contributors.isNullOrEmpty()) {
                    contributorsContainer?.visibility = View.VISIBLE
                    val contributorsArrayListFragment =
                        childFragmentManager.findFragmentByTag(ContributorsArrayListFragment.TAG)
                    if (contributorsArrayListFragment == null) {

                        val contributorsFragment = ContributorsArrayListFragment.newInstance(session.contributors, eventId, eventName)
                        childFragmentManager.beginTransaction().add(R.id.contributors, contributorsFragment, ContributorsArrayListFragment.TAG).commitAllowingStateLoss()
                    } else if (contributorsArrayListFragment is ContributorsArrayListFragment) {
                        contributorsArrayListFragment.refreshContent(session.contributors)
                    }
                }
            }
        }

        val organisersContainer: View? = view?.findViewById(R.id.organizers_container)
        // The organiser list is built from detailId alone and, once added, is not rebuilt on later
        // calls.
        if (organisersCount > 0) {
            organisersContainer?.visibility = View.VISIBLE
            val organisersListFragment = childFragmentManager.findFragmentByTag(SessionOrganisersListFragment.TAG)
            if (organisersListFragment == null) {
                val organisersList = SessionOrganisersListFragment.newInstance(this.detailId)
                childFragmentManager.beginTransaction()
                    .add(R.id.session_organisers, organisersList, SessionOrganisersListFragment.TAG)
                    .commitAllowingStateLoss()
            }
        } else
            organisersContainer?.visibility = View.GONE
        val relatedContainer: View? = view?.findViewById(R.id.related_container)
        // The related section shows if either topics or platforms exist. Each of the two sub-rows
        // is then shown or hidden by its own count.
        if (topicsCount > 0 || platformsCount > 0) {
            relatedContainer?.visibility = View.VISIBLE
            if (topicsCount > 0) {
                val topicsContainer: View? = view?.findViewById(R.id.topics_container)
                topicsContainer?.visibility = View.VISIBLE
                if (childFragmentManager.findFragmentByTag(SessionTopicsListFragment.TAG) == null) {
                    val topicsList = SessionTopicsListFragment.newInstance(this.detailId)
                    childFragmentManager.beginTransaction()
                        .add(R.id.session_topics, topicsList, SessionTopicsListFragment.TAG)
                        .commitAllowingStateLoss()
                }
            } else {
                val topicsContainer: View? = view?.findViewById(R.id.topics_container)
                topicsContainer?.visibility = View.GONE
            }
            if (platformsCount > 0) {
                val clusterContainer: View? = view?.findViewById(R.id.platforms_container)
                clusterContainer?.visibility = View.VISIBLE

                if (childFragmentManager.findFragmentByTag(SessionPlatformsListFragment.TAG) == null) {
                    val platformsList = SessionPlatformsListFragment.newInstance(this.detailId)

                    childFragmentManager.beginTransaction()
                        .add(R.id.session_platforms, platformsList, SessionPlatformsListFragment.TAG)
                        .commitAllowingStateLoss()
                }
            } else {
                val clusterContainer: View? = view?.findViewById(R.id.platforms_container)
                clusterContainer?.visibility = View.GONE
            }
        } else
            relatedContainer?.visibility = View.GONE

        val contactOrganiserButton: View? = view?.findViewById(R.id.contact_the_organiser)

        // The network session's contact wins over the one passed in. The button shows when either
        // the contact id or the email is non-empty.
        val contact: Toplink.Session.Contact? = mViewModel?.session?.contact ?: session?.contact
        val contactId = contact?.id
        val contactEmail = contact?.email
        if ((contactId != null && !contactId.isEmpty()) || (contactEmail != null && !contactEmail.isEmpty())) {
            contactOrganiserButton?.visibility = View.VISIBLE
            contactOrganiserButton?.setOnClickListener {
                fragmentManager?.let {
                    ContactOrganizerDialogFragment.newInstance(
                        contact?.id,
                        contact?.email,
                        contact?.thumbnailUrl,
                        contact?.name
                    ).show(it, null)
                }
            }
        } else
            contactOrganiserButton?.visibility = View.GONE

        // The first call appends the navigation rows to this container in a fixed order: feed,
        // more information, contacts, structure, video, participants, projects, recommendations,
        // library. The id checks keep later calls from adding them again.
        val containerPortrait: ViewGroup? = view?.findViewById(R.id.session_sub_details_container)

        if (containerPortrait?.findViewById<View>(R.id.session_feed) == null) {
            val feedLabel = resources.getText(R.string.latest_updates)
            val latestNewsView =
                getNavigationTextView(feedLabel, getDrawable(R.drawable.icon_newsfeed_read_news))
            latestNewsView.id = R.id.session_feed
            // Enabled only if the device was online when the row was first created. Later calls do
            // not update it.
            latestNewsView.isEnabled = Utils.isOnline()
            latestNewsView.setOnClickListener {
                // The progress dialog cannot be cancelled. It is dismissed in the finally block
                // once the feed screen has been requested, whether or not that threw.
                val pd = ProgressDialog(context)
                pd.setMessage("Loading")
                pd.show()
                pd.setCancelable(false)
                mLoaderViewModel?.executeAsync {
                    val updatesUrl = mViewModel?.feedUrl
                    try {
                        val geofeedWebViewFragment = GeofeedWebViewFragment.newInstance(updatesUrl)
                        (activity as MainActivity?)?.showDetail(geofeedWebViewFragment, false)
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    } finally {
                        pd.dismiss()
                    }
                }
            }
            containerPortrait?.addView(latestNewsView)
        }

        if (containerPortrait?.findViewById<View>(R.id.more_information) == null) {
            containerPortrait?.addView(separatorView)
            val moreInformationView =
                getNavigationTextView("More information", getDrawable(R.drawable.icon_additional_details))
            moreInformationView.id = R.id.more_information
            moreInformationView.setOnClickListener {
                val extraDetailsSession = sessionToNagigateToExtraDetailsScreen()
                val moreInfoFragment: Fragment?
                moreInfoFragment =
                    if (extraDetailsSession == null)
                        SessionMoreInformationDetailFragment.newInstance(detailId)
                    else SessionMoreInformationDetailFragment.newInstance(extraDetailsSession)

                (activity as MainActivity?)?.showDetail(moreInfoFragment, false)

                Tracker.track(
                    context,
                    "Browse page",
                    "page",
                    "Session",
                    "subpage",
                    "Information",
                    "sessionType",
                    sessionTypeToTrack,
                    "eventId",
                    eventIdToTrack,
                    "eventName",
                    eventNameToTrack,
                    "entityId",
                    detailId,
                    "entityName",
                    entityNameToTrack,
                    "entityType",
                    "Session"
                )
            }
            containerPortrait?.addView(moreInformationView)
        }

        if (containerPortrait?.findViewById<View>(R.id.forum_contacts) == null) {
            containerPortrait?.addView(separatorView)
            val forumContactView = getNavigationTextView(
                "Forum Session Contacts",
                getDrawable(R.drawable.icon_forum_contacts)
            )
            forumContactView.id = R.id.forum_contacts
            forumContactView.setOnClickListener {
                (activity as MainActivity?)?.showDetail(
                    SessionTeamMembersListFragment.newInstance(detailId, mViewModel?.englishName,eventId,eventName), false
                )
            }
            containerPortrait?.addView(forumContactView)
        }

        // The structure row is added only the first time any of the three structure texts is
        // non-null. A call with all three null neither adds nor removes it.
        if (containerPortrait?.findViewById<View>(R.id.structure) == null
            &&
            (structureContext != null || structureObjective != null || structureDetails != null)
        ) {
            containerPortrait?.addView(separatorView)
            val structureLabel = resources.getText(R.string.structure)
            val structureView = getNavigationTextView(structureLabel, getDrawable(R.drawable.icon_structure))
            structureView.id = R.id.structure
            structureView.setOnClickListener {
                val extraDetailsSession = sessionToNagigateToExtraDetailsScreen()
                val structureFragment: Fragment?
                if (extraDetailsSession == null)
                    structureFragment = SessionDetailStructureFragment.newInstance(detailId)
                else structureFragment =
                    SessionDetailStructureFragment.newInstance(extraDetailsSession)

                (activity as MainActivity?)?.showDetail(structureFragment, false)
                Tracker.track(
                    context,
                    "Browse page",
                    "page",
                    "Session",
                    "subpage",
                    "Structure",
                    "sessionType",
                    sessionTypeToTrack,
                    "eventId",
                    eventIdToTrack,
                    "eventName",
                    eventNameToTrack,
                    "entityId",
                    detailId,
                    "entityName",
                    entityNameToTrack,
                    "entityType",
                    "Session"
                )
            }
            containerPortrait?.addView(structureView)
        }

        // The video row needs a webcast URL. On tap it records the media start as live or on
        // demand, based on the session's isLive, and records the page view.
        if (containerPortrait?.findViewById<View>(R.id.session_detail_video) == null && !TextUtils.isEmpty(mViewModel?.webcastUrl)) {
            containerPortrait?.addView(separatorView)
            val videoLabel = resources.getText(R.string.live_video)
            val videoView =
                getNavigationTextView(videoLabel, getDrawable(R.drawable.icon_live_video))
            videoView.id = R.id.session_detail_video
            videoView.setOnClickListener {
                val webviewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mViewModel?.webcastUrl))
                startActivity(webviewIntent)
                val isLive = if (mViewModel?.session?.isLive == true) "webcast/live" else "webcast/ondemand"
                Tracker.track(
                    context,
                    "Start media",
                    "type",
                    isLive,
                    "entityId",
                    detailId,
                    "entityName",
                    entityNameToTrack,
                    "entityType",
                    "Session",
                    "sessionType",
                    sessionTypeToTrack,
                    "eventId",
                    eventIdToTrack,
                    "eventName",
                    eventNameToTrack
                )
                Tracker.track(
                    context,
                    "Browse page",
                    "page",
                    "Session",
                    "subpage",
                    "Webcast",
                    "sessionType",
                    sessionTypeToTrack,
                    "eventId",
                    eventIdToTrack,
                    "eventName",
                    eventNameToTrack,
                    "entityId",
                    detailId,
                    "entityName",
                    entityNameToTrack,
                    "entityType",
                    "Session"
                )
            }
            containerPortrait?.addView(videoView)
        }
        // The participants row and its separator start hidden with fixed ids. The session profile
        // result later makes both visible by those ids.
        if (containerPortrait?.findViewById<View>(R.id.participants) == null) {
            val attendeesSeparator = separatorView
            attendeesSeparator?.id = R.id.participants_separator
            attendeesSeparator?.visibility = View.GONE
            containerPortrait?.addView(attendeesSeparator)
            val attendeesLabel = resources.getText(R.string.participants)
            val attendeesView =
                getNavigationTextView(attendeesLabel, getDrawable(R.drawable.icon_session_attendees))
            attendeesView.visibility = View.GONE
            attendeesView.id = R.id.participants
            containerPortrait?.addView(attendeesView)
        }
        // Shown only to users for whom canSwitchToToplinkMode returns true, and enabled only if
        // the device was online when the row was created.
        if (containerPortrait?.findViewById<View>(R.id.related_projects) == null) {
            if (User.getCurrent()?.canSwitchToToplinkMode() == true) {
                containerPortrait?.addView(separatorView)
                val projectsLabel = resources.getText(R.string.related_initiatives)
                val projectsListView =
                    getNavigationTextView(projectsLabel, getDrawable(R.drawable.icon_related_projects))
                projectsListView.id = R.id.related_projects
                projectsListView.isEnabled = Utils.isOnline()
                projectsListView.setOnClickListener {
                    val extraDetailsSession = sessionToNagigateToExtraDetailsScreen()
                    (activity
                            as MainActivity?)?.showDetail(
                        if (extraDetailsSession == null)
                            SessionRelatedProjectsFragment.newInstance(detailId)
                        else SessionRelatedProjectsFragment.newInstance(extraDetailsSession), false
                    )
                }
                containerPortrait?.addView(projectsListView)
            }
        }
        if (containerPortrait?.findViewById<View>(R.id.recommendations) == null) {
            if (session == null && Utils.isOnline()) {
                containerPortrait?.addView(separatorView)
                val label = resources.getText(R.string.also_recommended)
                val recommendedSessionsView =
                    getNavigationTextView(label, getDrawable(R.drawable.icon_also_recommended))
                recommendedSessionsView.id = R.id.recommendations
                recommendedSessionsView.setOnClickListener {
                    (activity as MainActivity?)?.showDetail(
                        RecommendedSessionListFragment.newInstance(detailId),
                        false
                    )
                    Tracker.track(context, "Browse page",
                        "page",
                        "Session",
                        "subpage",
                        "Related",
                        "sessionType",
                        sessionTypeToTrack,
                        "eventId",
                        eventIdToTrack,
                        "eventName",
                        eventNameToTrack,
                        "entityId",
                        detailId,
                        "entityName",
                        entityNameToTrack,
                        "entityType",
                        "Session")
                }
                containerPortrait?.addView(recommendedSessionsView)
            }
        }

        // The library row is created once. Its enabled state is worked out again on every call:
        // disabled when the library value is null or equals "Disabled".
        var toplinkLibraryView: View? = containerPortrait?.findViewById(R.id.session_toplink_library)
        if (containerPortrait == null || toplinkLibraryView == null) {
            val discussionTitle = resources.getText(R.string.session_documents)
            val discussionView =
                getNavigationTextView(discussionTitle, getDrawable(R.drawable.icon_briefing))
            containerPortrait?.addView(separatorView)
            discussionView.id = R.id.session_toplink_library
            discussionView.setOnClickListener {
                val extraDetailsSession = sessionToNagigateToExtraDetailsScreen()
                val discussionFragment: Fragment?
                if (extraDetailsSession == null)
                    discussionFragment = SessionDetailLibraryFragment.newInstance(detailId)
                else discussionFragment =
                    SessionDetailLibraryFragment.newInstance(extraDetailsSession)

                (activity as MainActivity?)?.showDetail(discussionFragment, false)
            }
            containerPortrait?.addView(discussionView)
            toplinkLibraryView = discussionView
        }
        toplinkLibraryView.isEnabled =
            library != null && library != "Disabled"

        containerPortrait?.addView(separatorView)
        val mapContainer = view?.findViewById<View>(R.id.location_container)
        // The map shows only for non-virtual sessions that have a venue id and both coordinates.
        // It is static, with gestures off, a single marker and the camera at zoom 16. Tapping the
        // marker or the map opens the navigation choice.
        if (sessionType != "Virtual" && venueId != null && latitude != null && longitude != null) {
            mapContainer?.visibility = View.VISIBLE
            view?.let {
                val mapView = it.findViewById<MapView>(R.id.session_venue_map)
                mapView?.getMapAsync { googleMap ->
                    val uiSettings = googleMap.uiSettings
                    uiSettings.setAllGesturesEnabled(false)
                    val latLng = LatLng(latitude.toDouble(), longitude.toDouble())
                    val markerOptions = MarkerOptions()
                    markerOptions.position(latLng)
                    googleMap.addMarker(markerOptions)
                    val position = CameraPosition(latLng, 16f, 0f, 0f)

                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position))
                    // Returning true consumes the marker tap, so the map's default marker handling
                    // does not run as well as the dialog.
                    googleMap.setOnMarkerClickListener {
                        showDialogToOpenMapNavigationDirections(latitude, longitude)
                        true
                    }
                    googleMap.setOnMapClickListener {
                        showDialogToOpenMapNavigationDirections(latitude, longitude)
                    }
                }
            }
        } else
            mapContainer?.visibility = View.GONE
    }


    /**
     * The base class supplies the outer layout. The session layout is inflated into its
     * content_container, and attachToRoot is true, so nothing is returned from this inflate.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val contentContainer: ViewGroup? = view?.findViewById(R.id.content_container)
        inflater.inflate(R.layout.session_detail, contentContainer, true)
        return view
    }

    /**
     * The order here matters. Both view models are set up before the cursor load, the map view
     * gets its onCreate before any other lifecycle call, and the shared spinner exists before any
     * button can use it. The cursor load at the end starts the whole render chain.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity?)?.hideNotificationMenuItem()
        initLoaderViewModel()
        initCursorViewModel()
        val mapView: MapView? = view.findViewById(R.id.session_venue_map)
        mapView?.onCreate(savedInstanceState)
        mLoadingCircularDrawable =
            LoadingCircularDrawable(resources.getColor(R.color.button_blue, context?.theme), 0)
        mActions.clear()

        val sessionActionButtonsContainer: ViewGroup? = view.findViewById(R.id.session_action_buttons_container)
        sessionActionButtonsContainer?.removeAllViews()

        loadCursorData(mCursorViewModel, null, CURSOR_GET_SESSION)
    }

    /**
     * Each lifecycle method forwards the matching call to the MapView, as MapView requires of its
     * host. onStart also registers the timezone receiver.
     */
    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(TimezoneReceiver.TIMEZONE_CHANGED)
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(receiver, filter)

        view?.let {
            val mapView = it.findViewById<MapView>(R.id.session_venue_map)
            mapView?.onStart()
        }
    }

    override fun onResume() {
        super.onResume()
        view?.let {
            val mapView = it.findViewById<MapView>(R.id.session_venue_map)
            mapView?.onResume()
        }
    }

    /**
     * The map is paused before the fragment's own onPause.
     */
    override fun onPause() {
        view?.let {
            val mapView = it.findViewById<MapView>(R.id.session_venue_map)
            mapView?.onPause()
        }
        super.onPause()
    }

    /**
     * Unregisters the receiver registered in onStart, so timezone reloads stop while the fragment
     * is stopped.
     */
    override fun onStop() {
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(receiver)
        view?.let {
            val mapView = it.findViewById<MapView>(R.id.session_venue_map)
            mapView?.onStop()
        }
        super.onStop()

    }

    /**
     * The map is destroyed while view is still non-null, before super clears it.
     */
    override fun onDestroyView() {
        view?.let {
            val mapView = it.findViewById<MapView>(R.id.session_venue_map)
            mapView?.onDestroy()
        }
        super.onDestroyView()
    }

    override fun onLowMemory() {
        view?.let {
            val mapView = it.findViewById<MapView>(R.id.session_venue_map)
            mapView?.onLowMemory()
        }
        super.onLowMemory()
    }

    /**
     * Rebuilds the session action row from mStatus and mActions. The booking flag replaces every
     * other button with the booking layout. A pending "register" action shows only the register
     * button and hides the rest. Otherwise there is one button per action, in status order, and
     * "cancel" becomes the decline button.
     */
    private fun updateSessionStatusActionButtons() {

        val actionsContainer: ViewGroup? = view?.findViewById(R.id.session_action_buttons_container)
        actionsContainer?.removeAllViews()

        if (mStatus?.bookASlot == true) {
            val bookASlotContainer: ViewGroup? = view?.findViewById(R.id.session_action_buttons_container)
            layoutInflater.inflate(R.layout.book_a_slot, bookASlotContainer, true)?.let {
                it.findViewById<View>(R.id.book_a_slot)?.let {
                    it.setOnClickListener {
                        User.getCurrent()?.let {
                            // Builds the booking page address by adding the current user's name,
                            // email and uuid, plus the session id, as query parameters. It then
                            // opens that page in the in-app web view.
                            val url = BaseConnectionManager.Url.from("https://calendly.com/example-team/example-meeting")
                                .addEncodedQueryParameter("name", it.full_name)
                                .addQueryParameter("email", it.email)
                                .addQueryParameter("salesforce_uuid", User.me?.uuid)
                                .addQueryParameter("utm_term", detailId).toString()

                            (activity
                                    as MainActivity?)?.showDetail(
                                (
                                        WebViewFragment.newInstance(url)
                                        ), false)
                        }
                    }
                }
            }
        } else
            if (mActions.contains("register")) {
                addSessionStatusActionButton(
                    R.id.test_register,
                    R.drawable.rounded_button_background_blue_gray_selector,
                    R.string.session_action_register,
                    R.color.blue_classic
                )
            } else
                for (action in mActions) {
                    when (action) {
                        "add_to_agenda" -> {
                            addSessionStatusActionButton(
                                R.id.test_add_to_agenda,
                                R.drawable.rounded_button_background_blue_gray_selector,
                                R.string.session_action_add_to_agenda,
                                R.color.blue_classic
                            )
                        }
                        "remove_from_agenda" -> {
                            addSessionStatusActionButton(
                                R.id.test_remove_from_agenda,
                                R.drawable.rounded_button_background_blue_gray_selector,
                                R.string.session_action_remove_from_agenda,
                                R.color.blue_classic
                            )
                        }
                        "add_to_watchlist" -> {
                            addSessionStatusActionButton(
                                R.id.test_add_to_watchlist,
                                R.drawable.rounded_button_background_blue_gray_selector,
                                R.string.session_action_add_to_watchlist,
                                R.color.blue_classic
                            )
                        }
                        "remove_from_watchlist" -> {
                            addSessionStatusActionButton(
                                R.id.test_remove_from_watchlist,
                                R.drawable.rounded_button_background_blue_gray_selector,
                                R.string.session_action_remove_from_watchlist,
                                R.color.blue_classic
                            )
                        }
                        "signup" -> {
                            addSessionStatusActionButton(
                                R.id.test_signup,
                                R.drawable.rounded_button_background_blue_gray_selector,
                                R.string.session_action_signup,
                                R.color.blue_classic
                            )
                        }
                        "unsignup" -> {
                            addSessionStatusActionButton(
                                R.id.test_unsignup,
                                R.drawable.rounded_button_background_blue_gray_selector,
                                R.string.session_action_unsignup,
                                R.color.blue_classic
                            )
                        }
                        "cancel" -> {
                            addSessionStatusActionButton(
                                R.id.test_decline,
                                R.drawable.rounded_button_background_blue_gray_selector,
                                R.string.session_action_decline,
                                R.color.blue_classic
                            )
                        }
                    }
                }
    }

    /**
     * Inflates one action button, sets its background, title and colour, and adds it with vertical
     * margins. The inner text view takes idForAction as its new id, so callers can find it and
     * buttons in the same container do not share an id. It returns the inflated root.
     */
    private fun addNewActionButton(
        idForAction: Int, @DrawableRes backgroundDrawable: Int,
        @StringRes title: Int, @ColorRes titleColor: Int, toViewContainer: ViewGroup
    ): View {
        val actionButton = LayoutInflater.from(activity).inflate(R.layout.session_status_action_button, null)
        val marginsInPixels = resources.getDimensionPixelSize(R.dimen.margin_session_details_action_buttons)
        val buttonParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buttonParams.bottomMargin = marginsInPixels
        buttonParams.topMargin = marginsInPixels

        val containerForClick = actionButton.findViewById<View>(R.id.session_status_button_container)
        containerForClick.setBackgroundResource(backgroundDrawable)
        val actionTextView = containerForClick.findViewById<TextView>(R.id.test_session_status_action_textview)
        actionTextView.setText(getString(title))
        actionTextView.setId(idForAction)
        actionTextView.setTextColor(resources.getColor(titleColor, context?.theme))
        toViewContainer.addView(actionButton, buttonParams)
        return actionButton
    }

    /**
     * Rebuilds the invitation buttons. Null removes them all, and action names outside the nine
     * listed are skipped. Each button takes its drawable and text from InvitationAction. A blank
     * label means a request is already running, so a second tap is ignored.
     */
    private fun updateInvitationActionsButtons(invitationActions: Array<InvitationAction>?) {
        val actionsContainer: ViewGroup? = view?.findViewById(R.id.invitation_action_buttons_container)
        if (actionsContainer != null) {
            actionsContainer.removeAllViews()

            if (invitationActions != null)
                for (invitationAction in invitationActions) {
                    val actionActualButton = when (invitationAction.action) {

                        "accept" -> addNewActionButton(
                            R.id.test_invitation_accept,
                            invitationAction.backgroundDrawableResId,
                            invitationAction.stringResId,
                            R.color.blue_classic,
                            actionsContainer
                        ).findViewById<TextView>(R.id.test_invitation_accept)
                        "decline" -> addNewActionButton(
                            R.id.test_invitation_decline,
                            invitationAction.backgroundDrawableResId,
                            invitationAction.stringResId,
                            R.color.blue_classic,
                            actionsContainer
                        ).findViewById<TextView>(R.id.test_invitation_decline)
                        "delegate" -> addNewActionButton(
                            R.id.test_invitation_delegate,
                            invitationAction.backgroundDrawableResId,
                            invitationAction.stringResId,
                            R.color.blue_classic,
                            actionsContainer
                        ).findViewById<TextView>(R.id.test_invitation_delegate)
                        "reaccept" -> addNewActionButton(
                            R.id.test_invitation_reaccept,
                            invitationAction.backgroundDrawableResId,
                            invitationAction.stringResId,
                            R.color.blue_classic,
                            actionsContainer
                        ).findViewById<TextView>(R.id.test_invitation_reaccept)
                        "cancel_my_participation" -> addNewActionButton(
                            R.id.test_invitation_cancel_my_participation,
                            invitationAction.backgroundDrawableResId,
                            invitationAction.stringResId,
                            R.color.blue_classic,
                            actionsContainer
                        ).findViewById<TextView>(R.id.test_invitation_cancel_my_participation)

                        "accept_with_spouse" -> addNewActionButton(
                            R.id.test_invitation_accept_with_spouse,
                            invitationAction.backgroundDrawableResId,
                            invitationAction.stringResId,
                            R.color.blue_classic,
                            actionsContainer
                        ).findViewById<TextView>(R.id.test_invitation_accept_with_spouse)

                        "reaccept_with_spouse" -> addNewActionButton(
                            R.id.test_invitation_reaccept_with_spouse,
                            invitationAction.backgroundDrawableResId,
                            invitationAction.stringResId,
                            R.color.blue_classic,
                            actionsContainer
                        ).findViewById<TextView>(R.id.test_invitation_reaccept_with_spouse)

                        "cancel_my_spouse_participation" -> addNewActionButton(
                            R.id.test_invitation_cancel_my_spouse_participation,
                            invitationAction.backgroundDrawableResId,
                            invitationAction.stringResId,
                            R.color.blue_classic,
                            actionsContainer
                        ).findViewById<TextView>(R.id.test_invitation_cancel_my_spouse_participation)

                        "add_my_spouse" -> addNewActionButton(
                            R.id.test_invitation_add_my_spouse,
                            invitationAction.backgroundDrawableResId,
                            invitationAction.stringResId,
                            R.color.blue_classic,
                            actionsContainer
                        ).findViewById<TextView>(R.id.test_invitation_add_my_spouse)

                        else -> null
                    }

                    actionActualButton?.setOnClickListener {
                        if (actionActualButton.getText().isNullOrBlank()) {
                            return@setOnClickListener
                        } else {
                            // The label is cleared while the spinner runs. That empty text is what
                            // the blank check above uses to block repeat taps.
                            actionActualButton.setBackground(mLoadingCircularDrawable)
                            mLoadingCircularDrawable?.animate(true)
                            actionActualButton.text = ""
                            if (invitationAction.action == "delegate") {
                                // For delegation, the dialog picks a delegate first. A pick
                                // restores the button and sends the action with that delegate's
                                // id, and a cancel only restores the button. Both paths post to
                                // the UI thread before touching the view.
                                val listener = object : DelegatesDialogFragment.OnDelegateSelectedListener {
                                    override fun onDelegateSelected(delegate: Delegator?) =
                                        if (delegate != null) onDelegatesArray(arrayListOf(delegate), null) else onCanceled()

                                    fun onDelegatesArray(
                                        delegates: ArrayList<Delegator>,
                                        showOnly: Boolean?
                                    ) {
                                        // Only the first delegate in the list is used. An empty
                                        // list neither sends anything nor restores the button.
                                        delegates.firstOrNull()?.let { delegate ->
                                            activity?.runOnUiThread {
                                                actionActualButton.text = getString(invitationAction.stringResId)
                                                actionActualButton.setBackgroundResource(invitationAction.backgroundDrawableResId)
                                                mLoadingCircularDrawable?.animate(false)

                                                performInvitationAction(invitationAction.action, delegate)
                                            }
                                        }
                                    }

                                    fun onCanceled() {
                                        activity?.runOnUiThread {
                                            actionActualButton.text = getString(invitationAction.stringResId)
                                            actionActualButton.setBackgroundResource(invitationAction.backgroundDrawableResId)
                                            mLoadingCircularDrawable?.animate(false)
                                        }
                                    }
                                }

                                val delegatesDialogFragment = DelegatesDialogFragment()
                                delegatesDialogFragment.registerDelegateListener(listener)
                                fragmentManager?.let {
                                    delegatesDialogFragment.show(it, null)
                                }
                            } else {
                                performInvitationAction(invitationAction.action, null)
                            }
                        }
                    }
                }
        }
    }

    /**
     * Adds a session action button and wires it. Every recognised id sends ASYNC_SESSION_ACTION
     * with that id in the bundle. Agenda, watchlist and signup changes are tracked as "add to
     * agenda", "bookmark" and "signup", with true for adding and false for removing. Register and
     * decline are not tracked.
     */
    private fun addSessionStatusActionButton(
        idForAction: Int,
        @DrawableRes backgroundDrawable: Int,
        @StringRes title: Int,
        @ColorRes titleColor: Int
    ) {
        val actionsContainer: ViewGroup? = view?.findViewById(R.id.session_action_buttons_container)
        val actionButton = actionsContainer?.let {
            addNewActionButton(
                idForAction,
                backgroundDrawable,
                title,
                titleColor,
                it
            )
        }
        val actionTextView = actionButton?.findViewById<TextView>(idForAction)
        actionTextView?.setOnClickListener {
            // An empty label means this button is already waiting on a request, so the tap is
            // ignored. The text is cleared below just as the spinner starts.
            if (actionTextView.getText().isNotEmpty()) {
                val imageView: ImageView? = view?.findViewById(R.id.imageView)
                imageView?.setImageResource(R.drawable.bg_transparent)
                actionTextView.setBackground(mLoadingCircularDrawable)
                mLoadingCircularDrawable?.animate(true)
                actionTextView.setText("")
                if (idForAction == R.id.test_add_to_agenda) {
                    val args = Bundle()
                    args.putInt(ARG_SESSION_ACTION, idForAction)
                    mLoaderViewModel?.let {
                        loadAsyncData(it, args, ASYNC_SESSION_ACTION)
                    }
                    trackAddSessionToAgenda("add to agenda", true)
                } else {
                    if (idForAction == R.id.test_remove_from_agenda) {
                        val args = Bundle()
                        args.putInt(ARG_SESSION_ACTION, idForAction)

                        mLoaderViewModel?.let {
                            loadAsyncData(it, args, ASYNC_SESSION_ACTION)
                        }
                        trackAddSessionToAgenda("add to agenda", false)
                    } else {
                        if (idForAction == R.id.test_add_to_watchlist) {
                            val args = Bundle()
                            args.putInt(ARG_SESSION_ACTION, idForAction)

                            mLoaderViewModel?.let {
                                loadAsyncData(it, args, ASYNC_SESSION_ACTION)
                            }
                            trackAddSessionToAgenda("bookmark", true)
                        } else {
                            if (idForAction == R.id.test_remove_from_watchlist) {

                                val args = Bundle()
                                args.putInt(ARG_SESSION_ACTION, idForAction)

                                mLoaderViewModel?.let {
                                    loadAsyncData(it, args, ASYNC_SESSION_ACTION)
                                }
                                trackAddSessionToAgenda("bookmark", false)
                            } else {
                                if (idForAction == R.id.test_signup) {

                                    val args = Bundle()
                                    args.putInt(ARG_SESSION_ACTION, idForAction)

                                    mLoaderViewModel?.let {
                                        loadAsyncData(it, args, ASYNC_SESSION_ACTION)
                                    }
                                    trackAddSessionToAgenda("signup", true)
                                } else {
                                    if (idForAction == R.id.test_unsignup) {

                                        val args = Bundle()
                                        args.putInt(ARG_SESSION_ACTION, idForAction)

                                        mLoaderViewModel?.let {
                                            loadAsyncData(it, args, ASYNC_SESSION_ACTION)
                                        }
                                        trackAddSessionToAgenda("signup", false)
                                    } else {
                                        if (idForAction == R.id.test_register) {

                                            val args = Bundle()
                                            args.putInt(ARG_SESSION_ACTION, idForAction)

                                            mLoaderViewModel?.let {
                                                loadAsyncData(it, args, ASYNC_SESSION_ACTION)
                                            }
                                        } else {
                                            if (idForAction == R.id.test_decline) {

                                                val args = Bundle()
                                                args.putInt(ARG_SESSION_ACTION, idForAction)

                                                mLoaderViewModel?.let {
                                                    loadAsyncData(it, args, ASYNC_SESSION_ACTION)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * A confirmed follow-up dialog hands its extras to the activity's loadFollowUpUrl. The meeting
     * request code opens the URL found in the result extras, if there is one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.CONFIRMATION) {
            if (resultCode == Activity.RESULT_OK) {
                val args = Bundle(data?.extras)
                (activity as MainActivity?)?.loadFollowUpUrl(args)
            }
        }

        if (requestCode == REQUEST_CODE_NAVIGATE_TO_ZOOM_MEETING_FROM_SESSION_DETAILS) {
            val args = Bundle(data?.extras)
            val meetingUrl = args.getString(MEETING_URL_ARGUMENT)
            if (meetingUrl != null) {
                val webviewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(meetingUrl))
                startActivity(webviewIntent)
            }
        }
    }

    /**
     * Context id for tracking: the project id first, then the community id, then the session's
     * event id. It is null until the network session is loaded.
     */
    private val contextId: String?
        get() {
            val session = mViewModel?.session ?: return null
            session.project?.id?.let {
                return it
            }
            return session.community?.id ?: session.eventId
        }

    /**
     * Context label for tracking, in the order project, community, event. A community whose id
     * matches any entry in Toplink.Platforms.all is labelled "Platform". Because the checks are
     * else-branches, a project without a name returns null without looking at the community.
     */
    private val contextTypeAndName: Pair<String, String>?
        get() {
            val session = mViewModel?.session ?: return null
            if (session.project != null) {
                session.project?.name?.let {
                    return Pair("Project", it)
                }
            } else
                if (session.community != null) {
                    session.community?.let { community ->
                        val platforms = Toplink.Platforms.all.values.toTypedArray()
                        community.name?.let {
                            val isPlatform = platforms.find { platform ->
                                platform.id == community.id
                            } != null
                            return if (isPlatform) Pair("Platform", it) else Pair("Community", it)
                        }
                    }
                } else
                    if (session.eventId != null) {
                        session.eventName?.let {
                            return Pair("Event", it)
                        }
                    }
            return null
        }


    /**
     * Watches the pager's shared view model. When this page becomes active it starts one status
     * load, guarded by the flag, and also writes true into its arguments so that later
     * refreshStatus calls load directly. When another page becomes active it drops the status and
     * hides its views and buttons. It does nothing if the pager fragment cannot be found by tag.
     */
    private fun observeActiveFragmentChangedInViewPager() {
        activity?.also {
            val sessionPagerFragment =
                it.supportFragmentManager.findFragmentByTag(SessionPagerDetailFragment.TAG) ?: return
            ViewModelProvider(sessionPagerFragment)[ViewPagerSharedViewModel::class.java].apply {
                observeFragmentChange(sessionPagerFragment) { fragmentIdActive ->
                    if (fragmentIdActive == detailId) {
                        if (!isLoadingStatusAsViewPagerPageChange) {
                            isLoadingStatusAsViewPagerPageChange = true
                            val args = arguments
                            args?.putBoolean(ARG_SHOULD_LOAD_STATUS, true)
                            arguments = args
                            refreshStatus(mStatusUrl ?: mViewModel?.session?.statusUrl)
                        }
                    } else {
                        mStatus = null
                        view?.findViewById<View>(R.id.session_invitation_container)?.visibility = View.GONE
                        view?.findViewById<View>(R.id.test_short_message)?.visibility = View.GONE
                        view?.findViewById<View>(R.id.test_session_status_hint)?.visibility = View.GONE
                        view?.findViewById<View>(R.id.test_long_message)?.visibility = View.GONE
                        view?.findViewById<View>(R.id.progress_session_status)?.visibility = View.GONE
                        mActions.clear()

                        updateSessionStatusActionButtons()
                    }
                }
            }
        }
    }

    /**
     * Starts a status load when the arguments allow it. It first hides the status texts, shows the
     * progress view and clears the old buttons. Example: a pager page created with the flag false
     * does not load here but starts observing, and the flag turns true once the page becomes
     * active.
     */
    private fun refreshStatus(statusUrlGotInSessionCall: String?) {
        val isLoadStatusCalled = arguments?.getBoolean(ARG_SHOULD_LOAD_STATUS, true) == true
        if (isLoadStatusCalled) {
            view?.findViewById<View>(R.id.session_invitation_container)?.visibility = View.GONE
            view?.findViewById<View>(R.id.test_short_message)?.visibility = View.GONE
            view?.findViewById<View>(R.id.test_session_status_hint)?.visibility = View.GONE
            view?.findViewById<View>(R.id.test_long_message)?.visibility = View.GONE
            view?.findViewById<View>(R.id.progress_session_status)?.visibility = View.VISIBLE
            mActions.clear()
            // Clears the previous action buttons
            updateSessionStatusActionButtons()

            val getSessionStatusArgs = Bundle()
            getSessionStatusArgs.putString(ARG_LOADER_STATUS_URL, statusUrlGotInSessionCall)
            loadAsyncData(mLoaderViewModel, getSessionStatusArgs, ASYNC_GET_SESSION_STATUS)
        } else {
            observeActiveFragmentChangedInViewPager()
        }
    }

    /**
     * Builds the coloured short status line. It returns null whenever the short message is empty,
     * even when there is an extra status. The extra status, if present, follows " • " in gray,
     * giving "Short • Extra".
     */
    private fun getSpanableShortMessageText(
        shortMessage: String?,
        sessionStatusColor: Int?,
        extraStatus: String?
    ): SpannableStringBuilder? {
        if (shortMessage.isNullOrEmpty() && extraStatus.isNullOrEmpty()) {
            return null
        } else {
            if (shortMessage.isNullOrEmpty())
                return null
            val spannableStringBuilder = SpannableStringBuilder()
            val coloredShortMessage = SpannableString.valueOf(shortMessage)
            sessionStatusColor?.let {
                coloredShortMessage.setSpan(
                    ForegroundColorSpan(it),
                    0,
                    shortMessage.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
            spannableStringBuilder.append(coloredShortMessage)

            if (!extraStatus.isNullOrEmpty()) {
                spannableStringBuilder.append(" • ")
                val coloredExtraMessage = SpannableString(extraStatus)
                coloredExtraMessage.setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.gray_blue_most_used_new_font_color, null)),
                    0,
                    extraStatus.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
                spannableStringBuilder.append(coloredExtraMessage)
            }
            return spannableStringBuilder
        }
    }

    /**
     * Fills the status area from mStatus and does nothing while it is null. The long message text
     * is set even when the view is hidden, and the invitation container is only ever shown here.
     * Unless booking is on, every status action becomes an invitation candidate, and
     * updateInvitationActionsButtons drops the names it does not know.
     */
    private fun setSessionStatus() {
        if (mStatus != null) {
            view?.findViewById<View>(R.id.progress_session_status)?.visibility = View.GONE
            view?.findViewById<View>(R.id.test_session_status_hint)?.visibility = View.VISIBLE
            val shortMessage = mStatus?.shortMessage
            val extraStatus = mStatus?.extraStatus
            val sessionStatusColor = mStatus?.getSessionStatusColor()
            val coloredShortMessage = getSpanableShortMessageText(shortMessage, sessionStatusColor, extraStatus)
            view?.let {
                val shortMessageView: TextView? = it.findViewById(R.id.test_short_message)
                shortMessageView?.let {
                    if (coloredShortMessage == null) {
                        shortMessageView.visibility = View.GONE
                    } else {
                        shortMessageView.text = coloredShortMessage
                        shortMessageView.visibility = View.VISIBLE
                    }
                }
            }
            val longMessage = mStatus?.longMessage
            view?.let {
                val longMessageView: TextView? = it.findViewById(R.id.test_long_message)
                longMessageView?.let {

                    if (longMessage.isNullOrBlank()) {
                        longMessageView.visibility = View.GONE
                    } else
                        longMessageView.visibility = View.VISIBLE
                    longMessageView.text = longMessage
                }
            }
            mStatus?.invitationMessage?.takeUnless { it.isBlank() }?.let { invitationMessage ->
                view?.findViewById<View>(R.id.session_invitation_container)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.session_invitation_status)?.let { textView ->
                    mStatus?.let { status ->
                        textView.setTextColor(status.getInvitationStatusColor())
                    }
                    textView.text = invitationMessage
                }
            }

            if (mStatus?.bookASlot != true) {
                val invitationActions: Array<InvitationAction>? = mStatus?.actions?.map {
                    InvitationAction(it)
                }?.toTypedArray()
                updateInvitationActionsButtons(invitationActions)
            }
        }
    }


    /**
     * Sends an invitation action with the delegate id, if there is one, and records it with
     * trackAddSessionToAgenda. "decline" is recorded as accept invitation with false. The accept
     * variants and the participation and spouse changes are recorded with true.
     */
    fun performInvitationAction(
        action: String?,
        delegate: Delegator?
    ) {
        val args = Bundle()
        args.putString(INVITATION_ACTION_KEY, action)
        delegate?.let { args.putString(DELEGATE_KEY, delegate.id) }

        mLoaderViewModel?.let {
            loadAsyncData(it, args, ASYNC_INVITATION_ACTION)
        }

        when (action) {
            "decline" -> {
                trackAddSessionToAgenda("accept invitation", false)
            }
            "cancel_my_spouse_participation" -> {
                trackAddSessionToAgenda("cancel my spouse participation", true)
            }
            "delegate" -> {
                trackAddSessionToAgenda("delegate invitation", true)
            }
            "reaccept" -> {
                trackAddSessionToAgenda("reaccept", true)
            }
            "reaccept_with_spouse" -> {
                trackAddSessionToAgenda("reaccept with spouse", true)
            }
            "cancel_my_participation" -> {
                trackAddSessionToAgenda("cancel my participation", true)
            }
            "accept_with_spouse" -> {
                trackAddSessionToAgenda("accept invitation", true)
            }
            "add_my_spouse" -> {
                trackAddSessionToAgenda("add my spouse", true)
            }
            "accept" -> {
                trackAddSessionToAgenda("accept invitation", true)
            }
        }
    }

    fun showDialogToOpenMapNavigationDirections(latitude: String, longitude: String) {
        val isGoogleMapsInstalled = isPackageInstalled("com.google.android.apps.maps", context?.packageManager)
        val isWazeInstalled = isPackageInstalled("com.waze", context?.packageManager)
        if (isGoogleMapsInstalled || isWazeInstalled) {
            context?.let { context ->
                val dialog = Dialog(context, R.style.Dialog_Affiliated_Events)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                dialog.setContentView(R.layout.popup_session_details_location_navigation)
                val window = dialog.window
                window?.let {
                    it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    it.attributes.windowAnimations = R.style.DialogAnimation
                    it.attributes.gravity = Gravity.BOTTOM
                }

                val openLocationInGoogleMaps = dialog.findViewById<View>(R.id.open_in_google_maps)
                if (isGoogleMapsInstalled) {
                    openLocationInGoogleMaps.setOnClickListener {
                        try {
                            // The first app is started through its navigation URI with its package
                            // set explicitly, so only that app handles it. If starting it fails, a
                            // toast is shown.
                            val gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude + "&mode=w")
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            mapIntent.setPackage("com.google.android.apps.maps")
                            startActivity(mapIntent)
                        } catch (ex: Throwable) {
                            Toast.makeText(App.instance, "Google maps not installed", Toast.LENGTH_LONG).show()
                        }
                        dialog.dismiss()
                    }
                } else {
                    openLocationInGoogleMaps.visibility = View.GONE
                }

                val openLocationInWaze = dialog.findViewById<View>(R.id.open_in_waze)
                if (isWazeInstalled) {
                    openLocationInWaze.setOnClickListener {
                        // The second app is opened through its web link. If that cannot be
                        // started, the store listing for its package opens instead.
                        val url = "https://waze.com/ul?ll=" + latitude + "," + longitude + "&navigate=yes"

                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (ex: Throwable) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")))
                        }
                        dialog.dismiss()
                    }
                } else {
                    openLocationInWaze.visibility = View.GONE
                }

                dialog.show()
            }
        } else {
            val loadedFragment: Fragment = MapDetailFragment.newInstance(
                null, latitude.toDouble(), longitude.toDouble()
            )

            (activity as MainActivity?)?.showDetail(
                loadedFragment,
                false
            )
        }

    }

    /**
     * The tracking helpers treat community sessions differently. detailId is reported as the event
     * id, the English name as the event name, and "Community meeting" as the session type.
     */
    private val sessionTypeToTrack: String
        get() = if (mViewModel?.recordType == "Community_Session") "Community meeting" else "Session"

    private val eventIdToTrack: String?
        get() = if (mViewModel?.recordType == "Community_Session") detailId else mViewModel?.session?.eventId

    private val entityNameToTrack: String?
        get() = mViewModel?.englishName

    private val eventNameToTrack: String?
        get() = if (mViewModel?.recordType == "Community_Session") entityNameToTrack else mViewModel?.session?.eventName

    /**
     * The tier comes from the network session, or from the database copy when that is missing.
     */
    private val sessionTierToTrack: String?
        get() = mViewModel?.session?.tier ?: mViewModel?.sessionFromDataBase?.tier


    /**
     * Sends a page event for the meeting call with the same entity and context fields as the other
     * events. navigateToZoomMeeting calls it only when the URL is non-null.
     */
    private fun trackEnterZoomCall() {
        val origin = arguments?.getString("origin")
        Tracker.track(
            context, "Browse page",
            "eventId", eventIdToTrack,
            "eventName", eventNameToTrack,
            "entityId", detailId,
            "entityName", entityNameToTrack,
            "entityType", "Session",
            "sessionType", sessionTypeToTrack,
            "origin", origin,
            "contextId", contextId,
            "contextType", contextTypeAndName?.first,
            "contextName", contextTypeAndName?.second,
            "page", "Zoom call"
        )
    }

    /**
     * Shared tracking call for every session and invitation action, under one event name. The
     * action label and the created flag tell the cases apart, for example "bookmark" with false
     * for removal from the watchlist.
     */
    private fun trackAddSessionToAgenda(action: String, added: Boolean) {
        val origin = arguments?.getString("origin")
        Tracker.track(
            context,
            "Add session to agenda",
            "sessionType", sessionTypeToTrack,
            "sessionTier", sessionTierToTrack,
            "entityId", detailId,
            "entityName", entityNameToTrack,
            "entityType", "Session",
            "eventId", eventIdToTrack,
            "eventName", eventNameToTrack,
            "contextId", contextId,
            "contextType", contextTypeAndName?.first,
            "contextName", contextTypeAndName?.second,
            "action", action,
            "created", added,
            "origin", origin
        )
    }
}
