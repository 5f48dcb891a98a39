/*
 * Streams a JSON array of organisers, storing each as an organiser row and each entry of its
 * organisedSessions array as a linked organiserSession row. The adapter fills the shared
 * organiserSessions list while one organiser is read. The loop then stamps that organiser's id on
 * those entries, moves them to allOrganiserSessions and clears the list before the next read.
 */
package com.galnotro.maa.data.parsers

import android.content.ContentValues
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.galnotro.maa.data.ContentValuesTypeAdapter
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbProvider
import java.io.InputStream
import java.io.InputStreamReader

class OrganisersParser : Parser<Unit>() {
    override fun parse(inputStream: InputStream, size: Long) {
        val organiserSessions = ArrayList<ContentValues>()
        val allOrganiserSessions = ArrayList<ContentValues>()
        val typeAdapter = object : ContentValuesTypeAdapter(DB.Organiser::class.java) {
            public override fun parseArray(reader: JsonReader, name: String?, record: ContentValues?) {
                if (name == "organisedSessions") {
                    reader.apply {
                        beginArray()
                        while (hasNext()) {
                            val organiserSession = ContentValues()
                            when {
                                peek() != JsonToken.NULL -> organiserSession.put("organiserSession_sessionId", nextString())
                                else -> skipValue()
                            }
                            organiserSessions.add(organiserSession)
                        }
                        endArray()
                    }
                } else
                    super.parseArray(reader, name, record)
            }
        }
        val reader = com.google.gson.stream.JsonReader(InputStreamReader(inputStream))
        val records = ArrayList<ContentValues>()
        val gson = GsonBuilder().registerTypeAdapter(ContentValues::class.java, typeAdapter).create()
        reader.beginArray()
        while (reader.hasNext()) {
            // Reading one record runs parseArray, which refills organiserSessions with just this
            // organiser's sessions.
            val record = gson.fromJson<ContentValues>(reader, ContentValues::class.java)
            val organiserId = record.getAsString("organiser_id")
            organiserSessions.forEach {
                it.put("organiserSession_organiserId", organiserId)
                allOrganiserSessions.add(it)
            }
            // Without this clear, the next organiser would also receive these sessions,
            // overwriting their organiser id and adding them twice.
            organiserSessions.clear()
            records.add(record)
        }
        reader.endArray()
        // For example, two organisers with two and one sessions give two organiser rows and three
        // organiserSession rows; nothing is deleted first.
        DbProvider.getInstance().bulkInsert("organiser", records)
        DbProvider.getInstance().bulkInsert("organiserSession", allOrganiserSessions)
    }
}
