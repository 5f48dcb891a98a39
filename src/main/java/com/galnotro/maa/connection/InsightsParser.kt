/*
 * Reads a JSON array of Toplink.Topic with Gson; the array class keeps its element type at
 * runtime, so no TypeToken is required here.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class InsightsParser : Parser<Array<Toplink.Topic>>() {
    override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Topic> {
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson<Array<Toplink.Topic>>(reader, Array<Toplink.Topic>::class.java)
    }
}
