/*
 * Reads all records for the table class from the stream with Parser.getRecords and writes them to
 * tableName in one bulkInsert call.
 */
package com.galnotro.maa.data.parsers

import android.provider.BaseColumns
import com.galnotro.maa.data.db.DbProvider
import java.io.InputStream

class SimpleRecordsParser(private val tableClass:Class<out BaseColumns>,
        private val tableName:String) : Parser<Unit>() {

    public override fun parse(inputStream: InputStream, size: Long) {
        val values= Parser.getRecords(inputStream, tableClass)
        DbProvider.getInstance().bulkInsert(tableName, values)
    }
}
