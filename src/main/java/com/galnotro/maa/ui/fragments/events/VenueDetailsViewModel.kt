/*
 * Loads one venue's details and its floor-plan and room counts from SQLite and publishes each
 * result as a Cursor through its own LiveData. getAndObserveVenueDetailsAndVenueRooms attaches the
 * caller's observers, then runs both queries in order in a block given to executeAsync. Results
 * reach the main thread through postReplacing, which closes the cursor being replaced. A query
 * with no rows is closed and not published, so observers keep any earlier value.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class VenueDetailsViewModel : BaseLiveViewModel() {

    companion object {
        /**
         * These are the column aliases written into the counting SQL, and the fragment reads the
         * counts by the same names, so both places must stay in step.
         */
        const val FLOOR_LEVEL_COUNT = "floorLevelCount"
        const val ROOM_COUNT = "roomCount"
    }

    private val ldCursorGetVenue = MutableLiveData<Cursor>()
    private val ldCursorGetVenueRoomsAndFloorLevelsCount = MutableLiveData<Cursor>()

    // Sets the value on the main thread and closes the cursor it replaces.
    private fun MutableLiveData<Cursor>.postReplacing(cursor: Cursor) = Handler(Looper.getMainLooper()).post {
        // The old cursor is closed only after setValue has already sent the new one to active
        // observers. The !== check keeps a cursor posted twice from being closed while it is still
        // current.
        val previous = value
        value = cursor
        if (previous != null && previous !== cursor) previous.close()
    }

    private fun getVenueFromDatabase(venueId: String) {
        try {
            // Only the default floor level is joined to the venue
            val tables = DbHelper.Tables
                .from("venue", null)
                .leftJoin("floorLevel").on(
                    "venue_id",
                    "floorLevel_venueId"
                ).append(" AND ").append("floorLevel_default").append(" = ?").toString()

            val selections = arrayOf(
                "venue_name",
                "venue_longitude",
                "venue_latitude",
                "floorLevel_imageUrl"
            )

            // The arguments bind in the order their placeholders appear in the SQL. The first is
            // the floorLevel_default placeholder in the join, given the string "true", and the
            // second is venue_id in the WHERE clause.
            val selectionArgs = arrayOf(true.toString(), venueId)

            val cursor = DbProvider.getInstance().query(
                false,
                tables,
                selections,
                "venue_id = ?",
                selectionArgs,
                null,
                null,
                null,
                null
            )

            // A venue id with no matching row produces nothing for the observer, and the empty
            // cursor is closed here.
            if (cursor.count > 0) {
                ldCursorGetVenue.postReplacing(cursor)
            } else {
                cursor.close()
            }
        } catch (e: Exception) {
            // Any query error is only logged, so the LiveData keeps its previous value and the
            // observer is not called.
            Utils.printStackTrace(e)
        }
    }

    // Counts the venue's floor plans and its rooms that are used by sessions or agenda items.
    private fun getRoomsAndFloorLevelCountFromDatabase(venueId: String) {
        try {
            val innerSessionQuery = SQLiteQueryBuilder.buildQueryString(
                false, "session", arrayOf("session_roomId"), null, null, null, null, null
            )
            val innerAgendaItemQuery = SQLiteQueryBuilder.buildQueryString(
                false, "agendaItem", arrayOf("agendaItem_roomId"), null, null, null, null, null
            )
            // In SQL a compound select takes its column name from its first select, so the
            // combined room ids appear as session_roomId, which is the column the join below uses.
            val innerUnionQuery = DbProvider.buildUnionQuery(
                true, arrayOf(innerSessionQuery, innerAgendaItemQuery), null, null
            )
            // The inner join keeps only rooms that occur in sessions or agenda items, and a room
            // used many times still yields repeated rows here.
            val innerTableName = DbHelper.Tables.from("room", null).join(innerUnionQuery).on("room_id", "session_roomId").toString()
            // Grouping by room_id collapses those repeats, leaving one row per used room with its
            // venue id.
            val distinctRoomCountQuery = SQLiteQueryBuilder.buildQueryString(
                false, innerTableName, arrayOf("room_id", "room_venueId"), null, "room_id", null, null, null
            )
            // The left joins keep the venue row even with no floor levels or rooms, but the two
            // joins multiply each other. For example, 2 floor levels and 3 rooms give 6 joined
            // rows, which is why the counts use DISTINCT.
            val tables = DbHelper.Tables.from("venue", null)
                .leftJoin("floorLevel").on("venue_id", "floorLevel_venueId")
                .leftJoin(distinctRoomCountQuery).on("venue_id", "room_venueId")
                .toString()
            // COUNT(DISTINCT floorLevel_imageUrl) skips null URLs and counts a repeated URL once,
            // so a venue counts floor plans by distinct image and not by floor level.
            val selections = arrayOf(
                "COUNT(DISTINCT floorLevel_imageUrl)floorLevelCount",
                "COUNT(DISTINCT room_id)roomCount"
            )
            val selectionArgs = arrayOf(venueId)
            val cursor = DbProvider.getInstance().query(
                false,
                tables,
                selections,
                "venue_id = ?",
                selectionArgs,
                "venue_id",
                null,
                null,
                null)
            // Because of GROUP BY venue_id, an unknown venue returns no row at all rather than a
            // row of zeros.
            if (cursor.count > 0) {
                ldCursorGetVenueRoomsAndFloorLevelsCount.postReplacing(cursor)
            } else {
                cursor.close()
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    fun getAndObserveVenueDetailsAndVenueRooms(
        lifecycleOwner: LifecycleOwner,
        venueId: String,
        cursorObserverVenue: Observer<Cursor>,
        cursorObserverRoomsAndFloorLevelCount: Observer<Cursor>
    ) {
        // Removing this owner's earlier observers before observing means a repeated call with the
        // same owner leaves one observer on each LiveData instead of several.
        ldCursorGetVenue.removeObservers(lifecycleOwner)
        ldCursorGetVenue.observe(lifecycleOwner, cursorObserverVenue)

        ldCursorGetVenueRoomsAndFloorLevelsCount.removeObservers(lifecycleOwner)
        ldCursorGetVenueRoomsAndFloorLevelsCount.observe(lifecycleOwner, cursorObserverRoomsAndFloorLevelCount)
        // Both queries run one after the other in the same block, so the venue cursor is posted
        // before the counts cursor.
        executeAsync {
            getVenueFromDatabase(venueId)
            getRoomsAndFloorLevelCountFromDatabase(venueId)
        }
    }
}
