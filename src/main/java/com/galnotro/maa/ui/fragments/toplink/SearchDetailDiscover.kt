/*
 * When invoked, builds a DiscoverFragment for the community and puts it into the shared reference,
 * without showing it.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.fragment.app.Fragment
import com.galnotro.maa.data.toplink.Toplink
import kotlin.jvm.internal.Ref

class SearchDetailDiscover(private val fragmentRef: Ref.ObjectRef<Fragment>, private val community: Toplink.Community) : Function0<Unit> {
    override fun invoke() {
        val frag = DiscoverFragment()
        // The fragment receives the community's id as its platform id.
        frag.platformId = community.id
        fragmentRef.element = frag
    }
}
