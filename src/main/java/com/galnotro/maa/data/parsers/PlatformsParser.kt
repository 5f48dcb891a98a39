/*
 * Reads a JSON array of platform objects into the platform table and links each platform to its
 * related session ids in the platformSession table. While Gson parses one platform, the adapter
 * replaces platformSessions with the ids read from its relatedSessionIds array. The loop then
 * stamps those rows with the platform's id and clears the list before the next object.
 */
package com.galnotro.maa.data.parsers

import android.content.ContentValues
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.ContentValuesTypeAdapter
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbProvider
import java.io.InputStream
import java.io.InputStreamReader

class PlatformsParser : Parser<Unit>() {
    override fun parse(stream: InputStream, size: Long) = parsePlatforms(stream, size)

    protected fun parsePlatforms(inputStream: InputStream, size: Long) {
        var platformSessions = ArrayList<ContentValues>()
        val platformSession = mutableListOf<ContentValues>()
        val adapter: ContentValuesTypeAdapter = object : ContentValuesTypeAdapter(DB.Platform::class.java) {
            override fun parseArray(reader: JsonReader, name: String?, values: ContentValues?) {
                if (name == "relatedSessionIds") {
                    // Reassigns the captured variable, so the outer loop sees this list once
                    // fromJson returns.
                    platformSessions = getSessionIds(reader)
                } else {
                    super.parseArray(reader, name, values)
                }
            }
        }
        val reader = JsonReader(InputStreamReader(inputStream))
        val builder = GsonBuilder()
        builder.registerTypeAdapter(ContentValues::class.java, adapter)
        val gson = builder.create()

        val platforms = mutableListOf<ContentValues>()
        reader.beginArray()
        while (reader.hasNext()) {
            val platform = gson.fromJson<ContentValues>(reader, ContentValues::class.java)
            val platformId = platform.getAsString("platform_id")

            // A platform without relatedSessionIds finds the list empty after the previous clear
            // and adds no rows.
            platformSessions.forEach { session ->
                session.put("platformSession_platformId", platformId)
                platformSession += session
            }
            platformSessions.clear()

            platforms += platform
        }
        reader.endArray()

        DbProvider.getInstance().bulkInsert("platform", platforms)
        DbProvider.getInstance().bulkInsert("platformSession", platformSession)
    }

    /**
     * Expects the reader at the start of an array of strings; for example, ["s1","s2"] yields two
     * rows, each with only platformSession_sessionId set.
     */
    fun getSessionIds(reader: JsonReader): ArrayList<ContentValues> {
        val sessionIds = ArrayList<ContentValues>()
        reader.beginArray()
        while (reader.hasNext()) {
            val sessionId = reader.nextString()
            sessionIds += ContentValues().apply {
                put("platformSession_sessionId", sessionId)
            }
        }
        reader.endArray()
        return sessionIds
    }
}
