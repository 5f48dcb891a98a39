package com.galnotro.maa.connection

import android.util.Log

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.common.readText
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink.Project

import java.io.InputStream
import java.io.StringReader
import java.util.ArrayList

class PlatformProjectsParser: Parser<ArrayList<Project>>() {
    override fun parse(inputStream: InputStream, size: Long): ArrayList<Project> {
        // The stream can only be read once, so the logged text is also what gets parsed
        val text = inputStream.readText()
        // The whole response body is held in memory and written to the debug log.
        Log.d("PLATFORM", text)
        // This parses the buffered text, because the stream is already used up.
        val reader = JsonReader(StringReader(text))
        val gson = Gson()
        val listType = PlatformProjectsTypeToken().type
        return gson.fromJson(reader, listType)
    }
}
