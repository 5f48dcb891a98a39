/*
 * Parses the whole response into a JSON tree and returns the top-level "message" member as a
 * string. It returns null when the root is not an object or has no such key.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class PerformCommunitySessionActionParser: Parser<String?>() {

    override fun parse(inputStream: InputStream, size: Long): String? {
        val rootElement = Gson().fromJson(InputStreamReader(inputStream),
            JsonElement::class.java) as? JsonElement

        // A "message" that is JSON null, an object or an array makes asString throw instead of
        // returning null.
        return rootElement?.let { nullSafeRoot ->
            (nullSafeRoot as? JsonObject)?.let { nonNullRootObject ->
                nonNullRootObject["message"]?.asString
            }
        }
    }
}
