/*
 * Reads a JSON response body into a single Recommendation.Interest with a new Gson instance, so
 * the class can serve wherever a Parser of that type is needed; the size argument is not used.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

internal class InterestInsightsParser : Parser<Recommendation.Interest>() {
    override fun parse(inputStream: InputStream, size: Long): Recommendation.Interest {
        val jsonReader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson<Recommendation.Interest>(jsonReader, Recommendation.Interest::class.java)
    }
}
