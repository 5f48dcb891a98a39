/*
 * Deserializes one JSON object with Gson into the PE holder, then inserts it through DbProvider as
 * a row in the agendaItem table, with its entity type set to personal_entry. parse only delegates
 * to parseEntry and returns nothing, and size is not used.
 */
package com.galnotro.maa.data.parsers

import android.content.ContentValues

import com.google.gson.Gson
import com.galnotro.maa.data.db.DbProvider

import java.io.InputStream
import java.io.InputStreamReader

class PersonalEntryParser : Parser<Unit>() {
    override fun parse(inputStream: InputStream, size: Long) {
        parseEntry(inputStream, size)
    }

    class PE {
        /**
         * The fields are vals with null defaults, and Gson fills them by reflection from JSON keys
         * of the same name.
         */
        val id: String? = null
        val subject: String? = null
        val body: String? = null
        val startDatetime: String? = null
        val endDatetime: String? = null
        val fullLocation: String? = null
    }

    protected fun parseEntry(inputStream: InputStream, size: Long) {
        val pe = Gson().fromJson<PE>(InputStreamReader(inputStream), PE::class.java)

        // Gson returns null for an empty stream, and then nothing is inserted; missing fields are
        // stored as null columns.
        pe?.apply {
            val cValues = ContentValues().apply {
                put("agendaItem_id", id)
                put("agendaItem_name", subject)
                put("agendaItem_description", body)
                put("agendaItem_startDatetime", startDatetime)
                put("agendaItem_endDatetime", endDatetime)
                put("agendaItem_fullLocation", fullLocation)
                put("agendaItem_entityType", "personal_entry")
            }

            DbProvider.getInstance().insert("agendaItem", cValues)
        }
    }
}
