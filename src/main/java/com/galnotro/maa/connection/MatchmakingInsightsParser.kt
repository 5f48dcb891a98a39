/*
 * Turns a JSON array response into Insight objects using a default Gson instance, which maps JSON
 * fields onto Insight properties by name through reflection.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class MatchmakingInsightsParser : Parser<Array<Recommendation.Interest.Insight>>() {

    override fun parse(
        inputStream: InputStream,
        size: Long
    ): Array<Recommendation.Interest.Insight> {
        val reader = JsonReader(InputStreamReader(inputStream))
        // The size argument is never read, and Gson reads the stream only as far as the end of the
        // top-level array.
        return Gson().fromJson(reader, Array<Recommendation.Interest.Insight>::class.java)
    }


}
