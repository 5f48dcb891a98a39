/*
 * Reads a JSON array from the stream into an array of Toplink.Project with Gson.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class SuggestedProjectsParser : Parser<Array<Toplink.Project>>() {

    override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Project> {
        val reader = JsonReader(InputStreamReader(inputStream))
        // Through a JsonReader, Gson stops after the first JSON value and does not check for text
        // after it.
        return Gson().fromJson<Array<Toplink.Project>>(reader, Array<Toplink.Project>::class.java)
    }
}
