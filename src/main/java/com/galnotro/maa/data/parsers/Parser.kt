package com.galnotro.maa.data.parsers

import android.content.ContentValues
import android.provider.BaseColumns
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.galnotro.maa.common.IOUtils
import com.galnotro.maa.data.ContentValuesTypeAdapter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Reads a response body. parse handles a successful response; parseError reads the body of a
 * failed one into the error a ConnectionException carries.
 */
abstract class Parser<out T> {

    /**
     * size is the body length, or -1 when unknown.
     */
    @Throws(IOException::class)
    protected abstract fun parse(inputStream: InputStream, size: Long): T?

    @Throws(IOException::class)
    fun parseSuccess(inputStream: InputStream, size: Long): T? = parse(inputStream, size)

    /**
     * The "message" of a JSON object body, else the body text, else null for an empty body.
     */
    open fun parseError(inputStream: InputStream): Any? {
        val text = IOUtils.readStringFromStream(inputStream)
        if (text.isNullOrBlank())
            return null
        return try {
            val json = JsonParser.parseString(text)
            val message = if (json.isJsonObject) json.asJsonObject.get("message") else null
            if (message != null && message.isJsonPrimitive) message.asString else text
        } catch (e: Exception) {
            text
        }
    }

    /**
     * Reads nothing and returns null, for requests whose response body is not used.
     */
    class DummyParser : Parser<Nothing?>() {
        override fun parse(inputStream: InputStream, size: Long): Nothing? = null
    }

    companion object {
        /**
         * The next value as text: null for a JSON null, "true"/"false" for a boolean and the JSON
         * text of an object or array.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun nextValueAsString(reader: JsonReader): String? = when (reader.peek()) {
            JsonToken.NULL -> {
                reader.skipValue()
                null
            }
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.BEGIN_OBJECT, JsonToken.BEGIN_ARRAY -> JsonParser.parseReader(reader).toString()
            else -> reader.nextString()
        }

        @JvmName("readValueAsString")
        fun JsonReader.nextValueAsString(): String? = nextValueAsString(this)

        @JvmStatic
        @Throws(IOException::class)
        fun nextBooleanOrNull(reader: JsonReader): Boolean? = reader.nextBooleanOrNull()

        /**
         * Reads one JSON object into a record with the columns of tableClass.
         */
        @JvmStatic
        fun getRecord(inputStream: InputStream, tableClass: Class<out BaseColumns>): ContentValues =
            GsonBuilder().registerTypeAdapter(ContentValues::class.java, ContentValuesTypeAdapter(tableClass)).create()
                .fromJson(InputStreamReader(inputStream), ContentValues::class.java) ?: ContentValues()

        /**
         * Reads a JSON array of objects into records with the columns of tableClass.
         */
        @JvmStatic
        fun getRecords(inputStream: InputStream, tableClass: Class<out BaseColumns>): ArrayList<ContentValues> =
            GsonBuilder().registerTypeAdapter(ContentValues::class.java, ContentValuesTypeAdapter(tableClass)).create()
                .fromJson<ArrayList<ContentValues>>(InputStreamReader(inputStream), object : TypeToken<ArrayList<ContentValues>>() {}.type)
                ?: ArrayList()
    }
}
