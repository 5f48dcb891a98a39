package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses an InputStream object holding Session data from an array as json.
 * If the block returns text, that text is parsed instead of the stream.
 */
class RecommendedSessionsSimpleParser(private val block: ((InputStream) -> String?)?) : Function1<InputStream, Any?> {

    /**
     * An array class keeps its element type at runtime, so no TypeToken is needed. Empty input
     * yields null.
     */
    override fun invoke(inputStream: InputStream) : Any? = Gson().fromJson(block?.invoke(inputStream)?.let { StringReader(it) } ?: InputStreamReader(inputStream), Array<Toplink.Session>::class.java)

}
