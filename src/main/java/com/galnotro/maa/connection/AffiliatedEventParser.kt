/*
 * Turns a JSON response body into one Toplink.AffiliatedEvent: parse wraps the stream in a
 * JsonReader and lets a fresh Gson map it by reflection onto that class.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class AffiliatedEventParser : Parser<Toplink.AffiliatedEvent>() {

	override fun parse(inputStream: InputStream, contentLength: Long): Toplink.AffiliatedEvent {
		val reader = JsonReader(InputStreamReader(inputStream))

		return Gson().fromJson(reader, Toplink.AffiliatedEvent::class.java)
	}

}
