/*
 * Copies each link-header map it is handed into the caller's map, replacing values for keys
 * already present.
 */
package com.galnotro.maa.connection

import java.util.HashMap

internal class LinkHeaderCopier(private val result: HashMap<String, String>) : BaseConnectionManager.LinkHeaderCallback {
    override fun onLinkHeader(map: Map<String, String>): Unit {
        result.putAll(map)
    }
}
