/*
 * Parses a JSON array from the stream into an ArrayList of Community with Gson; size is not used.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink.Community

import java.io.InputStream
import java.util.ArrayList

class PlatformRelatedCommunitiesParser: Parser<ArrayList<Community>>() {
    override fun parse(inputStream: InputStream, size: Long): ArrayList<Community> {
        val reader = JsonReader(inputStream.reader())
        val gson = Gson()
        // The TypeToken subclass keeps the Community element type, which a plain class literal
        // would erase.
        val listType = PlatformRelatedCommunitiesTypeToken().type
        return gson.fromJson(reader, listType)
    }
}
