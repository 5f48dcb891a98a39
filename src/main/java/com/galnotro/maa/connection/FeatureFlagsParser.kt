/*
 * Parses the stream as a JSON array of FeatureInfo with Gson; the nullable return lets a null from
 * Gson pass straight to the caller.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.common.FeatureInfo
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class FeatureFlagsParser : Parser<Array<FeatureInfo>>() {
    override fun parse(inputStream: InputStream, size: Long): Array<FeatureInfo>? {
        val reader = JsonReader(InputStreamReader(inputStream))
        return Gson().fromJson(reader, Array<FeatureInfo>::class.java)
    }
}
