/*
 * Decodes a JSON array body into an ArrayList of Toplink.Community, taking the full generic type
 * from CommunitiesMineType so Gson builds Community elements rather than untyped maps.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

class CommunitiesMineParser : Parser<ArrayList<Toplink.Community>>() {

	override fun parse(inputStream: InputStream, contentLength: Long): ArrayList<Toplink.Community> {
		val reader = JsonReader(InputStreamReader(inputStream))

		return Gson().fromJson(reader, CommunitiesMineType().type)
	}

}
