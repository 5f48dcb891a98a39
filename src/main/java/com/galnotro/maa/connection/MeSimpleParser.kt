/*
 * Deserializes a User.Me with Gson, parsing the optional decoder's text when it returns some and
 * the raw stream otherwise; the object is returned typed only as Any?.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.User
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class MeSimpleParser(private val decode: ((InputStream) -> String?)?) : (InputStream) -> Any? {
    override fun invoke(inputStream: InputStream): Any? {
        val stringReader = when (val s = decode?.invoke(inputStream)) {
            null -> InputStreamReader(inputStream)
            else -> StringReader(s)
        }
        return Gson().fromJson(stringReader, User.Me::class.java)
    }
}
