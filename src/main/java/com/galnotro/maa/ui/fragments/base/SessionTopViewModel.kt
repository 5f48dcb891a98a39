/*
 * Supplies one session's data to a screen from two sources: a local database query, whose cursor
 * is delivered through ldCursor, and a service call that fills session. The getters prefer the
 * service's session and fall back to sessionFromDataBase field by field. Once a fetch has
 * succeeded, sessionDetailsLoaded makes later loadSessionDetails calls skip the fetch and report
 * success straight away.
 */
package com.galnotro.maa.ui.fragments.base

import android.database.Cursor

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SessionTopViewModel : BaseLiveViewModel() {

    var session: Toplink.Session? = null

    var sessionFromDataBase: Toplink.Session? = null

    var sessionDetailsLoaded = false

    val ldCursor = MutableLiveData<Cursor>()

    /**
     * Each getter below reads the service-fetched session first and uses the database copy only
     * when that value is null.
     */
    val recordType get() = session?.recordType ?: sessionFromDataBase?.recordType

    val sessionHasEvent get() = session?.eventId != null || sessionFromDataBase?.eventId != null

    val sessionEventId get() = session?.eventId ?: sessionFromDataBase?.eventId

    /**
     * Tries four values in order: service englishName, service name, database englishName,
     * database name.
     */
    val englishName get() = session?.englishName ?: session?.name ?: sessionFromDataBase?.englishName
    ?: sessionFromDataBase?.name

    val feedbackUrl get() = session?.feedbackUrl ?: sessionFromDataBase?.feedbackUrl

    val webcastUrl get() = session?.webcastUrl ?: sessionFromDataBase?.webcastUrl

    val feedUrl get() = session?.feedUrl ?: sessionFromDataBase?.feedUrl

    fun getIsOnlineVoting() = session?.media?.onlineVoting ?: sessionFromDataBase?.media?.onlineVoting

    fun loadSessionTop(
        lifecycleOwner: LifecycleOwner,
        sessionId: String?,
        cursorObserver: Observer<Cursor>
    ) {
        ldCursor.observe(lifecycleOwner, cursorObserver)
        executeAsync {
            // Builds session LEFT JOIN room on room_id = session_roomId, then LEFT JOIN venue on
            // venue_id = room_venueId, so a session without a room or venue still returns a row.
            val from = DbHelper.Tables.from("session", null)
                .leftJoin("room")
                .on("room_id", "session_roomId")
                .leftJoin("venue")
                .on("venue_id", "room_venueId").toString()

            val cursor = DbProvider.getInstance().query(
                true, from,
                arrayOf("session.*", "room_id", "room_name", "venue_name"),
                "session_id=?",
                arrayOf(sessionId),
                null, null, null, null
            )
            // postValue lets the cursor be set off the main thread, and the observer registered
            // above receives it.
            ldCursor.postValue(cursor)
        }
    }

    fun loadSessionDetails(sessionId: String, actionWhenCallSucceeded: () -> Unit, actionOnCallFail: () -> Unit) {
        if (!sessionDetailsLoaded) {
            executeAsync {
                try {
                    // If getSession returns null, neither callback runs and sessionDetailsLoaded
                    // stays false, so a later call tries again.
                    EventsServiceManager.instance.getSession(sessionId)?.let {
                        session = it
                        sessionDetailsLoaded = true
                        CoroutineScope(Dispatchers.Main).launch {
                            actionWhenCallSucceeded()
                        }
                    }
                } catch (t: Throwable) {
                    // Any Throwable, errors included, goes to the failure callback on the main
                    // dispatcher.
                    CoroutineScope(Dispatchers.Main).launch {
                        actionOnCallFail()
                    }
                }
            }
        } else {
            // Details were already fetched; report success right away
            CoroutineScope(Dispatchers.Main).launch {
                actionWhenCallSucceeded()
            }
        }
    }

}
