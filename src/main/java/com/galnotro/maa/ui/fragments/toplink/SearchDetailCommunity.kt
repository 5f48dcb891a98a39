/*
 * When invoked, puts a community details fragment with the Search origin into the shared
 * reference; the caller reads and shows it.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.fragment.app.Fragment
import com.galnotro.maa.data.toplink.Toplink
import kotlin.jvm.internal.Ref

class SearchDetailCommunity(private val fragmentRef: Ref.ObjectRef<Fragment>, private val community: Toplink.Community) : Function0<Unit> {
    override fun invoke() {
        fragmentRef.element = CommunityDetailsFragment.newInstance(community, "Search")
    }

}
