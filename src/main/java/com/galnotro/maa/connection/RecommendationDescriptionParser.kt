/*
 * Streams a JSON object and returns its "description" member, or null when the member is absent.
 * Every other member is skipped whole.
 */
package com.galnotro.maa.connection

import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class RecommendationDescriptionParser : Parser<String?>() {

    override fun parse(inputStream: InputStream, size: Long): String? {
        val reader = JsonReader(InputStreamReader(inputStream))
        var description:String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()

            if ("description" == name) {
                // If "description" appears twice, the last value wins. A JSON null value makes
                // nextString throw instead of yielding null.
                description = reader.nextString()
            } else {
                reader.skipValue()
            }
        }

        // endObject checks that the object closed properly after the loop has used up every
        // member.
        reader.endObject()
        return description
    }
}
