/*
 * Merges received link-header entries into the shared map passed to the constructor; later
 * duplicate keys win.
 */
package com.galnotro.maa.connection

import kotlin.collections.HashMap

internal class ProgrammeLinkHeaderCallback(private val linkHeader: HashMap<String, String>) :
    BaseConnectionManager.LinkHeaderCallback {
    override fun onLinkHeader(map: Map<String, String>) = linkHeader.putAll(map)
}
