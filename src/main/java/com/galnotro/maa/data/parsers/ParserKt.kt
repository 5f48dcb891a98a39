/*
 * Builds Gson-based functions that turn an InputStream into a typed value, plus JsonReader helpers
 * that read a value or consume a JSON null. The optional block lets a caller turn the raw stream
 * into a JSON string first. When the block is absent or returns null, Gson reads the stream
 * directly.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.galnotro.maa.common.IOUtils
import com.galnotro.maa.common.Utils
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

inline fun <reified T> simpleParser(noinline block: ((InputStream) -> String)? = null): (InputStream) -> T {
    return { inputStream ->
        val jsonString = block?.invoke(inputStream)
        val reader = if (jsonString != null) StringReader(jsonString) else InputStreamReader(inputStream)
        Gson().fromJson(reader, object : TypeToken<T>() {}.type)
    }
}

inline fun <reified T> simpleParser2(noinline block: ((InputStream) -> String)? = null): (InputStream) -> T {
    return { inputStream ->
        val bytes = inputStream.readBytes()
        Utils.logInfo("PLm is ${String(bytes)}")
        // The body is already drained by readBytes, so both the block and Gson read from this
        // in-memory copy.
        val stream = ByteArrayInputStream(bytes)
        val jsonString = block?.invoke(stream)
        val reader = if (jsonString != null) StringReader(jsonString) else InputStreamReader(stream)
        Gson().fromJson(reader, T::class.java)
    }
}


fun <T> JsonReader.nextOrNull(block: () -> T?): T? {
    // A null token is consumed with skipValue so the reader moves past it; otherwise block must
    // consume the value itself.
    return if (peek() != JsonToken.NULL) {
        block()
    } else {
        skipValue()
        null
    }
}

fun JsonReader.nextStringOrNull(): String? = nextOrNull { nextString() }

fun JsonReader.nextBooleanOrNull(): Boolean? = nextOrNull { nextBoolean() }
