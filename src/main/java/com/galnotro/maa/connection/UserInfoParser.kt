package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses one member object; the optional block may supply the body text, otherwise the stream is
 * read.
 */
class UserInfoParser(private val block: ((InputStream) -> String?)?) :
    (InputStream) -> Toplink.Member? {
    override fun invoke(inputStream: InputStream): Toplink.Member? {
        // Prefer the text produced by block; fall back to the raw stream
        val string = block?.invoke(inputStream)
        val reader = (string?.let { StringReader(it) } ?: InputStreamReader(inputStream))
        return Gson().fromJson(reader, Toplink.Member::class.java)
    }
}
