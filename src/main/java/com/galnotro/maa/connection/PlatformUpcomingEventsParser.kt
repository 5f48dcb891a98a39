/*
 * Parses a JSON array from the stream into an ArrayList of Event with Gson; size is not used.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink.Event

import java.io.InputStream
import java.util.ArrayList

class PlatformUpcomingEventsParser: Parser<ArrayList<Event>>() {
    override fun parse(inputStream: InputStream, size: Long): ArrayList<Event> {
        val reader = JsonReader(inputStream.reader())
        val gson = Gson()
        // The TypeToken subclass keeps the Event element type, which a plain class literal would
        // erase.
        val listType = PlatformUpcomingEventsTypeToken().type
        return gson.fromJson(reader, listType)
    }
}
