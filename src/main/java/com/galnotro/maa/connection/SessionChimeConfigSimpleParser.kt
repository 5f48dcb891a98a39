package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses a ChimeSessionJson as json.
 * If the block returns text, that text is parsed instead of the stream.
 */
class SessionChimeConfigSimpleParser(
    private val block: ((InputStream) -> String?)?
) : Function1<InputStream, Any?> {
    override fun invoke(inputStream: InputStream): Any? {
        // When the block returns a string, that string is parsed in place of the stream, and the
        // stream's remaining bytes are ignored.
        return Gson().fromJson(
            block?.invoke(inputStream)?.let { StringReader(it) } ?: InputStreamReader(
                inputStream
            ), Toplink.ChimeSessionJson::class.java
        )
    }


}
