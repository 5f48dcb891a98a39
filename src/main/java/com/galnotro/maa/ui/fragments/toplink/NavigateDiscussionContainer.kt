/*
 * Acts as a click callback that opens the community detail screen for a discussion's container.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class NavigateDiscussionContainer(private val containerObject: Toplink.Container?, private val owner: BaseNewsfeedFragment) : () -> Unit {
    override fun invoke() {
        // The casts throw unless the container is a non-null Toplink.Community; the third argument
        // is always null.
        val detail = CommunityDetailsFragment.newInstance((containerObject as Toplink.Community).id,
                (containerObject as Toplink.Community).name,
                null,
                (containerObject as Toplink.Community).imageUrl)
        (owner.activity as? MainActivity)?.showDetail(detail, false)
    }
}
