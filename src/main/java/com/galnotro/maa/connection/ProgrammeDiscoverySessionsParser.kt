/*
 * Turns a JSON array read from the stream into a list of Toplink.Session through Gson.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

/**
 * Parses an InputStream object holding a list of Session data as json
 */
class ProgrammeDiscoverySessionsParser : Parser<ArrayList<Toplink.Session>>() {

    override fun parse(inputStream: InputStream, size: Long): ArrayList<Toplink.Session> {
        val reader = JsonReader(InputStreamReader(inputStream))
        // The TypeToken subclass keeps the Session element type, which would be lost to erasure
        // with a plain class object.
        val type = ProgrammeDiscoverySessionsTypeToken().type

        return Gson().fromJson(reader, type)
    }
}
