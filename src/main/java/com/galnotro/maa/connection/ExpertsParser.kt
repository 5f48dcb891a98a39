/*
 * Parses a JSON array of Toplink.Member from the stream into an ArrayList.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

class ExpertsParser : Parser<ArrayList<Toplink.Member>>() {
    override fun parse(inputStream: InputStream, size: Long): ArrayList<Toplink.Member> {
        val reader = JsonReader(InputStreamReader(inputStream))
        // Passing ArrayList::class.java would lose the element type to erasure; the token's type
        // keeps it, so Gson builds Toplink.Member objects.
        val typeToken = ExpertsTypeToken()
        return Gson().fromJson(reader, typeToken.type)
    }
}
