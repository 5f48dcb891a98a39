/*
 * Writes the "url" entry of a parsed link header into the caller-owned reference as the next-page
 * URL. It writes null when the entry is absent.
 */
package com.galnotro.maa.connection

import kotlin.jvm.internal.Ref

class SearchToplinkWithFiltersLinkHeaderCallback(private val nextPageUrlResult: Ref.ObjectRef<String?>) : BaseConnectionManager.LinkHeaderCallback {

    override fun onLinkHeader(map: Map<String, String>) {
        nextPageUrlResult.element = map["url"]
    }

}
