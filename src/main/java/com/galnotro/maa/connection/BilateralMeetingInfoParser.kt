/*
 * Decodes one JSON object body into Toplink.BilateralDetailsContainer; parse reads the stream
 * through a JsonReader and leaves closing the stream to whoever passed it in.
 */
package com.galnotro.maa.connection

import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class BilateralMeetingInfoParser : Parser<Toplink.BilateralDetailsContainer>() {

	override fun parse(inputStream: InputStream, contentLength: Long): Toplink.BilateralDetailsContainer {
		val reader = JsonReader(InputStreamReader(inputStream))
		return GsonBuilder().create().fromJson(reader, Toplink.BilateralDetailsContainer::class.java)
	}

}
