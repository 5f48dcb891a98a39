/*
 * Handles a session-unsignup response without reading its body. When this parser's eventId matches
 * the current event, it deletes the local agendaItem row for sessionId. It then returns Unit.
 */
package com.galnotro.maa.connection

import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream

internal class UnsignupFromSessionParser(private val eventId: String?, private val eventsServiceManager: EventsServiceManager, private val sessionId: String?) : Parser<Any>() {
    override fun parse(inputStream: InputStream, size: Long): Any {
       deleteAgendaItem(inputStream, size)
       return Unit
    }

    private fun deleteAgendaItem(inputStream: InputStream, size: Long) {
        // Rows belonging to any other event are left untouched.
        if (eventId == eventsServiceManager.getCurrentEventId()) {
            DbProvider.getInstance().delete("agendaItem", "agendaItem_id=?", arrayOf(sessionId))
        }
    }
}
