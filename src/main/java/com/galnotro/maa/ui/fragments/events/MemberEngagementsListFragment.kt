/*
 * Shows a member's full engagement list passed in through newInstance, one row per engagement with
 * an image, type label, name and member count. Each row opens the matching detail screen through
 * MainActivity. Communities and projects open only after a feature-access check, topics open
 * directly, and initiatives reuse the project screen.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment
import com.galnotro.maa.ui.fragments.toplink.ProjectDetailsFragment
import com.galnotro.maa.ui.fragments.toplink.TopicDetailsFragment

class MemberEngagementsListFragment : Fragment() {

	companion object {
		/**
		 * The fully qualified class name, used as a prefix so the argument key is unique.
		 */
		val CLASS : String = MemberEngagementsListFragment::class.java.name
		val ARG_ENGAGEMENTS = "$CLASS.engagements"

		fun newInstance(engagements: ArrayList<Toplink.Engagement>): MemberEngagementsListFragment {
			val fragment = MemberEngagementsListFragment()
			val args = Bundle()
			args.putSerializable(ARG_ENGAGEMENTS, engagements)
			fragment.arguments = args
			return fragment
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.list_with_toolbar, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// This needs the argument set by newInstance, because casting a missing value to a
		// non-null list throws.
		val engagements = arguments?.getSerializable(ARG_ENGAGEMENTS) as ArrayList<Toplink.Engagement>
		view.findViewById<RecyclerView>(R.id.list)?.let {
			it.layoutManager = LinearLayoutManager(activity)
			it.adapter = EngagementsAdapter(engagements)
		}
	}

	/**
	 * Rows come from the list given to the base adapter and are read back through its data
	 * property.
	 */
	private class EngagementsAdapter(data: ArrayList<Toplink.Engagement>?) : RecyclerViewArrayListAdapter<Toplink.Engagement, EngagementsAdapter.ItemViewHolder>(data) {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
			return ItemViewHolder(ToplinkUtils.inflate(parent, R.layout.engagement_list_item))
		}

		override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
			// A position outside data binds nothing.
			data?.getOrNull(position)?.let {
				holder.name.text = it.name
				// The leading space follows the type label's trailing bullet, so a row reads
				// "Community • " then " 12 Members".
				holder.membersCount.text = " ${it.membersCount} Members"

				// Types other than these four get only name and count, with no image, label or
				// click.
				when (it.type) {
					Toplink.Engagement.Type.COMMUNITY -> {
						ImageUtils.loadImage(holder.image, it.photoURL, R.drawable.community_placeholder, R.drawable.community_placeholder)
						holder.type.text = "Community \u2022 "
						// The community screen opens only from the check's callback, under the
						// "communities:access" feature.
						holder.itemView.setOnClickListener { view ->
							holder.itemView.context.checkUserPermissionAndAccessFeature("communities:access", "User",{
								val community = CommunityDetailsFragment.newInstance(it.id, it.name, null, it.photoURL)
								(view.context as MainActivity?)?.showDetail(community, false)
							})
						}
					}
					// Initiatives share the project placeholder and label, and open
					// ProjectDetailsFragment under "projects:access".
					Toplink.Engagement.Type.PROJECT, Toplink.Engagement.Type.INITIATIVE -> {
						ImageUtils.loadImage(holder.image, it.photoURL, R.drawable.project_placeholder, R.drawable.project_placeholder)
						holder.type.text = "Project \u2022 "
						holder.itemView.setOnClickListener{ view ->
							holder.itemView.context.checkUserPermissionAndAccessFeature("projects:access", "User",{
								val project = ProjectDetailsFragment.newInstance(view.context, it.id, it.name, null, it.photoURL)
								(view.context as MainActivity?)?.showDetail(project, false)
							})
						}
					}
					Toplink.Engagement.Type.TOPIC -> {
						ImageUtils.loadImage(holder.image, it.photoURL, R.drawable.insight_placeholder, R.drawable.insight_placeholder)
						holder.type.text = "Topic \u2022 "
						// Topics open with no permission check.
						holder.itemView.setOnClickListener{ view ->
							val topic = TopicDetailsFragment.newInstance(it.id, it.name, null, false)
							(view.context as MainActivity?)?.showDetail(topic, false)
						}
					}

					else -> {}
				}
			}
		}

		/**
		 * Looks up the four row views once when the holder is created, so each bind reuses them.
		 */
		class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
			var image: ImageView = itemView.findViewById(R.id.image)
			var name: TextView = itemView.findViewById(R.id.name)
			var type: TextView = itemView.findViewById(R.id.type)
			var membersCount: TextView = itemView.findViewById(R.id.members_count)

		}
	}
}
