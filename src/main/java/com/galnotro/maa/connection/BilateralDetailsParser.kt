package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

// Parses the text returned by block when it gives one, otherwise the raw stream
class BilateralDetailsParser(private val block: ((InputStream) -> String?)?) :
	(InputStream) -> Toplink.AgendaItem? {
	override fun invoke(inputStream: InputStream): Toplink.AgendaItem? {
		// A null from block, or no block at all, means Gson reads the stream directly as one
		// AgendaItem.
		val json: String? = block?.invoke(inputStream)
		return if (json != null) Gson().fromJson(json, Toplink.AgendaItem::class.java) else Gson().fromJson(InputStreamReader(inputStream), Toplink.AgendaItem::class.java)
	}
}
