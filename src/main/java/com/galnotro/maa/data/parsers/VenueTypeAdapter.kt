/*
 * Extends the ContentValues adapter for venues so that a "floorLevels" array is not stored in the
 * venue's values. Each of its objects is parsed into separate ContentValues and appended to a
 * caller-owned list. Every other array field goes to the superclass.
 */
package com.galnotro.maa.data.parsers

import android.content.ContentValues
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.galnotro.maa.data.ContentValuesTypeAdapter
import com.galnotro.maa.data.db.DB
import java.io.IOException

/**
 * tmpFloorLevels is shared with VenuesParser, which reads and clears it after each venue.
 */
class VenueTypeAdapter(private val tmpFloorLevels: ArrayList<ContentValues>, c: Class<DB.Venue>) : ContentValuesTypeAdapter(c) {
    @Throws(IOException::class)
    override fun parseArray(reader: JsonReader, field: String?, value: ContentValues?) {
        if (field == "floorLevels") {
            // A fresh adapter and Gson are built each time a venue has floor levels.
            val floorLevelTypeAdapter = ContentValuesTypeAdapter(DB.FloorLevel::class.java)
            val gson = GsonBuilder().registerTypeAdapter(ContentValues::class.java, floorLevelTypeAdapter).create()
            reader.beginArray()
            // Reads objects only. endArray then expects the array to close right after the last
            // object.
            while (reader.peek() == JsonToken.BEGIN_OBJECT) {
                val floorLevel = gson.fromJson<ContentValues>(reader, ContentValues::class.java)
                tmpFloorLevels.add(floorLevel)
            }
            reader.endArray()
        } else
            super.parseArray(reader, field, value)
    }
}
