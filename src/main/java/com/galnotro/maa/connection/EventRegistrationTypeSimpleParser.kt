/*
 * Returns the response as an untyped Gson JsonArray for the caller to interpret; non-null text
 * from the optional decoder is parsed, else the stream itself.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.JsonArray
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class EventRegistrationTypeSimpleParser(private val decode: ((InputStream) -> String?)?) : (InputStream) -> Any? {
    override fun invoke(inputStream: InputStream): Any? {
        val stringReader = when (val s = decode?.invoke(inputStream)) {
            null -> InputStreamReader(inputStream)
            else -> StringReader(s)
        }
        return Gson().fromJson(stringReader, JsonArray::class.java)
    }
}
