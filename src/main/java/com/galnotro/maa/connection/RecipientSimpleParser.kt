/*
 * Converts an input stream into a Recipient with Gson, optionally letting the supplied block
 * extract the JSON text first.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink.Recipient

import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class RecipientSimpleParser(private val block: ((inputStream: InputStream) -> String?)?) : (InputStream) -> Recipient? {
    override operator fun invoke(inputStream: InputStream): Recipient? {
        val json = block?.invoke(inputStream)
        // If block is null or returns null, Gson reads the stream itself, so it gets whatever the
        // block has not already consumed.
        val reader = json?.let { StringReader(json) } ?: InputStreamReader(inputStream)
        return Gson().fromJson(reader, Recipient::class.java)
    }
}
