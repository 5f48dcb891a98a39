/*
 * Maps a JSON array body onto an Array of Toplink.BilateralRoom, using the array class itself as
 * the Gson target so the element type is known without a TypeToken.
 */
package com.galnotro.maa.connection

import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class AvailableBilateralRoomsParser : Parser<Array<Toplink.BilateralRoom>>() {
	override fun parse(inputStream: InputStream, contentLength: Long): Array<Toplink.BilateralRoom> {
		val reader = JsonReader(InputStreamReader(inputStream))
		return GsonBuilder().create().fromJson(reader, Array<Toplink.BilateralRoom>::class.java)
	}
}
