package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses the body as a generic JSON object; the result is null when the body is empty.
 */
class TempSingleSignOnTokenParser(private val block: ((InputStream) -> String?)?) :
    (InputStream) -> JsonObject? {
    override fun invoke(inputStream: InputStream): JsonObject? {
        // Prefer the text produced by block; fall back to the raw stream
        val string = block?.invoke(inputStream)
        val reader = (string?.let { StringReader(it) } ?: InputStreamReader(inputStream))
        return Gson().fromJson(reader, JsonObject::class.java)
    }
}
