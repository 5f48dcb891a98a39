/*
 * Parses a Toplink.Event.OpenRegistration with Gson and returns it with that concrete type; the
 * optional decoder's text is preferred, and a missing decoder or null text means the stream is
 * read directly.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class OpenRegistrationSimpleParser(private val decode: ((InputStream) -> String?)?) : (InputStream) -> Toplink.Event.OpenRegistration? {

    override fun invoke(inputStream: InputStream): Toplink.Event.OpenRegistration? {
        val reader = when (val s = decode?.invoke(inputStream)) {
            null -> InputStreamReader(inputStream)
            else -> StringReader(s)
        }
        return Gson().fromJson(reader, Toplink.Event.OpenRegistration::class.java)
    }
}
