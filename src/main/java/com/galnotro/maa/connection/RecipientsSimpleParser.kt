package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses an InputStream object holding Member data from an array as json.
 * If the block returns text, that text is parsed instead of the stream.
 */
class RecipientsSimpleParser(
    private val block: ((InputStream) -> String?)?
) : Function1<InputStream, Any?> {

    /**
     * If the block returns null, the stream is parsed from wherever the block left it. Callers
     * must cast the result.
     */
    override fun invoke(inputStream: InputStream) : Any? = Gson().fromJson(block?.invoke(inputStream)?.let { StringReader(it) } ?: InputStreamReader(inputStream), Array<Toplink.Member>::class.java)

}
