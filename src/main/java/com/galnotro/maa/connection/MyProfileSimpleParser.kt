/*
 * Deserializes a Profile with Gson and declares Profile? as its result type rather than Any?;
 * decoder text is parsed when present, else the raw stream.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.Profile
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class MyProfileSimpleParser(private val decode: ((InputStream) -> String?)?) : (InputStream) -> Profile? {
    override fun invoke(inputStream: InputStream): Profile? {
        val reader = when (val s = decode?.invoke(inputStream)) {
            null -> InputStreamReader(inputStream)
            else -> StringReader(s)
        }
        return Gson().fromJson(reader, Profile::class.java)
    }
}
