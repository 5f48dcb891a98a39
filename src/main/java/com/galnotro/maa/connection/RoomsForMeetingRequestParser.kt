/*
 * Reads a JSON array from the stream into an array of Toplink.BilateralRoom.
 */
package com.galnotro.maa.connection

import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class RoomsForMeetingRequestParser : Parser<Array<Toplink.BilateralRoom>>() {

    override fun parse(inputStream: InputStream, size: Long): Array<Toplink.BilateralRoom> {
        val reader = JsonReader(InputStreamReader(inputStream))

        // A builder with no options set gives the same settings as a plain Gson().
        val gson = GsonBuilder().create()

        return gson.fromJson(reader, Array<Toplink.BilateralRoom>::class.java)
    }
}
