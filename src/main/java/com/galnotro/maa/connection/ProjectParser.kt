/*
 * Deserializes one JSON object from the stream into a Project with Gson; size is not used.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink.Project

import java.io.InputStream

class ProjectParser: Parser<Project>() {
    override fun parse(inputStream: InputStream, size: Long): Project {
        val gson = Gson()
        val reader = JsonReader(inputStream.reader())
        return gson.fromJson(reader, Project::class.java)
    }
}
