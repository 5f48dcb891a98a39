/*
 * Streams a JSON array of venues, turning each into ContentValues through VenueTypeAdapter. Each
 * venue's floor levels are collected and tagged with its id. Both tables are bulk-inserted only
 * after the whole array has been read.
 */
package com.galnotro.maa.data.parsers

import android.content.ContentValues
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbProvider
import java.io.InputStream
import java.io.InputStreamReader

class VenuesParser : Parser<Any>() {
    /**
     * Nothing is returned, because the results are written to the database instead.
     */
    override fun parse(inputStream: InputStream, l: Long) {

        // Gathers floor levels across all venues, while tmpFloorLevels holds only those of the
        // current venue.
        val floorLevels = ArrayList<ContentValues>()
        // filled by the adapter with the floor levels of the venue being read
        val tmpFloorLevels = ArrayList<ContentValues>()
        val venueTypeAdapter = VenueTypeAdapter(tmpFloorLevels, DB.Venue::class.java)

        val jsonReader = JsonReader(InputStreamReader(inputStream))
        val gson = GsonBuilder().registerTypeAdapter(ContentValues::class.java, venueTypeAdapter).create()
        val venues = ArrayList<ContentValues>()

        jsonReader.run {
            beginArray()
            while (peek() == JsonToken.BEGIN_OBJECT) {
                val venue = gson.fromJson<ContentValues>(this, ContentValues::class.java)
                venues.add(venue)
                // Must run right after this venue is parsed and before the next one, because the
                // adapter fills the same shared list. For example, a venue with "venue_id" 7
                // stamps "7" on each of its floor levels.
                tmpFloorLevels.forEach { floorLevel ->
                    floorLevel.put("floorLevel_venueId", venue.getAsString("venue_id"))
                    floorLevels.add(floorLevel)
                }
                // Clearing keeps the next venue's floor levels from also receiving this venue's
                // id.
                tmpFloorLevels.clear()
            }
            endArray()

            // Venues are inserted before floor levels, and an exception while reading leaves both
            // tables untouched.
            DbProvider.getInstance().bulkInsert("venue", venues)
            DbProvider.getInstance().bulkInsert("floorLevel", floorLevels)
        }
    }
}
