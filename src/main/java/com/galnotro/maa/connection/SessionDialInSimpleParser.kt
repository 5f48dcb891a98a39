package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.common.DialIn
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses a DialIn.Result as json.
 * If the block returns text, that text is parsed instead of the stream.
 */
class SessionDialInSimpleParser(
    private val block: ((InputStream) -> String?)?
) : Function1<InputStream, Any?> {
    override fun invoke(inputStream: InputStream): Any? {
        // Malformed JSON throws JsonSyntaxException to the caller. Parsing through a Reader also
        // rejects any text after the object.
        return Gson().fromJson(
            block?.invoke(inputStream)?.let { StringReader(it) } ?: InputStreamReader(
                inputStream
            ), DialIn.Result::class.java
        )
    }
}
