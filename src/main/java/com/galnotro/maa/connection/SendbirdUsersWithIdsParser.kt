/*
 * Decodes one JSON object body into Toplink.SendbirdCreatedOrNotUsers; malformed JSON surfaces as
 * a Gson exception from fromJson, and the stream stays open for the caller to close.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class SendbirdUsersWithIdsParser : Parser<Toplink.SendbirdCreatedOrNotUsers>() {

	override fun parse(inputStream: InputStream, contentLength: Long): Toplink.SendbirdCreatedOrNotUsers {
		val reader = JsonReader(InputStreamReader(inputStream))

		return Gson().fromJson(reader, Toplink.SendbirdCreatedOrNotUsers::class.java)
	}

}
