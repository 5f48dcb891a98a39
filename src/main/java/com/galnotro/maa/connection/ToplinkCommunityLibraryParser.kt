/*
 * Turns a JSON array of community library documents into Array<Toplink.Library.Document>, with a
 * new Gson on each call, under the Parser contract.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

internal class ToplinkCommunityLibraryParser : Parser<Array<Toplink.Library.Document>>() {
    override fun parse(
        inputStream: InputStream,
        contentLength: Long
    ): Array<Toplink.Library.Document> {
        // The platform default charset decodes the bytes, and invalid JSON throws Gson's
        // JsonSyntaxException.
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(
            reader,
            Array<Toplink.Library.Document>::class.java
        )
    }
}
