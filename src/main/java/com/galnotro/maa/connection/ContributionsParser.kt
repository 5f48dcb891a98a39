package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

// Parses the text returned by block when it gives one, otherwise the raw stream
class ContributionsParser(private val block: ((InputStream) -> String?)?) :
	(InputStream) -> Array<Toplink.Session>? {
	/**
	 * Expects a JSON array of sessions. block, when given and non-null, supplies the text instead
	 * of the stream.
	 */
	override fun invoke(inputStream: InputStream): Array<Toplink.Session>? {
		val json: String? = block?.invoke(inputStream)
		return if (json != null) Gson().fromJson(json, Array<Toplink.Session>::class.java) else Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Session>::class.java)
	}
}
