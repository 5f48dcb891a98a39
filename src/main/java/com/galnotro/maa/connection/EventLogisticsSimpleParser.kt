/*
 * Builds a Profile.Logistics from a response with Gson; a supplied decode function's text is
 * parsed when it is non-null, otherwise the raw stream is read directly.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.Profile
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class EventLogisticsSimpleParser(private val decode: ((InputStream) -> String?)?) : (InputStream) -> Any? {
    override fun invoke(inputStream: InputStream): Any? {
        val stringReader = when (val s = decode?.invoke(inputStream)) {
            null -> InputStreamReader(inputStream)
            else -> StringReader(s)
        }
        return Gson().fromJson(stringReader, Profile.Logistics::class.java)
    }
}
