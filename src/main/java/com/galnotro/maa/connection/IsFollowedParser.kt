/*
 * Decodes a JSON array into Toplink.Flag values. Because the class is a function type, an instance
 * is called directly as parser(stream).
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

internal class IsFollowedParser(private val block: ((InputStream) -> String?)?) :
    (InputStream) -> Array<Toplink.Flag>? {
    override fun invoke(inputStream: InputStream): Array<Toplink.Flag>? {
        // Prefer the text produced by block; fall back to the raw stream
        val string = block?.invoke(inputStream)
        // For example, a block that returns "[]" gives an empty array, while a null block leaves
        // Gson reading the stream directly.
        val reader = (string?.let { StringReader(it) } ?: InputStreamReader(inputStream))
        return Gson().fromJson(reader, Array<Toplink.Flag>::class.java)
    }
}
