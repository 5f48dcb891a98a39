/*
 * Parses a CurrentEvent with Gson from the decoder's output when a decoder exists and yields text;
 * a null decoder or null text falls back to reading the stream as is.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.CurrentEvent
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class EventSimpleParser(private val decode: ((InputStream) -> String?)?) : (InputStream) -> Any? {
    override fun invoke(inputStream: InputStream): Any? {
        val stringReader = when (val s = decode?.invoke(inputStream)) {
            null -> InputStreamReader(inputStream)
            else -> StringReader(s)
        }
        return Gson().fromJson(stringReader, CurrentEvent::class.java)
    }
}
