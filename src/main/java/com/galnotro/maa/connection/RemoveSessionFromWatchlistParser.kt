/*
 * Ignores the response body and, only when this parser's event id matches the manager's current
 * event, deletes the session's agendaItem row. The delete happens only if some role row of type
 * Suggestion points at that row.
 */
package com.galnotro.maa.connection

import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream

class RemoveSessionFromWatchlistParser(private val eventId:String,
                                       private val manager: EventsServiceManager,
                                       private val sessionId:String): Parser<Any?>(){

    override fun parse(inputStream: InputStream, size: Long) {
        removeIfCurrentEvent(inputStream, size)
    }

    private fun removeIfCurrentEvent(inputStream: InputStream, size: Long) {

        // The event ids are compared as strings, and a mismatch leaves the local database
        // unchanged and returns Unit.
        if(eventId == manager.getCurrentEventId()) {
            // Only an item held by its watchlist ("Suggestion") role leaves; an agenda item stays.
            DbProvider.getInstance().delete("agendaItem", "agendaItem_id=? AND agendaItem_id IN (SELECT role_agendaItemId FROM role WHERE role_type=?)", arrayOf(sessionId, "Suggestion"))
        }
    }
}
