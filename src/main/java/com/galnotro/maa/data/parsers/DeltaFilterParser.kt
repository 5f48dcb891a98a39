package com.galnotro.maa.data.parsers

import com.google.gson.stream.JsonReader
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Reads a JSON array of {"id", "revision"} objects into records, the revision of each id; an id
 * repeated in the array keeps its last revision. The records add up over the pages of a request.
 */
class DeltaFilterParser : Parser<Unit>() {
    val records = HashMap<String, String?>()

    override fun parse(inputStream: InputStream, size: Long) {
        val reader = JsonReader(InputStreamReader(inputStream))
        reader.beginArray()
        while (reader.hasNext()) {
            var id: String? = null
            var revision: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> id = nextValueAsString(reader)
                    "revision" -> revision = nextValueAsString(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            id?.let { records[it] = revision }
        }
        reader.endArray()
    }
}
