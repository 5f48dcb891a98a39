package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

// Parses the text returned by block when it gives one, otherwise the raw stream
class CommunityCalendarParser(private val block: ((InputStream) -> String?)?) :
	(InputStream) -> Array<Toplink.Event>? {
	override fun invoke(inputStream: InputStream): Array<Toplink.Event>? {
		// When block yields text, that text is parsed instead of the stream. Otherwise Gson reads
		// the stream as an Event array.
		val json: String? = block?.invoke(inputStream)
		return if (json != null) Gson().fromJson(json, Array<Toplink.Event>::class.java) else Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Event>::class.java)
	}
}
