/*
 * Decodes a JSON array body into an ArrayList of Toplink.Project; FeaturedProjectsType supplies
 * the generic type, since ArrayList::class.java alone would lose the Project element type to
 * erasure.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

class FeaturedProjectsParser : Parser<ArrayList<Toplink.Project>>() {

    override fun parse(inputStream: InputStream, contentLength: Long): ArrayList<Toplink.Project> {
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(reader, FeaturedProjectsType().type)
    }
}
