/*
 * Copies every entry of a parsed link header into the caller's map, replacing existing values for
 * the same keys.
 */
package com.galnotro.maa.connection

class SignupToSessionLinkHeaderCallback(private val result: HashMap<String,String>)
    : BaseConnectionManager.LinkHeaderCallback {

    override fun onLinkHeader(map: Map<String, String>) {
        result.putAll(map)
    }
}
