/*
 * Reads one JSON object from the response into a single Interest, using default Gson reflection
 * mapping. The size argument is ignored.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class RegisterInterestInsightsParser : Parser<Recommendation.Interest>() {

    override fun parse(inputStream: InputStream, size: Long): Recommendation.Interest {
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(reader, Recommendation.Interest::class.java)
    }


}
