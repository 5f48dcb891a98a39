/*
 * Opens the profile detail screen of a member mentioned in a post.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

class NavigateMentionMember(private val member: Toplink.Member, private val owner: BaseNewsfeedFragment) : () -> Unit {
    override fun invoke() {
        // No origin argument is given here, unlike NavigateAuthor.
        val fragment = MemberDetailFragment.newInstance(member)
        (owner.activity as? MainActivity)?.showDetail(fragment, false)
    }
}
