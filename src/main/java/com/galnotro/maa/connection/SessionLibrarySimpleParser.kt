package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses an InputStream object holding Library document data
 * from an array as json.
 * If the block returns text, that text is parsed instead of the stream.
 */
class SessionLibrarySimpleParser(
    private val block: ((InputStream) -> String?)?
) : Function1<InputStream, Any?> {

    /**
     * The top-level JSON must be an array, or JsonSyntaxException is thrown. The array class keeps
     * the Document element type.
     */
    override fun invoke(inputStream: InputStream) : Any? = Gson().fromJson(block?.invoke(inputStream)?.let { StringReader(it) } ?: InputStreamReader(inputStream), Array<Toplink.Library.Document>::class.java)

}
