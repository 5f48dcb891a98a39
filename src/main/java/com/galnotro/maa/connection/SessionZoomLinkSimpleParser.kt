package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses a ZoomSessionLink as json.
 * If the block returns text, that text is parsed instead of the stream.
 */
class SessionZoomLinkSimpleParser(
    private val block: ((InputStream) -> String?)?
) : Function1<InputStream, Any?> {
    override fun invoke(inputStream: InputStream): Any? {
        // The stream is never closed here, even when the block's text is parsed instead. Its owner
        // must close it.
        return Gson().fromJson(
            block?.invoke(inputStream)?.let { StringReader(it) } ?: InputStreamReader(
                inputStream
            ), Toplink.ZoomSessionLink::class.java
        )
    }
}
