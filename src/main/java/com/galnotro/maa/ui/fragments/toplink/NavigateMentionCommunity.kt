/*
 * Opens the community detail screen for a community mentioned in a post, using the mention's id,
 * name and thumbnail.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class NavigateMentionCommunity(private val mention: Toplink.Mention, private val owner: BaseNewsfeedFragment) : () -> Unit {
    override fun invoke() {
        // The third argument is null, and the thumbnail URL fills the image slot.
        val detail = CommunityDetailsFragment.newInstance(mention.id,
                        mention.name,
                        null,
                        mention.thumbnail_url)
        (owner.activity as? MainActivity)?.showDetail(detail, false)
    }
}
