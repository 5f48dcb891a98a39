/*
 * Copies received link header entries into the caller's map; repeated keys overwrite earlier
 * values.
 */
package com.galnotro.maa.connection

import java.util.HashMap

class NotificationLinkHeaderCallback(private val linkHeader: HashMap<String, String>) :
    BaseConnectionManager.LinkHeaderCallback {
    override fun onLinkHeader(map: Map<String, String>) {
        linkHeader.putAll(map)
    }
}
