/*
 * Decodes a JSON object body into PrivacySettings with a fresh Gson; JSON fields with no matching
 * property are ignored rather than causing a failure.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.PrivacySettings
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class PushNotificationsEnabledParser : Parser<PrivacySettings>() {

	override fun parse(inputStream: InputStream, contentLength: Long): PrivacySettings {
		val reader = JsonReader(InputStreamReader(inputStream))

		return Gson().fromJson(reader, PrivacySettings::class.java)
	}

}
