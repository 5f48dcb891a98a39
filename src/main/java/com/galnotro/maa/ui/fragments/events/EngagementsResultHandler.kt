/*
 * Turns a member's engagements result into a short preview inside the given container, and wires a
 * show-more button that opens the full list. When invoked, it builds a MemberEngagements of at
 * most two items plus expert topic names and hands it to the fragment's EngagementsAdapter. It
 * hides the container when both are empty. The show-more click rebuilds a complete typed list from
 * the same result and opens MemberEngagementsListFragment through MainActivity.
 */
package com.galnotro.maa.ui.fragments.events

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class EngagementsResultHandler(private val container: View,
                               private val fragment: MemberDetailFragment
) : (Toplink.Engagements?) -> Unit {
	override fun invoke(engagements: Toplink.Engagements?) {
		val memberEngagements = MemberDetailFragment.MemberEngagements()
		memberEngagements.items = arrayListOf()

		// Candidates are added in the order community, project, community, project, initiative,
		// initiative. For example, with one community and three projects, the preview keeps
		// community 0 and project 0. The type is set on the result's own objects.
		engagements?.forum_communities?.getOrNull(0)?.let {
			it.type = Toplink.Engagement.Type.COMMUNITY
			memberEngagements.items?.add(it)
		}
		engagements?.projects?.getOrNull(0)?.let {
			it.type = Toplink.Engagement.Type.PROJECT
			memberEngagements.items?.add(it)
		}
		engagements?.forum_communities?.getOrNull(1)?.let {
			it.type = Toplink.Engagement.Type.COMMUNITY
			memberEngagements.items?.add(it)
		}
		engagements?.projects?.getOrNull(1)?.let {
			it.type = Toplink.Engagement.Type.PROJECT
			memberEngagements.items?.add(it)
		}
		engagements?.system_initiatives?.getOrNull(0)?.let {
			it.type = Toplink.Engagement.Type.INITIATIVE
			memberEngagements.items?.add(it)
		}
		engagements?.system_initiatives?.getOrNull(1)?.let {
			it.type = Toplink.Engagement.Type.INITIATIVE
			memberEngagements.items?.add(it)
		}
		// Only the first two engagements are previewed
		memberEngagements.items = memberEngagements.items?.take(2)?.let { ArrayList(it) }

		// Only insight areas marked isExpert contribute names, and a null insight_areas leaves
		// topics null.
		memberEngagements.topics = engagements?.insight_areas?.let {
			it.mapNotNull { if (it.isExpert) it.name else null }.let { ArrayList(it) }
		}


		// This count includes every insight area, expert or not. For example, one community plus
		// two non-expert insight areas gives 3, which shows the button.
		val totalCount = ((engagements?.forum_communities?.size ?: 0) +
				(engagements?.projects?.size ?: 0) +
				(engagements?.system_initiatives?.size ?: 0) +
				(engagements?.insight_areas?.size ?: 0))

		val showMore = totalCount > 2

		// A null result gives an empty item list and null topics, so the container is hidden.
		if ((memberEngagements.items?.size ?: 0) + (memberEngagements.topics?.size ?: 0) > 0) {
			container.findViewById<RecyclerView>(R.id.engagements)?.let {
				it.layoutManager =  LinearLayoutManager(fragment.context, RecyclerView.VERTICAL, false)
				it.adapter = MemberDetailFragment.EngagementsAdapter(memberEngagements)
			}
			container.visibility = View.VISIBLE

			container.findViewById<View>(R.id.engagements_show_more)?.let {
				// The button stays hidden outside MainActivity, because its click can only
				// navigate through MainActivity.
				it.visibility = if (fragment.activity is MainActivity && showMore) View.VISIBLE else View.GONE
				// The click uses the whole captured result, not the two-item preview.
				it.setOnClickListener {
					if (engagements != null) {
						val allEngagements : ArrayList<Toplink.Engagement> = arrayListOf()

						engagements.forum_communities?.let {
							for (value in it) {
								value.type = Toplink.Engagement.Type.COMMUNITY
								allEngagements.add(value)
							}
						}

						engagements.projects?.let {
							for (value in it) {
								value.type = Toplink.Engagement.Type.PROJECT
								allEngagements.add(value)
							}
						}

						engagements.system_initiatives?.let {
							for (value in it) {
								value.type = Toplink.Engagement.Type.INITIATIVE
								allEngagements.add(value)
							}
						}

						// Insight areas are listed as TOPIC, after communities, projects and
						// initiatives.
						engagements.insight_areas?.let {
							for (value in it) {
								value.type = Toplink.Engagement.Type.TOPIC
								allEngagements.add(value)
							}
						}

						if (fragment.activity is MainActivity) {
							(fragment.activity as MainActivity?)?.showDetail(MemberEngagementsListFragment.newInstance(allEngagements), false)
						}
					}
				}
			}
		} else {
			container.visibility = View.GONE
		}
	}
}
