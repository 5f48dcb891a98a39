/*
 * Copies each received link-header map into the caller's HashMap; repeated keys overwrite earlier
 * values.
 */
package com.galnotro.maa.connection

import java.util.HashMap

class LinkHeaderCollector(
	private val linkHeader: HashMap<String, String>
) : BaseConnectionManager.LinkHeaderCallback {

	override fun onLinkHeader(map: Map<String, String>) {
		this.linkHeader.putAll(map)
	}

}
