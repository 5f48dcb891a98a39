/*
 * Lists the sessions of one room, paging through Programme.getRoomSessions with the offset and
 * page size that the base list passes to search.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import com.galnotro.maa.connection.Programme

class RoomSessionsListFragment: SessionsListFragment() {

    override fun search(from: Int, size: Int): Programme.Result? {
        val roomId = arguments?.getString(ARG_ROOM_ID)
        // Without a room argument, search returns null instead of querying.
        return roomId?.let { Programme.getRoomSessions(it, from, size) }
    }

    companion object {
        private val CLASS: String = RoomSessionsListFragment::class.java.name
        private val ARG_ROOM_ID = "${CLASS}.roomId"
        /**
         * RoomDetailFragment looks up this tag so it adds the list only once.
         */
        val TAG = "${CLASS}_TAG"

        fun newInstance(roomId: String): RoomSessionsListFragment =
                RoomSessionsListFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_ROOM_ID, roomId)
                    }
                }
    }
}
