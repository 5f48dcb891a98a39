/*
 * Decodes a JSON array of event library documents into Array<Toplink.Library.Document>; instances
 * act as functions of the response stream.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class ToplinkEventLibraryParser(private val block: ((InputStream) -> String?)?) :
    (InputStream) -> Array<Toplink.Library.Document>? {
    override fun invoke(inputStream: InputStream): Array<Toplink.Library.Document>? {
        // Prefer the text produced by block; fall back to the raw stream
        val string = block?.invoke(inputStream)
        // Text from block wins; a null block or a null result leaves Gson reading the raw stream.
        val reader = (string?.let { StringReader(it) } ?: InputStreamReader(inputStream))
        return Gson().fromJson(reader, Array<Toplink.Library.Document>::class.java)
    }
}
