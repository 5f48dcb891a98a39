/*
 * Builds the query behind the session list. Session rows and agenda items are merged into one
 * union aliased as session, then joined to room, venue, contribution, role and organiser tables.
 * The results are grouped so each session_id yields one row, ordered by start time. The arguments
 * bundle can restrict rows to those whose named column matches any of a list of values. The
 * resulting cursor carries the columns SessionCursorAdapter reads, such as organisers and
 * role_color.
 */
package com.galnotro.maa.data

import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.os.Bundle
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider

class SessionsCursorProvider {

    fun getListOfSessions(args: Bundle): Cursor {
        // The union takes its column names from this list, so the agenda item list below must keep
        // the same count, 19, and order; each entry lands under the session name at its position.
        val columns = arrayOf("_id",
                "session_id",
                "session_name",
                "session_englishName",
                "session_startDatetime",
                "session_endDatetime",
                "session_cancelled",
                "session_virtualSessionType",
                "session_timezone",
                "session_timezoneOffset",
                "session_eventFormat",
                "session_eventTimezone",
                "session_eventTimezoneOffset",
                "session_fullLocation",
                "session_tier",
                "session_roomId",
                "session_recordType",
                "session_type",
                "session_partnerOrganized"
        )
        // Agenda items are mapped onto the session columns so both can be unioned
        val queries = arrayOf(
                SQLiteQueryBuilder.buildQueryString(false, "session", columns, null, null, null, null, null),
                SQLiteQueryBuilder.buildQueryString(false, "agendaItem",
                        arrayOf("_id",
                                "agendaItem_id",
                                "agendaItem_name",
                                "null",
                                "agendaItem_startDatetime",
                                "agendaItem_endDatetime",
                                "null",
                                "agendaItem_type",
                                "agendaItem_timezone",
                                "null",
                                "agendaItem_eventFormat",
                                "agendaItem_eventTimezone",
                                "agendaItem_eventTimezoneOffset",
                                "agendaItem_fullLocation",
                                "agendaItem_tier",
                                "agendaItem_roomId",
                                "agendaItem_recordType",
                                "agendaItem_entityType",
                                "agendaItem_partnerOrganized"
                        ),
                        null,
                        null,
                        null,
                        null,
                        null)
        )
        // Stays null when no filter is given, so the query returns every grouped row.
        var selection: String? = null
        // The union is the FROM source under the alias session, which is why the joins and the
        // organisers subquery use session columns even for agenda items, whose id now sits in
        // session_id.
        val from = DbHelper.Tables.from(DbProvider.buildUnionQuery(true, queries, null, null), "session")
                .leftJoin("room").on("session_roomId", "room_id")
                .leftJoin("venue").on("room_venueId", "venue_id")
                .leftJoin("contribution").on("session_id", "contribution_sessionId")
                .leftJoin("role").on("session_id", "role_agendaItemId")
                .leftJoin("organiserSession").on("session_id", "organiserSession_sessionId")
                .leftJoin("organiser").on("organiserSession_organiserId", "organiser_id")
                .toString()
        // The role, contribution and organiser joins repeat rows per session. GROUP_CONCAT, in a
        // subquery over the session's own organisers, folds them into one string, e.g. A and B
        // become "A, B".
        val projection = arrayOf("session.*", "role_color", "role_status", "role_type",
                "role_badge", "role_message", "(SELECT GROUP_CONCAT (organiser_name, \", \") FROM organiserSession JOIN organiser ON organiserSession_organiserId = organiser_id WHERE organiserSession_sessionId = session.session_id) AS organisers",
                "room_id",
                "room_name",
                "venue_name",
                "venue_primary")
        val selectionArgs = args.getStringArray(ARG_VALUES)
        val column = args.getString(ARG_COLUMN)
        if (column != null && selectionArgs != null) {
            // One placeholder per value: three values give column IN (?, ?, ?), and the values
            // array is passed as the selection arguments in the same order. Both column and values
            // must be present; either one alone is ignored.
            selection = column + " IN (" + arrayOfNulls<String>(selectionArgs.size)
                    .map { "?" }
                    .joinToString() + ")"
        }

        // Grouping by session_id folds the rows the joins repeat into one per session, and rows
        // are ordered by session_startDatetime.
        return DbProvider.instance
            .query(false, from, projection, selection, selectionArgs, "session_id",
            null, "session_startDatetime", null)
    }

    companion object {
        private val CLASS = SessionsCursorProvider::class.java.name
        val ARG_COLUMN = "$CLASS.column"
        val ARG_VALUES = "$CLASS.values"
    }
}
