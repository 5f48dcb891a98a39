/*
 * Deserializes the whole stream as one Toplink.EventStatistics JSON object through a streaming
 * JsonReader; the size argument plays no part in parsing.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class EventStatisticsParser : Parser<Toplink.EventStatistics>() {
    override fun parse(inputStream: InputStream, size: Long): Toplink.EventStatistics {
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(reader, Toplink.EventStatistics::class.java)
    }
}
