/*
 * Reads a JSON array of matchmaking actions from the stream into
 * Array<Recommendation.Interest.Action>, with a fresh Gson on each call.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

internal class MatchmakingActionsParser : Parser<Array<Recommendation.Interest.Action>>() {
    override fun parse(inputStream: InputStream, contentLength: Long): Array<Recommendation.Interest.Action> {
        val reader = JsonReader(InputStreamReader(inputStream))
        // If the body's top level is a JSON object instead of an array, Gson throws
        // JsonSyntaxException.
        return Gson().fromJson(reader, Array<Recommendation.Interest.Action>::class.java)
    }
}
