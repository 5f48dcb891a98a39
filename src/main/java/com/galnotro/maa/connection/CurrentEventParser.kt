package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.CurrentEvent
import java.io.InputStream
import java.io.InputStreamReader

// Parses the text returned by block when it gives one, otherwise the raw stream
class CurrentEventParser(private val block: ((InputStream) -> String?)?) : (InputStream) -> CurrentEvent? {
	override fun invoke(inputStream: InputStream): CurrentEvent? {
		// Only a null from block, or a missing block, leads Gson to read the stream itself.
		val json: String? = block?.invoke(inputStream)
		return if (json != null) Gson().fromJson(json, CurrentEvent::class.java) else Gson().fromJson(InputStreamReader(inputStream), CurrentEvent::class.java)
	}
}
