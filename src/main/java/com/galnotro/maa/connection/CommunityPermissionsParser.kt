package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader

// Parses the text returned by block when it gives one, otherwise the raw stream
class CommunityPermissionsParser(private val block: ((InputStream) -> String?)?) :
	(InputStream) -> Toplink.CommunityOrProjectPermissions? {
	/**
	 * A non-null string from block takes priority over the stream. Returns null when the body
	 * parsed is empty.
	 */
	override fun invoke(inputStream: InputStream): Toplink.CommunityOrProjectPermissions? {
		val json: String? = block?.invoke(inputStream)
		return if (json != null) Gson().fromJson(json, Toplink.CommunityOrProjectPermissions::class.java) else Gson().fromJson(InputStreamReader(inputStream), Toplink.CommunityOrProjectPermissions::class.java)
	}
}
