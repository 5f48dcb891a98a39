/*
 * Maps a JSON array response to Array<Toplink.Track>; Gson builds each element from the array
 * class's component type.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class NewTracksParser : Parser<Array<Toplink.Track>>() {
    override fun parse(inputStream: InputStream, contentLength: Long): Array<Toplink.Track> {
        val reader = JsonReader(InputStreamReader(inputStream))
        // Malformed JSON surfaces as Gson's unchecked JsonSyntaxException.
        return Gson().fromJson(reader, Array<Toplink.Track>::class.java)
    }
}
