/*
 * Deserializes a search response into Programme.Result. Each Toplink.Search.Object field inside it
 * goes through ToplinkSearchDeserializer, while every other type uses default reflection.
 */
package com.galnotro.maa.connection

import com.google.gson.GsonBuilder
import com.galnotro.maa.data.parsers.ToplinkSearchParser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

object SearchProjectSessionsParser : (InputStream) -> Programme.Result {

    override fun invoke(it: InputStream): Programme.Result {
        // The adapter is registered for that exact class, so Gson does not apply it to subclasses
        // of Toplink.Search.Object.
        val gson = GsonBuilder()
            .registerTypeAdapter(
                Toplink.Search.Object::class.java,
                ToplinkSearchParser.ToplinkSearchDeserializer()
            )
            .create()

        return gson.fromJson(InputStreamReader(it), Programme.Result::class.java)
    }
}
