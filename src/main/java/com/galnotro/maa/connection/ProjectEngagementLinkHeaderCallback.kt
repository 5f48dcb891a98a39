/*
 * Collects every Link header entry it receives into the caller's map, overwriting values for keys
 * already present.
 */
package com.galnotro.maa.connection

import java.util.HashMap

class ProjectEngagementLinkHeaderCallback(private val linkHeader: HashMap<String, String>) : BaseConnectionManager.LinkHeaderCallback {
    override fun onLinkHeader(map: Map<String, String>) {
        this.linkHeader.putAll(map)
    }
}
