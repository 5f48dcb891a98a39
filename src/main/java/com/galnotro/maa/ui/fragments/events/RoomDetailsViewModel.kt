/*
 * Loads one room, with its venue left-joined, on a background task and hands the cursor to
 * observers through LiveData. getAndObserveRoom registers the observer first and then starts the
 * query. Each non-empty result replaces the posted cursor, and the cursor it replaces is closed
 * later on the main thread.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class RoomDetailsViewModel : BaseLiveViewModel() {
    private val ldCursor = MutableLiveData<Cursor>()
    private var postedCursor: Cursor? = null

    private fun getRoomFromDatabase(roomId: String) {
        try {
            val table = DbHelper.Tables.from("room", null).leftJoin("venue").on("room_venueId", "venue_id").toString()
            val projection = arrayOf("room_name", "room_mapUrl", "venue_latitude", "venue_longitude", "venue_name")
            val selection = "room_id = ?"
            val selectionArgs = arrayOf(roomId)

            val cursor = DbProvider.getInstance().query(false, table, projection, selection, selectionArgs, null, null, null, null)

            // A null cursor counts as -1, so null and empty results both take the else branch and
            // nothing is posted, which leaves observers with any earlier cursor.
            val cursorCount = cursor?.count?: -1

            if (cursorCount > 0) {
                // The lock makes posting and swapping postedCursor one step, so concurrent queries
                // cannot both close the same previous cursor or lose track of one.
                val previous = synchronized(this) {
                    ldCursor.postValue(cursor)
                    postedCursor.also { postedCursor = cursor }
                }
                if (previous != null)
                    // Closing is queued on the main thread, where observers read cursors, after
                    // postValue has queued the new value.
                    Handler(Looper.getMainLooper()).post { previous.close() }
            } else
                cursor?.close()
        } catch (e: Exception) {
            // Failures are only logged, so the observer simply receives no cursor.
            Utils.printStackTrace(e)
        }
    }

    fun getAndObserveRoom(lifecycleOwner: LifecycleOwner, roomId: String, cursorObserver: Observer<Cursor>) {
        // The observer is registered before the query starts so it receives the first posted
        // cursor, and it is removed when the lifecycle owner is destroyed.
        ldCursor.observe(lifecycleOwner, cursorObserver)
        executeAsync { getRoomFromDatabase(roomId) }
    }
}
