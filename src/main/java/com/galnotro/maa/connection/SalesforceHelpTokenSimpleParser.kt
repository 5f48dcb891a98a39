package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

/**
 * Parses a SalesforceHelpTokenResponse as json.
 * If the block returns text, that text is parsed instead of the stream.
 */
class SalesforceHelpTokenSimpleParser(
    private val block: ((InputStream) -> String?)?
) : Function1<InputStream, Any?> {

    /**
     * Parsing through a Reader makes Gson reject any text after the object, whether it comes from
     * the block or the stream.
     */
    override fun invoke(inputStream: InputStream) : Any? = Gson().fromJson(block?.invoke(inputStream)?.let { StringReader(it) } ?: InputStreamReader(inputStream), Toplink.SalesforceHelpTokenResponse::class.java)

}
