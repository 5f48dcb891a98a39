/*
 * Reads a JSON array of themes into ArrayList<Toplink.Theme>. The element type comes from
 * ThemesTypeToken because a Class cannot express it.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

internal class ThemesParser : Parser<ArrayList<Toplink.Theme>>() {
    override fun parse(inputStream: InputStream, contentLength: Long): ArrayList<Toplink.Theme> {
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(reader, ThemesTypeToken().type)
    }
}
