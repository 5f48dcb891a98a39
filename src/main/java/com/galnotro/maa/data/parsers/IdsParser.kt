/*
 * Reads a JSON array of objects and returns each object's id string, in order.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStream
import java.io.InputStreamReader

class IdsParser : Parser<Array<String>>() {
    override fun parse(inputStream: InputStream, size: Long): Array<String> {
        val type = object : TypeToken<ArrayList<Map<String, String>>>() {}.type
        val gson = Gson()
        val ids = gson.fromJson<ArrayList<Map<String, String>>>(InputStreamReader(inputStream), type)
        val iterator = ids.iterator()
        return Array(ids.size) {
            // Array calls this lambda once per index in order, so the iterator stays aligned;
            // [{"id":"a"},{}] gives ["a", ""].
            iterator.next().getOrElse("id", {""})
        }
    }
}
