/*
 * Keeps only logistic records aimed at mobile or at every platform and bulk-inserts them into the
 * logistic table; parse always returns null.
 */
package com.galnotro.maa.connection

import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream

class CurrentEventLogisticsParser : Parser<Unit>() {

    override fun parse(inputStream: InputStream, size: Long): Unit? {
        val allLogistics = getRecords(inputStream, DB.Logistic::class.java).filter {
            val targetedPlatform = it.getAsString("logistic_targetedPlatform")
            // A null or blank platform value counts as untargeted, so those records are kept.
            targetedPlatform.isNullOrBlank() || targetedPlatform == "All" || targetedPlatform == "Mobile"
        }
        DbProvider.getInstance().bulkInsert("logistic", allLogistics)
        return null
    }
}
