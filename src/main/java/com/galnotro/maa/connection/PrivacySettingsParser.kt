/*
 * Deserializes a single JSON object from the stream into PrivacySettings with Gson; the size
 * argument is not used.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.PrivacySettings
import com.galnotro.maa.data.parsers.Parser

import java.io.InputStream

class PrivacySettingsParser: Parser<PrivacySettings>() {
    override fun parse(inputStream: InputStream, size: Long): PrivacySettings {
        val gson = Gson()
        val reader = JsonReader(inputStream.reader())
        // The declared non-null type makes Kotlin check Gson's platform-typed result at this
        // assignment.
        val privacySettings: PrivacySettings = gson.fromJson(reader, PrivacySettings::class.java)
        return privacySettings
    }

}
