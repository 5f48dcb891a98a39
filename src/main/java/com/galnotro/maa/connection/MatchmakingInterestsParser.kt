/*
 * Turns a JSON array response into Interest objects using a default Gson instance, which maps
 * fields by name through reflection.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class MatchmakingInterestsParser : Parser<Array<Recommendation.Interest>>() {

    override fun parse(inputStream: InputStream, size: Long): Array<Recommendation.Interest> {
        val reader = JsonReader(InputStreamReader(inputStream))
        // The size argument is ignored, and a top-level JSON object instead of an array makes Gson
        // throw.
        return Gson().fromJson(reader, Array<Recommendation.Interest>::class.java)
    }


}
