/*
 * Decodes a JSON array response into an array of UsersOnNetworkMapResponseObject using a default
 * Gson; the size argument is not used.
 */
package com.galnotro.maa.connection

import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

internal class UsersOnNetworkMapsParser : Parser<Array<Toplink.UsersOnNetworkMapResponseObject>>() {
    override fun parse(inputStream: InputStream, size: Long): Array<Toplink.UsersOnNetworkMapResponseObject> {
        val jsonReader = JsonReader(InputStreamReader(inputStream))
        // Gson reads the top-level JSON array straight into the typed array, so a body of []
        // yields an empty array.
        return GsonBuilder().create().fromJson(jsonReader, Array<Toplink.UsersOnNetworkMapResponseObject>::class.java)
    }
}
