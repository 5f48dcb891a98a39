/*
 * Reads a JSON array from the stream into an Array of Platform with Gson; size is not used.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink.Platform

import java.io.InputStream

class PlatformsParser: Parser<Array<Platform>>() {
    override fun parse(inputStream: InputStream, size: Long): Array<Platform> {
        val reader = JsonReader(inputStream.reader())
        val gson = Gson()
        // Arrays keep their element type at runtime, so no TypeToken is needed.
        return gson.fromJson(reader, Array<Platform>::class.java)
    }
}
