/*
 * Builds and runs the room list query: rooms used by at least one session or agenda item, with
 * their venue name, optionally narrowed by a name filter and a venue id from the arguments bundle.
 */
package com.galnotro.maa.data

import android.database.Cursor
import android.os.Bundle
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider

class RoomsCursorProvider {

    fun getListOfRoomsCursor(args: Bundle?): Cursor {
        val selectionArgList = ArrayList<String>()
        // Left joins repeat a room once per session or agenda item; the distinct query collapses
        // those repeats, since only room and venue columns are selected.
        val table = DbHelper.Tables.from("room", null)
                .leftJoin("session").on("room_id", "session_roomId")
                .leftJoin("agendaItem").on("room_id", "agendaItem_roomId")
                .join("venue").on("venue_id", "room_venueId")
                .toString()
        val columns = arrayOf<String>("room._id",
                "room_id",
                "room_name",
                "venue_name"
        )
        val selection = StringBuilder()
        selection.append("(").append("session_roomId").append(" NOTNULL OR ")
                .append("agendaItem_roomId").append(" NOTNULL)")
        DbHelper.textFilterSelection(
            args?.getString(Filterable.FILTER_TEXT),
            selection,
            selectionArgList,
            "room_name"
        )
        // A blank or missing venue id means no venue filter; otherwise its clause and argument are
        // appended after the text filter's, keeping placeholders and arguments in the same order.
        val venueId = args?.getString(ARG_VENUE_ID)?.takeIf(String::isNotBlank)
        venueId?.let {
            selection.append(" AND ").append("room_venueId").append(" = ?")
            selectionArgList.add(it)
        }
        return DbProvider.instance.query(true, table, columns,
                selection.toString(),
                selectionArgList.toTypedArray(),
                null,
                null,
                "room_name",
                null)
    }

    companion object {
        private val CLASS = RoomsCursorProvider::class.java.name
        val ARG_VENUE_ID = CLASS + ".venueId"
    }
}
