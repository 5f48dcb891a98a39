/*
 * Deserialises a JSON array of members into Array<Toplink.Member>. The reader is built over the
 * raw stream and uses the platform default charset.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class ParticipantsMembersParser : Parser<Array<Toplink.Member>>() {
    override fun parse(inputStream: InputStream, contentLength: Long): Array<Toplink.Member> {
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(reader, Array<Toplink.Member>::class.java)
    }
}
