/*
 * Reads one record of the given table class and either updates the matching loginDelegator row or
 * inserts it, returning its username.
 */
package com.galnotro.maa.data.parsers

import android.content.ContentValues
import android.provider.BaseColumns
import com.galnotro.maa.data.db.DbProvider
import java.io.InputStream

class ChangeSpouseParser(private val mTableClass: Class<out BaseColumns>, private val mTableName: String, private val mUpdate: Boolean) : Parser<String>() {
    override fun parse(inputStream: InputStream, size: Long): String {
        val record: ContentValues = getRecord(inputStream, mTableClass)
        // The update always targets loginDelegator by the record's own id; only the insert uses
        // mTableName.
        if (mUpdate)
            DbProvider.getInstance().update("loginDelegator", record, "loginDelegator_id = ?", arrayOf(record.getAsString("loginDelegator_id")))
        else
            DbProvider.getInstance().insert(mTableName, record)
        return record.getAsString("loginDelegator_username")
    }
}
