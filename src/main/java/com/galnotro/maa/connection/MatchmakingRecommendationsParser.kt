/*
 * Turns a JSON array response into Recommendation objects with default Gson reflection mapping.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class MatchmakingRecommendationsParser : Parser<Array<Recommendation>>() {

    override fun parse(inputStream: InputStream, size: Long): Array<Recommendation> {
        val reader = JsonReader(InputStreamReader(inputStream))
        // The size argument is ignored, and a new Gson instance is built on each call, so no state
        // is kept between parses.
        return Gson().fromJson(reader, Array<Recommendation>::class.java)
    }
}
