package com.galnotro.maa.data

import android.content.ContentValues
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * Reads a JSON object into a record for the table described by tableClass (a DB interface): key
 * "id" of table "room" goes to column "room_id". Keys without a column are skipped, JSON nulls
 * are left out, booleans and numbers are stored as text, and nested objects and arrays as their
 * JSON text. Subclasses override getValue, parseObject and parseArray to read a key their own way.
 */
open class ContentValuesTypeAdapter(tableClass: Class<*>) : TypeAdapter<ContentValues>() {
    private val fields = ArrayList<String>()
    private val tableName = getTableNameAndFields(tableClass, fields)

    // The record being read, for the forms of parseObject and parseArray that take no record.
    private var current: ContentValues? = null

    @Throws(IOException::class)
    override fun read(reader: JsonReader): ContentValues? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val record = ContentValues()
        val outer = current
        current = record
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (reader.peek()) {
                JsonToken.NULL -> reader.skipValue()
                JsonToken.BEGIN_OBJECT -> parseObject(reader, name, record)
                JsonToken.BEGIN_ARRAY -> parseArray(reader, name, record)
                else -> {
                    val value = getValue(reader, name, record)
                    val column = column(name)
                    if (column != null) record.put(column, value.toString())
                }
            }
        }
        reader.endObject()
        current = outer
        return record
    }

    @Throws(IOException::class)
    override fun write(writer: JsonWriter, value: ContentValues?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        for (key in value.keySet()) writer.name(key).value(value.getAsString(key))
        writer.endObject()
    }

    /**
     * The value of a string, number or boolean, as read from the reader.
     */
    @Throws(IOException::class)
    open fun getValue(reader: JsonReader, name: String?, record: ContentValues): Any = getValue(reader, name)

    @Throws(IOException::class)
    protected open fun getValue(reader: JsonReader, key: String?): Any =
        if (reader.peek() == JsonToken.BOOLEAN) reader.nextBoolean() else reader.nextString()

    @Throws(IOException::class)
    open fun parseObject(reader: JsonReader, name: String?, record: ContentValues?) = parseObject(reader, name)

    @Throws(IOException::class)
    protected open fun parseObject(reader: JsonReader, key: String?) = putJson(reader, key)

    @Throws(IOException::class)
    open fun parseArray(reader: JsonReader, name: String?, record: ContentValues?) = parseArray(reader, name)

    @Throws(IOException::class)
    protected open fun parseArray(reader: JsonReader, key: String?) = putJson(reader, key)

    private fun putJson(reader: JsonReader, key: String?) {
        val column = column(key)
        val record = current
        if (column != null && record != null)
            record.put(column, JsonParser.parseReader(reader).toString())
        else
            reader.skipValue()
    }

    private fun column(key: String?): String? = "${tableName}_$key".takeIf { it in fields }

    companion object {
        /**
         * Adds the column names of tableClass to fields and returns its TABLE_NAME. Only the
         * constants the class declares itself count, as in DbHelper.createTable.
         */
        fun getTableNameAndFields(tableClass: Class<*>, fields: ArrayList<String>): String {
            var tableName = ""
            for (field in tableClass.fields) {
                if (field.declaringClass != tableClass) continue
                val value = field.get(null)?.toString() ?: continue
                if (field.name == "TABLE_NAME") tableName = value else fields.add(value)
            }
            return tableName
        }
    }
}
