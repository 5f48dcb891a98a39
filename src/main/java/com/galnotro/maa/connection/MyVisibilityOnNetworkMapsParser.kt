/*
 * Reads one JSON object from the response into a Toplink.Coordinate, mapping fields by name
 * through reflection.
 */
package com.galnotro.maa.connection

import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class MyVisibilityOnNetworkMapsParser : Parser<Toplink.Coordinate>() {

    override fun parse(inputStream: InputStream, size: Long): Toplink.Coordinate {
        val reader = JsonReader(InputStreamReader(inputStream))
        // A builder with nothing registered gives the same defaults as Gson(), so no custom
        // adapters take part in this parse.
        val gson = GsonBuilder().create()
        val result = gson.fromJson<Toplink.Coordinate>(reader, Toplink.Coordinate::class.java)
        return result
    }
}
