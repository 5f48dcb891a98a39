/*
 * Reads one JSON object into Toplink.Event; a top-level array or a malformed body makes Gson throw
 * JsonSyntaxException.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

internal class ToplinkEventParser : Parser<Toplink.Event>() {
    override fun parse(inputStream: InputStream, contentLength: Long): Toplink.Event {
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(reader, Toplink.Event::class.java)
    }
}
