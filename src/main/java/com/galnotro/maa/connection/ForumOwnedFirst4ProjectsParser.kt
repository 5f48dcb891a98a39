/*
 * Decodes a JSON array body into Array<Toplink.Project>, but first turns the stream into a String
 * with readText so the same text can go to the debug log under the OWNED tag before parsing.
 */
package com.galnotro.maa.connection

import android.util.Log
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.common.readText
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class ForumOwnedFirst4ProjectsParser : Parser<Array<Toplink.Project>>() {

    override fun parse(inputStream: InputStream, contentLength: Long): Array<Toplink.Project> {
        // The body is read once, logged, then parsed from the same text.
        val text = inputStream.readText()
        Log.d("OWNED", text)
        return Gson().fromJson(text, Array<Toplink.Project>::class.java)
    }

}
