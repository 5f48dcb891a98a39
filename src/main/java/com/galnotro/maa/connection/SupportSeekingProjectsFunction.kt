/*
 * Function object reading a JSON array from the stream into an ArrayList of Toplink.Project.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

object SupportSeekingProjectsFunction : (InputStream) -> ArrayList<Toplink.Project> {

    override fun invoke(inputStream: InputStream) : ArrayList<Toplink.Project> {
        val reader = JsonReader(InputStreamReader(inputStream))

        val type = SupportSeekingProjectsTypeToken().type

        // Without the token's element type, each item would come back as a map instead of a
        // Project.
        return Gson().fromJson<ArrayList<Toplink.Project>>(reader, type)
    }
}
