/*
 * Reads a JSON array from the stream into an array of Toplink.Member with Gson.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class RecipientSearchParser : Parser<Array<Toplink.Member>>() {

    override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Member> {
        val reader = JsonReader(InputStreamReader(inputStream))

        // An array class keeps its element type at runtime, so no TypeToken is needed here.
        return Gson().fromJson<Array<Toplink.Member>>(
                reader,
                Array<Toplink.Member>::class.java
        )
    }
}
