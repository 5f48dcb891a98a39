/*
 * Parses a JSON array of agenda items into agendaItem rows and collects each item's nested roles
 * into role rows along the way. AgendaItemTypeAdapter does the per-item work. It flattens the
 * event object into agendaItem_event* columns, and it tags each role with its item's id before
 * appending it to its roles list. parse inserts the items and then the roles from that same
 * adapter, so the roles can only be read after Gson has finished.
 */
package com.galnotro.maa.data.parsers

import android.content.ContentValues
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.ContentValuesTypeAdapter
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbProvider
import java.io.InputStream
import java.io.InputStreamReader

class AgendaItemParser : Parser<Unit>() {
    private val type = object : TypeToken<ArrayList<ContentValues>>() {}.type

    override fun parse(inputStream: InputStream, size: Long) {
        val agendaItemTypeAdapter = AgendaItemTypeAdapter()
        val gson = GsonBuilder()
                .registerTypeAdapter(ContentValues::class.java,
                        agendaItemTypeAdapter).create()
        // Parsing finishes before any delete, so a malformed response throws here with the table
        // still intact.
        val records = gson.fromJson<ArrayList<ContentValues>>(InputStreamReader(inputStream), type)
        // The flag is reset after one delete, so later calls append to agendaItem instead of
        // wiping it again.
        if (shouldDeleteExistingDataFromDB) {
            DbProvider.getInstance().delete("agendaItem", null, null)
            shouldDeleteExistingDataFromDB = false
        }
        DbProvider.getInstance().bulkInsert("agendaItem", records)
        // The role table is never cleared here, and the roles list is complete only because
        // fromJson has already run the adapter over every item.
        DbProvider.getInstance().bulkInsert("role", agendaItemTypeAdapter.roles)
    }

    class AgendaItemTypeAdapter : ContentValuesTypeAdapter(DB.AgendaItem::class.java) {
        val roles = ArrayList<ContentValues>()
        private val type = object : TypeToken<ArrayList<ContentValues>>() {}.type

        override fun parseObject(reader: JsonReader, name: String?, record: ContentValues?) {
            if (name == "event")
                record?.let {
                    parseEvent(reader, it)
                }
            else
                super.parseObject(reader, name, record)
        }

        override fun parseArray(reader: com.google.gson.stream.JsonReader, name: String?, record: ContentValues?) {
            if (name == "roles") {
                // The id is read from the record when the roles key is reached, so roles are kept
                // only if agendaItem_id is already in the record; otherwise the whole array is
                // skipped.
                record?.getAsString("agendaItem_id")?.let { agendaItemId ->
                    val gson = GsonBuilder()
                            .registerTypeAdapter(ContentValues::class.java,
                                    ContentValuesTypeAdapter(DB.AgendaItem.Role::class.java)).create()
                    val _roles = gson.fromJson<ArrayList<ContentValues>>(reader, type)
                    _roles.forEach {
                        it.put("role_agendaItemId", agendaItemId)
                    }
                    roles.addAll(_roles)
                } ?: reader.skipValue()
            } else
                super.parseArray(reader, name, record)
        }
    }

    companion object {
        var shouldDeleteExistingDataFromDB = false

        private fun parseEvent(reader: JsonReader, record: ContentValues) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "timezone" -> record.put("agendaItem_eventTimezone", nextValueAsString(reader))
                    "timezoneOffset" -> record.put("agendaItem_eventTimezoneOffset", nextValueAsString(reader))
                    "format" -> record.put("agendaItem_eventFormat", nextValueAsString(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }
}
