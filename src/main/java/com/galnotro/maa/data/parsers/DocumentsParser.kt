package com.galnotro.maa.data.parsers

import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbProvider
import java.io.InputStream

/**
 * This parser parses documents.
 *
 * The response is a list of [DB.Document] records.
 *
 * */
class DocumentsParser : Parser<Unit>() {
    override fun parse(inputStream: InputStream, size: Long) {
        val records = getRecords(inputStream, DB.Document::class.java)
        // Full replace: every document row is deleted first, so an empty list leaves the table
        // empty.
        DbProvider.getInstance().delete("document", null, null)
        DbProvider.getInstance().bulkInsert("document", records)
    }

}
