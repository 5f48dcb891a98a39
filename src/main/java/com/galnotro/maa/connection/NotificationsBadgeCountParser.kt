/*
 * Streams a single JSON object and pulls out its "count" member as an Int, skipping every other
 * member. It returns 0 when the key is absent.
 */
package com.galnotro.maa.connection

import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class NotificationsBadgeCountParser : Parser<Int>() {

    override fun parse(inputStream: InputStream, size: Long): Int {
        var count = 0

        val reader = JsonReader(InputStreamReader(inputStream))
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if(key == "count") {
                // nextString also accepts a JSON number, so {"count": 3} and {"count": "3"} both
                // give 3. A non-numeric string makes toInt throw.
                val result = reader.nextString()
                if (result != null) {
                    count = result.toInt()
                }
            } else {
                // Skipping the whole value, nested objects included, keeps the reader on the next
                // member name.
                reader.skipValue()
            }
        }
        reader.endObject()
        reader.close()
        return count
    }
}
