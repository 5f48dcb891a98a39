/*
 * Decodes a JSON array of event logistics into Array<Toplink.Logistic>, invoked as a function on
 * the response stream.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class ToplinkEventLogisticsParser(private val block: ((InputStream) -> String?)?) :
    (InputStream) -> Array<Toplink.Logistic>? {
    override fun invoke(inputStream: InputStream): Array<Toplink.Logistic>? {
        // Prefer the text produced by block; fall back to the raw stream
        val string = block?.invoke(inputStream)
        // For example, a block that returns "[]" gives an empty array, while returning null falls
        // back to the stream.
        val reader = (string?.let { StringReader(it) } ?: InputStreamReader(inputStream))
        return Gson().fromJson(reader, Array<Toplink.Logistic>::class.java)
    }
}
