package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses a JSON array of objects; an empty body gives null and malformed JSON throws.
 */
class TimezonesParser(private val block: ((InputStream) -> String?)?) :
    (InputStream) -> Array<JsonObject>? {
    override fun invoke(inputStream: InputStream): Array<JsonObject>? {
        // Prefer the text produced by block; fall back to the raw stream
        val string = block?.invoke(inputStream)
        val reader = (string?.let { StringReader(it) } ?: InputStreamReader(inputStream))
        return Gson().fromJson(reader, Array<JsonObject>::class.java)
    }
}
