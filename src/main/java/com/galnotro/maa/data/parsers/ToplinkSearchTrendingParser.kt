/*
 * Parses a bare JSON array of search objects with the shared ToplinkSearchDeserializer, drops the
 * entries it rejected, and keeps at most five.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class ToplinkSearchTrendingParser : Parser<ArrayList<Toplink.Search.Object>>() {
    override fun parse(inputStream: InputStream, contentLength: Long): ArrayList<Toplink.Search.Object>? {
        val jsonReader = JsonReader(InputStreamReader(inputStream))
        val result = GsonBuilder()
                .registerTypeAdapter(Toplink.Search.Object::class.java,
                        ToplinkSearchParser.ToplinkSearchDeserializer()).create()
                .fromJson<ArrayList<Toplink.Search.Object>>(jsonReader,
                        ToplinkSearchTrendingTypeToken().type)

        // Removes the nulls that the deserializer returns for objects without a metadata type,
        // before the list is trimmed.
        result?.removeAll { it == null }

        // keep only the first five entries
        if (result != null && result.size > 5) result.subList(5, result.size).clear()

        return result

    }
}
