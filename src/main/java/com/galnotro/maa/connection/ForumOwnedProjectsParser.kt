/*
 * Streams a JSON array body straight from the reader into Array<Toplink.Project>, without
 * buffering or logging the text first as ForumOwnedFirst4ProjectsParser does.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

class ForumOwnedProjectsParser : Parser<Array<Toplink.Project>>() {

	override fun parse(inputStream: InputStream, contentLength: Long): Array<Toplink.Project> {
		val reader = JsonReader(InputStreamReader(inputStream))

		return Gson().fromJson(reader, Array<Toplink.Project>::class.java)
	}

}
