/*
 * Copies received link-header entries into the caller's map; when a key repeats, the newest value
 * is kept.
 */
package com.galnotro.maa.connection

import kotlin.collections.HashMap

internal class ParticipantsMembersLinkHeaderCallback(private val linkHeader: HashMap<String, String>) :
    BaseConnectionManager.LinkHeaderCallback {
    override fun onLinkHeader(map: Map<String, String>) = linkHeader.putAll(map)
}
