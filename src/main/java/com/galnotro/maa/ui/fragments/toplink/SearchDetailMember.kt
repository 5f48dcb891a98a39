/*
 * When invoked, builds a member detail fragment from a search hit and stores it in the shared
 * reference for the caller to show.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.fragment.app.Fragment
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment
import kotlin.jvm.internal.Ref

class SearchDetailMember(private val searchObject: Toplink.Search.Object, private val fragmentRef: Ref.ObjectRef<Fragment>) : Function0<Unit> {
    override fun invoke() {
        // The hit's document must be a Toplink.Member, or the cast throws.
        val member = searchObject.document as Toplink.Member
        fragmentRef.element = MemberDetailFragment.newInstance(member, origin = "Search")
    }

}
