/*
 * Parses a JSON array of Toplink.Member with Gson, preferring non-null text from the optional
 * decoder over the raw stream; callers receive the array typed as Any? and must cast it.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class MeetingDelegatesSimpleParser(private val decode: ((InputStream) -> String?)?) : (InputStream) -> Any? {
    override fun invoke(inputStream: InputStream): Any? {
        val reader = when (val s = decode?.invoke(inputStream)) {
            null -> InputStreamReader(inputStream)
            else -> StringReader(s)
        }
        return Gson().fromJson(reader, Array<Toplink.Member>::class.java)
    }
}
