/*
 * Parses a JSON array from the stream into an ArrayList of Member with Gson; size is not used.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink.Member

import java.io.InputStream
import java.util.ArrayList

class PlatformExpertsParser: Parser<ArrayList<Member>>() {
    override fun parse(inputStream: InputStream, size: Long): ArrayList<Member> {
        val reader = JsonReader(inputStream.reader())
        val gson = Gson()
        // The TypeToken subclass keeps the generic element type, which ArrayList::class.java would
        // lose to erasure.
        val listType = PlatformExpertsTypeToken().type
        return gson.fromJson(reader, listType)
    }
}
