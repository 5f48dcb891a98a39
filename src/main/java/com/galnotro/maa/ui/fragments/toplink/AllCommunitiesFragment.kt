/*
 * Feeds the communities list page by page by following next-page URLs returned from the server.
 * The URL starts at the all-communities endpoint. Each getCommunities call fetches the current URL
 * and stores the next one.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.BaseConnectionManager
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.FWSEndpoints
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseCommunitiesFragment

class AllCommunitiesFragment : BaseCommunitiesFragment() {
    var nextPageUrl: String?

    override fun hasPaginatedScrolling(): Boolean = true

    @Throws(ConnectionException::class)
    override fun getCommunities(offset: Int): Array<Toplink.Community> {
        // The offset argument is ignored, and paging depends only on the stored URL.
        return if (nextPageUrl != null) {
            val pair = EventsServiceManager.instance.getCommunitiesAllPage(nextPageUrl!!)
            // A null next URL ends paging, so later calls return an empty array without making a
            // request.
            nextPageUrl = pair.second
            pair.first.toTypedArray()
        } else {
            arrayOf()
        }
    }

    companion object {
        private val CLASS = AllCommunitiesFragment::class.java.name
    }

    init {
        nextPageUrl =
            BaseConnectionManager.Url.from(FWSEndpoints.COMMUNITIES_ALL_ENDPOINT).toString()
    }
}
