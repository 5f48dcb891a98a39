/*
 * Reads a JSON array of programme sessions into Array<Toplink.Session>; an empty array in the body
 * yields an empty Kotlin array.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class ProgrammeParser : Parser<Array<Toplink.Session>>() {
    override fun parse(inputStream: InputStream, contentLength: Long): Array<Toplink.Session> {
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(reader, Array<Toplink.Session>::class.java)
    }
}
