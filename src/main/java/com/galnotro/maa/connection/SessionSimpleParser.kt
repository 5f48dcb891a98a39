package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses an InputStream object holding Session data as json.
 * If the block returns text, that text is parsed instead of the stream.
 */
class SessionSimpleParser(private val block: ((InputStream) -> String?)?) : Function1<InputStream, Any?> {

    /**
     * Text from the block replaces the stream entirely. Otherwise Gson reads the stream, which is
     * not closed here.
     */
    override fun invoke(inputStream: InputStream) : Any? = Gson().fromJson(block?.invoke(inputStream)?.let { StringReader(it) } ?: InputStreamReader(inputStream), Toplink.Session::class.java)

}
