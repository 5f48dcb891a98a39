/*
 * Appends every Toplink.Flag parsed from a JSON array to the caller's list, returning addAll's
 * result: false for an empty array, null when Gson returns null.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

internal class FollowedFlagsCollector(private val flagList: ArrayList<Toplink.Flag>) : (InputStream) -> Boolean? {
    override fun invoke(it: InputStream): Boolean? {
        return Gson().fromJson(InputStreamReader(it), Array<Toplink.Flag>::class.java)?.let { flags ->
            flagList.addAll(listOf(*flags))
        }
    }
}
