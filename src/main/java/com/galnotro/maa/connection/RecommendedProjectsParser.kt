/*
 * Turns a JSON array response into an ArrayList of RecommenededProject values with Gson, ignoring
 * the size argument.
 */
package com.galnotro.maa.connection

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.galnotro.maa.common.readText
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

class RecommendedProjectsParser : Parser<ArrayList<Toplink.RecommenededProject>>() {

    override fun parse(inputStream: InputStream, size: Long): ArrayList<Toplink.RecommenededProject> {

        val reader = JsonReader(InputStreamReader(inputStream))
        // An anonymous TypeToken subclass keeps the generic element type, which a plain class
        // literal loses to erasure. Without it, Gson would fill the list with generic maps instead
        // of RecommenededProject objects.
        val dataType = object : TypeToken<ArrayList<Toplink.RecommenededProject>>() {}.type

        return Gson().fromJson(reader, dataType)
    }
}
