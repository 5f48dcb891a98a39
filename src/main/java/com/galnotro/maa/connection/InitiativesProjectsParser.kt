/*
 * Deserialises a JSON array of topics from the response stream into Array<Toplink.Topic>, using a
 * new Gson instance on each call under the Parser base contract.
 */
package com.galnotro.maa.connection

import android.util.Log
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.common.readText
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

internal class InitiativesProjectsParser : Parser<Array<Toplink.Topic>>() {
    @Throws(IOException::class)
    override fun parse(inputStream: InputStream, contentLength: Long): Array<Toplink.Topic> {
        // No charset is given, so the bytes are decoded with the platform default charset.
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(reader, Array<Toplink.Topic>::class.java)
    }
}
