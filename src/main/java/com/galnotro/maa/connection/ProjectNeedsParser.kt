/*
 * Reads a JSON array from the stream into an Array of ProjectNeed with Gson; size is not used.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink.ProjectNeed

import java.io.InputStream

class ProjectNeedsParser: Parser<Array<ProjectNeed>>() {
    override fun parse(inputStream: InputStream, size: Long): Array<ProjectNeed> {
        val gson = Gson()
        val reader = JsonReader(inputStream.reader())
        // Arrays keep their element type at runtime, so no TypeToken is needed.
        return gson.fromJson(reader, Array<ProjectNeed>::class.java)
    }
}
