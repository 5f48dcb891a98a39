/*
 * Deserializes a JSON array of SessionOccupancy objects with Gson and indexes them by sessionId in
 * a HashMap.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.Gson
import com.galnotro.maa.common.SessionOccupancy

import java.io.InputStream
import java.io.InputStreamReader
import java.util.HashMap

class SessionOccupancyParser : Parser<HashMap<String, SessionOccupancy>>() {

    override fun parse(inputStream: InputStream, size: Long): HashMap<String, SessionOccupancy>? {
        val nodes = Gson().fromJson<Array<SessionOccupancy>>(InputStreamReader(inputStream), Array<SessionOccupancy>::class.java)
        val hashMap = HashMap<String, SessionOccupancy>()
        for (node in nodes) {
            // Entries without a sessionId are skipped; when an id repeats, the later element
            // overwrites the earlier one.
            node.sessionId?.run {
                hashMap[this] = node
            }
        }
        return hashMap
    }
}
