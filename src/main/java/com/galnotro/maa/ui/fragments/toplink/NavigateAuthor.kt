/*
 * Opens the profile detail screen of a feed post's author and passes the owner's origin along.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

class NavigateAuthor(private val author: Toplink.Member, private val owner: BaseNewsfeedFragment) : () -> Unit {
    override fun invoke() {
        // The fragment is always built, but nothing is shown when the owner's activity is absent
        // or is not a MainActivity.
        val detail = MemberDetailFragment.newInstance(author, origin = owner.origin)
        (owner.activity as? MainActivity)?.showDetail(detail, false)
    }
}
