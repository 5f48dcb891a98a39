/*
 * Reads a JSON body into EventsServiceManager.Version through Gson; unlike most parsers here the
 * declared result is nullable, so callers have to accept a null value.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class AppUpdateInfoParser : Parser<EventsServiceManager.Version>() {

    override fun parse(inputStream: InputStream, contentLength: Long): EventsServiceManager.Version? {
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(reader, EventsServiceManager.Version::class.java)
    }
}
