/*
 * Decodes a JSON array body into Array<Toplink.Community>; the array class carries the element
 * type at runtime, so Gson needs no TypeToken here.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class CommunitiesAllPageMembersParser : Parser<Array<Toplink.Community>>() {

	override fun parse(inputStream: InputStream, contentLength: Long): Array<Toplink.Community> {
		val reader = JsonReader(InputStreamReader(inputStream))

		return Gson().fromJson(reader, Array<Toplink.Community>::class.java)
	}

}
