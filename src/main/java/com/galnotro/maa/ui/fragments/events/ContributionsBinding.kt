/*
 * Binds a member's contributions into a container view. A null or empty array hides the container.
 * Otherwise it sets a title, fills a pager with at most eight sessions and links a page indicator.
 * A show-more link appears only when sessions were cut.
 */
package com.galnotro.maa.ui.fragments.events

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.galnotro.maa.R
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class ContributionsBinding(
    private val container: View,
    private val fragment: MemberDetailFragment,
    private val firstName: String?
) : (Array<Toplink.Session>?) -> Unit {
    override fun invoke(contributions: Array<Toplink.Session>?) {
        if (contributions.isNullOrEmpty()) {
            container.visibility = View.GONE
        } else {
            container.findViewById<TextView>(R.id.contributions_title)
                ?.run {
                    text = fragment.getString(R.string.member_is_a_speaker_at, firstName)
                }
            // Only the first eight go to the pager: with 12 contributions the pager shows 8, and
            // the show-more link opens a list of all 12.
            val visible = contributions.take(8)
            container.findViewById<ViewPager2>(R.id.contributions)
                .run pager@{
                    adapter = MemberDetailFragment.ContributionsAdapter(ArrayList(visible))
                    // The indicator is looked up in the fragment's view, not the container, and is
                    // skipped if the fragment has no view yet.
                    fragment.view?.findViewById<TabLayout>(R.id.indicator)
                        ?.run {
                            // The empty configure lambda leaves the tabs untitled, one per pager
                            // page.
                            TabLayoutMediator(this, this@pager) { _, _ -> }
                        }
                        ?.attach()
                }
            container.findViewById<TextView>(R.id.contributions_show_more).run {
                if (visible.size != contributions.size && fragment.activity is MainActivity) {
                    setOnClickListener {
                        if (fragment.activity is MainActivity) {
                            ContributionsListFragment
                                .newInstance(contributions)
                                .run {
                                    (fragment.activity as? MainActivity)?.showDetail(this)
                                }
                        }
                    }
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
            container.visibility = View.VISIBLE
        }
    }
}
