/*
 * Reads a single record for the given table class from the stream with Parser.getRecord and
 * inserts it as one row into mTableName.
 */
package com.galnotro.maa.data.parsers

import android.provider.BaseColumns
import com.galnotro.maa.data.db.DbProvider
import java.io.InputStream

class SimpleRecordParser(private val mTableClass:Class<out BaseColumns>,
    private val mTableName:String  ) : Parser<Unit>() {

    override fun parse(inputStream: InputStream, size: Long) {
        val values= Parser.getRecord(inputStream, mTableClass)
        DbProvider.getInstance().insert(mTableName, values)
    }


}
