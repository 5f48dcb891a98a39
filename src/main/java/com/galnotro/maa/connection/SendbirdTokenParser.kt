/*
 * Reads a single JSON object from the stream into a Toplink.SendbirdToken with Gson.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Parses an InputStream object holding SendbirdToken data as json
 */
class SendbirdTokenParser : Parser<Toplink.SendbirdToken>() {

    override fun parse(inputStream: InputStream, size: Long): Toplink.SendbirdToken {
        val reader = JsonReader(InputStreamReader(inputStream))

        // Gson fills fields by reflection, matching JSON keys to field names by default, and skips
        // keys with no matching field.
        return Gson().fromJson<Toplink.SendbirdToken>(reader, Toplink.SendbirdToken::class.java)
    }
}
