package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.common.SessionStatus
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses an InputStream object holding SessionStatus data as json.
 * If the block returns text, that text is parsed instead of the stream.
 */
class SessionStatusSimpleParser(
    private val block: ((InputStream) -> String?)?
) : Function1<InputStream, Any?> {

    /**
     * Each call builds a new default Gson, so only default adapters and field naming apply.
     */
    override fun invoke(inputStream: InputStream) : Any? = Gson().fromJson(block?.invoke(inputStream)?.let { StringReader(it) } ?: InputStreamReader(inputStream), SessionStatus::class.java)

}
