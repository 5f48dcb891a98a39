/*
 * Lists programme entries by querying a union of session rows and selected agenda-item rows,
 * joined with rooms, venues and organisers, then filtered by a caller-supplied selection, an
 * optional extra join and an optional date prefix. newInstance puts the date and any extra
 * arguments into the fragment arguments, while the item id and origin live in fields that are
 * saved and restored with the instance state. Clicking a row opens the session detail pager with
 * the same filter arguments, and so does a pending item id once the adapter is set.
 * getProgrammeTables appends its bind values to the list it is given, so those values come before
 * any values added later.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.MainActivity

class ProgrammeListFragment : BaseProgrammeListFragment() {

    companion object {
        /**
         * Every key starts with the class name, so it stays distinct from other keys in the same
         * Bundle.
         */
        private val CLASS = ProgrammeListFragment::class.java.name
        private val ARG_DATE = CLASS + ".date"
        private val STATE_ITEM_ID = CLASS + ".itemId"
        private val STATE_ORIGIN = CLASS + ".origin"
        val ARG_SELECTION = CLASS + ".selection"
        val ARG_SELECTION_ARGS = CLASS + ".selectionArgs"
        val ARG_JOIN = CLASS + ".join"
        val ARG_FILTER_SESSION_COLUMNS = CLASS + ".filterSessionColumns"
        val ARG_FILTER_AGENDA_COLUMNS = CLASS + ".filterAgendaColumns"

        /**
         * onItemClick compares the selection argument with this exact string to label the origin
         * "Search". The clause has two placeholders, so the caller supplies two selection args.
         */
        val TEXT_SEARCH_SELECTION = "(session_name LIKE ? OR session_description LIKE ?)"

        /**
         * extraArgs is copied after the date, so an extra entry under ARG_DATE replaces the date.
         * itemId and origin are stored only in fields.
         */
        fun newInstance(date: String?, extraArgs: Bundle?, itemId: String?, origin: String?): ProgrammeListFragment {
            return ProgrammeListFragment().also {
                it.mItemId = itemId
                it.mOrigin = origin
                it.arguments = Bundle().also {
                    it.putString(ARG_DATE, date)
                    extraArgs?.let { args -> it.putAll(args) }
                }
            }
        }

        /**
         * UNION pairs columns by position, so both column arrays must have the same count and
         * order. The base lists are 23 each, with "null" filling session-only slots. The agenda
         * arm keeps only rows whose role colour is "green", or "red_overlay" together with record
         * type "Bilateral".
         */
        fun getProgrammeTables(sessionColumns: Array<String>, agendaColumns: Array<String>, selectionArgs: ArrayList<String>?): String {
            val sessionQuery = SQLiteQueryBuilder.buildQueryString(false,
                    DbHelper.Tables.from("session", null).leftJoin("role").on("session_id", "role_agendaItemId").toString(),
                    sessionColumns, null, null, null, null, null)
            val agendaItemQuery = SQLiteQueryBuilder.buildQueryString(false,
                    DbHelper.Tables.from("agendaItem", null).leftJoin("role").on("agendaItem_id", "role_agendaItemId").toString(),
                    agendaColumns, "role_color=? OR (role_color=? AND agendaItem_recordType=?)", null, null, null, null)
            // These values are added in the order of the agenda arm's three placeholders. The
            // caller must bind them before its own values.
            selectionArgs?.add("green")
            selectionArgs?.add("red_overlay")
            selectionArgs?.add("Bilateral")
            return DbProvider.buildUnionQuery(false, arrayOf(sessionQuery, agendaItemQuery), null, null)
        }
    }

    /**
     * Holds an entry to open automatically once the list has loaded. It is cleared after opening
     * so the entry is shown only once.
     */
    private var mItemId: String? = null
    private var mOrigin: String? = null

    /**
     * The fields are restored before super and reload run, so the restored item id is already set
     * when the list is loaded.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            mItemId = it.getString(STATE_ITEM_ID)
            mOrigin = it.getString(STATE_ORIGIN)
        }
        super.onViewCreated(view, savedInstanceState)
        reload(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_ITEM_ID, mItemId)
        outState.putString(STATE_ORIGIN, mOrigin)
    }

    /**
     * Origin label: a missing or empty selection gives "Programme", the text-search clause gives
     * "Search", and any other selection gives "Filters". TextUtils.isEmpty treats null as empty.
     */
    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
        return object : ProgrammeAdapter(cursor) {
            override fun onItemClick(cursor: Cursor) {
                (activity as MainActivity?)?.showFragment(SessionPagerDetailFragment.newInstance(cursor.getString(cursor.getColumnIndex("session_id")),
                        when {
                            TextUtils.isEmpty(arguments?.getString(ARG_SELECTION)) -> "Programme"
                            TextUtils.equals(arguments?.getString(ARG_SELECTION), TEXT_SEARCH_SELECTION) -> "Search"
                            else -> "Filters"
                        },
                        arguments?.getString(Filterable.FILTER_TEXT),
                        arguments?.getStringArrayList(ViewPagerDetailFragment.ARG_IDS),
                        arguments?.getStringArrayList(SessionPagerDetailFragment.ARG_ENGLISH_NAMES),
                        arguments?.getStringArrayList(SessionPagerDetailFragment.ARG_TIERS),
                        arguments?.getStringArrayList(ViewPagerDetailFragment.ARG_TYPES),
                        arguments?.getStringArrayList(ViewPagerDetailFragment.ARG_RECORD_TYPES)),
                        SessionPagerDetailFragment.TAG, true)
            }
        }
    }

    /**
     * mItemId is cleared inside the block, so only a block that actually runs consumes the pending
     * item, and later adapter sets do not reopen it.
     */
    override fun onAdapterSet(cursor: Cursor) {
        this.mItemId?.let { it ->
            runIfStarted {
                (activity as MainActivity?)?.showFragment(SessionPagerDetailFragment.newInstance(it, mOrigin,
                        arguments?.getString(Filterable.FILTER_TEXT),
                        arguments?.getStringArrayList(ViewPagerDetailFragment.ARG_IDS),
                        arguments?.getStringArrayList(SessionPagerDetailFragment.ARG_ENGLISH_NAMES),
                        arguments?.getStringArrayList(SessionPagerDetailFragment.ARG_TIERS),
                        arguments?.getStringArrayList(ViewPagerDetailFragment.ARG_TYPES),
                        arguments?.getStringArrayList(ViewPagerDetailFragment.ARG_RECORD_TYPES)),
                        SessionPagerDetailFragment.TAG, true)
                mItemId = null
            }
        }
    }

    override fun getListCursor(args: Bundle?): Cursor {
        val sessionColumns = arrayListOf(
                "session._id",
                "session_id",
                "session_name",
                "session_englishName",
                "session_startTime",
                "session_endTime",
                "session_roomId",
                "session_startDatetime",
                "session_endDatetime",
                "session_keyword",
                "session_cancelled",
                "session_tier",
                "session_fullLocation",
                "session_virtualSessionType",
                "session_timezone",
                "session_recordType",
                "session_partnerOrganized",
                "session_type",
                "session_timezoneOffset",
                "session_eventFormat",
                "session_eventTimezone",
                "session_eventTimezoneOffset",
                "role.*")
        // The extra session columns must line up with ARG_FILTER_AGENDA_COLUMNS in count and
        // order, or the union's columns stop matching.
        this.arguments?.getStringArrayList(ARG_FILTER_SESSION_COLUMNS)?.let {
            sessionColumns.addAll(it)
        }

        val agendaItemColumns = arrayListOf(
                "agendaItem._id",
                "agendaItem_id",
                "agendaItem_name",
                "agendaItem_name",
                "null",
                "null",
                "agendaItem_roomId",
                "agendaItem_startDatetime",
                "agendaItem_endDatetime",
                "null",
                "agendaItem_status",
                "agendaItem_tier",
                "agendaItem_fullLocation",
                "agendaItem_type",
                "agendaItem_timezone",
                "agendaItem_recordType",
                "agendaItem_partnerOrganized",
                "agendaItem_entityType",
                "null",
                "agendaItem_eventFormat",
                "agendaItem_eventTimezone",
                "agendaItem_eventTimezoneOffset",
                "role.*")
        this.arguments?.getStringArrayList(ARG_FILTER_AGENDA_COLUMNS)?.let {
            agendaItemColumns.addAll(it)
        }

        // The union is aliased "session", so "session.*" returns every union column under
        // session-arm names. A GROUP_CONCAT subquery folds the session's own organisers, e.g. two
        // organisers give "A, B".
        val columns = arrayOf(
                "session.*",
                "room_id",
                "room_name",
                "venue_name",
                "venue_primary",
                "(SELECT GROUP_CONCAT (organiser_name, \", \") FROM organiserSession JOIN organiser ON organiserSession_organiserId = organiser_id WHERE organiserSession_sessionId = session.session_id) AS organisers")
        // This list is filled first with the union's three agenda values, which makes them the
        // first bound parameters.
        val programmeArgs = arrayListOf<String>()
        val programmeTables = getProgrammeTables(sessionColumns.toTypedArray(), agendaItemColumns.toTypedArray(), programmeArgs)

        // The union is wrapped as table "session", so the joins refer to the session-arm column
        // names. ARG_JOIN text is appended after the organiser join.
        val sql = DbHelper.Tables.from(programmeTables, "session")
                .leftJoin("room").on("session_roomId", "room_id")
                .leftJoin("venue").on("room_venueId", "venue_id")
                .leftJoin("organiserSession").on("session_id", "organiserSession_sessionId")
                .leftJoin("organiser").on("organiserSession_organiserId", "organiser_id")
                .append(this.arguments?.getString(ARG_JOIN))
        // The caller's selection is used only when it is non-blank. Otherwise the condition starts
        // empty.
        val condition = StringBuilder().also {
            this@ProgrammeListFragment.arguments?.getString(ARG_SELECTION)?.let { selection ->
                if (selection.isNotBlank()) {
                    it.append(selection)
                }
            }
        }
        // Placeholders bind by position, so the union's agenda args come first, then the caller's
        // selection args, and the date value, whose clause is appended last, goes last.
        val conditionValues = programmeArgs.also { values -> this@ProgrammeListFragment.arguments?.getStringArray(ARG_SELECTION_ARGS)?.let { values.addAll(it) } }
        // The date becomes a prefix match: a value X is bound as "X%", so it matches every start
        // datetime that begins with X.
        this@ProgrammeListFragment.arguments?.getString(ARG_DATE)?.let {
            // " AND " is added only when a selection already exists. With no selection, the date
            // clause stands alone.
            if (condition.isNotEmpty()) {
                condition.append(" AND ")
            }
            condition.append("session_startDatetime").append(" LIKE ?")
            conditionValues.add(it + "%")
        }

        // Grouping by session_id folds the extra rows from the organiser and role joins into one
        // row per entry. Rows are ordered by start datetime, then keyword, then name.
        return DbProvider.getInstance().query(false, sql.toString(), columns, condition.toString(), conditionValues.toTypedArray(),
                "session_id", null, "session_startDatetime, session_keyword, session_name", null)
    }
}
