/*
 * Opens the detail screen for one member through MainActivity.showDetail with false as the second
 * argument, and does nothing when the fragment's activity is not a MainActivity.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

class MemberClickTask(private val member: Toplink.Member, private val fragment: ProjectDetailsFragment): () -> Unit {
    override fun invoke() {
        (fragment.activity as? MainActivity)?.showDetail(
                MemberDetailFragment.newInstance(member),
                false
        )
    }
}
