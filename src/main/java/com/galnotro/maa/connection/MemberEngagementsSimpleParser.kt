/*
 * Reads one Toplink.Engagements object with Gson; if a decoder is given and returns text, that
 * text is parsed, otherwise the stream is read directly, and the result is returned as Any?.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class MemberEngagementsSimpleParser(private val decode: ((InputStream) -> String?)?) : (InputStream) -> Any? {
    override fun invoke(inputStream: InputStream): Any? {
        val reader = when (val s = decode?.invoke(inputStream)) {
            null -> InputStreamReader(inputStream)
            else -> StringReader(s)
        }
        return Gson().fromJson(reader, Toplink.Engagements::class.java)
    }
}
