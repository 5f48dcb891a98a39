/*
 * When invoked, builds an organization detail fragment from a search hit, using the search
 * fragment's context, and stores it in the shared reference for display.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.fragment.app.Fragment
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.events.OrganizationDetailFragment
import kotlin.jvm.internal.Ref

class SearchDetailOrganization(private val searchObject: Toplink.Search.Object, private val fragmentRef: Ref.ObjectRef<Fragment>, private val fragment: BaseSearchFeedFragment) : Function0<Unit> {
    override fun invoke() {
        // The hit's document must be a Toplink.Organization, or the cast throws; only its id and
        // name are passed on.
        val organization = searchObject.document as Toplink.Organization
        fragmentRef.element = OrganizationDetailFragment.newInstance(fragment.context, organization.id, organization.name, "Search")
    }

}
