package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

// Parses the text returned by block when it gives one, otherwise the raw stream
class BilateralMeetingParser(private val block: ((InputStream) -> String?)?) :
	(InputStream) -> Toplink.CreateBilateralResponse? {
	override fun invoke(inputStream: InputStream): Toplink.CreateBilateralResponse? {
		// block may turn the stream into text first. A null here, or no block, sends the stream
		// itself to Gson.
		val json: String? = block?.invoke(inputStream)
		return if (json != null) Gson().fromJson(json, Toplink.CreateBilateralResponse::class.java) else Gson().fromJson(InputStreamReader(inputStream), Toplink.CreateBilateralResponse::class.java)
	}
}
