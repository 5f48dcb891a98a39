/*
 * Decodes a JSON array of event co-chairs into Array<Toplink.Member>; instances are invoked
 * directly as functions.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class ToplinkEventCoChairsParser(private val block: ((InputStream) -> String?)?) :
    (InputStream) -> Array<Toplink.Member>? {
    override fun invoke(inputStream: InputStream): Array<Toplink.Member>? {
        // Prefer the text produced by block; fall back to the raw stream
        val string = block?.invoke(inputStream)
        // If block is null or returns null, Gson reads the stream; if block returns an empty
        // string, the result is null.
        val reader = (string?.let { StringReader(it) } ?: InputStreamReader(inputStream))
        return Gson().fromJson(reader, Array<Toplink.Member>::class.java)
    }
}
