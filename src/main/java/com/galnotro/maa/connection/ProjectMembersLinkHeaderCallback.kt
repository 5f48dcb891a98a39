/*
 * Passes only the "url" entry of the Link header map to block, or null when that key is absent.
 */
package com.galnotro.maa.connection

class ProjectMembersLinkHeaderCallback(private val block: (link: String?) -> Unit): BaseConnectionManager.LinkHeaderCallback {
    override fun onLinkHeader(map: Map<String, String>) = block(map["url"])
}
