/*
 * Deserializes a whole stream with plain Gson into T, using the class given as c when one is
 * passed.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

class SimpleParser<T>(val c: Class<T>?=null) : Parser<T>() {
    override fun parse(inputStream: InputStream, size: Long) : T {

        val type: Type = c ?: object : TypeToken<T>() {}.type
        return Gson().fromJson<T>(InputStreamReader(inputStream), type)
    }
}
