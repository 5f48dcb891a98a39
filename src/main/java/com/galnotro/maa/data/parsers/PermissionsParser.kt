/*
 * Deserializes the whole stream with Gson as a JSON array of Permission objects, using a TypeToken
 * so the element type survives erasure.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.Permission
import java.io.InputStream
import java.io.InputStreamReader

class PermissionsParser : Parser<ArrayList<Permission>>() {
    override fun parse(inputStream: InputStream, size: Long): ArrayList<Permission> {
        val type = object : TypeToken<java.util.ArrayList<Permission>>() {}.type
        return Gson().fromJson<ArrayList<Permission>>(InputStreamReader(inputStream), type)
    }
}
