package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.common.SessionOccupancy
import java.io.InputStream
import java.io.InputStreamReader

// Parses the text returned by block when it gives one, otherwise the raw stream
class SessionOccupanciesParser(private val block: ((InputStream) -> String?)?) :
	(InputStream) -> Array<SessionOccupancy>? {
	/**
	 * With no block, or a null from it, Gson reads the stream itself. An empty body then yields
	 * null, not an array.
	 */
	override fun invoke(inputStream: InputStream): Array<SessionOccupancy>? {
		val json: String? = block?.invoke(inputStream)
		return if (json != null) Gson().fromJson(json, Array<SessionOccupancy>::class.java) else Gson().fromJson(InputStreamReader(inputStream), Array<SessionOccupancy>::class.java)
	}
}
