/*
 * Supplies the community list for the base communities screen by fetching initiatives from the
 * service, 20 at a time starting at the given offset.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseCommunitiesFragment

class InitiativesFragment : BaseCommunitiesFragment() {

    @Throws(ConnectionException::class)
    override fun getCommunities(offset: Int): Array<Toplink.Community> {
        return ToplinkServiceManager.instance.getInitiatives(offset, 20)
    }

    companion object {

        private val CLASS = InitiativesFragment::class.java.name
    }
}
