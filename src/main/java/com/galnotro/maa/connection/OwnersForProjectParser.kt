/*
 * Reads a JSON array from the stream into an Array of Organization with Gson; size is not used.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink.Organization

import java.io.InputStream

class OwnersForProjectParser: Parser<Array<Organization>>() {
    override fun parse(inputStream: InputStream, size: Long): Array<Organization> {
        val reader = JsonReader(inputStream.reader())
        val gson = Gson()
        // An array class literal is enough here because arrays keep their element type at runtime.
        return gson.fromJson(reader, Array<Organization>::class.java)
    }
}
