/*
 * Lists the communities, platforms and groups a member belongs to, with a placeholder row for the
 * Community.EMPTY_CONTENT sentinel. Each row's kind comes from getItemViewType, onCreateViewHolder
 * inflates a layout per kind, and onBindViewHolder fills the holder after casting it back to that
 * kind. Tapping a community row is forwarded to the abstract onCommunityClick, which the hosting
 * screen implements.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils.loadImage
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink.Community
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder

abstract class MemberOfCommunitiesAdapter(data: ArrayList<Community>) :
    RecyclerViewArrayListAdapter<Community, RecyclerView.ViewHolder>(data) {

    override fun getItemViewType(position: Int): Int {
        // data is asserted non-null here, so calling this while the adapter's list is null throws.
        // Only sentinel equality decides the type.
        val communityOrSubGroup = data!![position]
        if (communityOrSubGroup == Community.EMPTY_CONTENT) {
            return TYPE_EMPTY_CONTENT
        } else {
            return TYPE_PROPER_COMMUNITY
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Everything except the placeholder type falls through to the community layout, so
        // TYPE_SUBGROUP and TYPE_PROPER_COMMUNITY share one holder class.
        when (viewType) {
            TYPE_EMPTY_CONTENT -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.empty_feed_view, parent, false)
                itemView.visibility = View.VISIBLE
                return EmptyContentViewHolder(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.member_of_community_list_item, parent, false)
                return MemberOfCommunityViewHolder(itemView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // Both community types bind identically. A null item at this position leaves the
            // holder untouched.
            TYPE_SUBGROUP, TYPE_PROPER_COMMUNITY -> {
                data?.get(position)?.let {
                    val viewHolder = holder as MemberOfCommunityViewHolder
                    viewHolder.backgroundImage.loadImage(
                        it.imageUrl, R.drawable.community_placeholder,
                        R.drawable.community_placeholder
                    )
                    viewHolder.title.text = it.name

                    // The checks run in order, so an item flagged as both platform and group is
                    // labelled "Platform • ". The bullet suffix is there because a member count
                    // follows on non-group rows.
                    if (it.isPlatform) {
                        viewHolder.type.text = "Platform • "
                    } else if (it.isGroup) {
                        viewHolder.type.text = "Group"
                    } else {
                        viewHolder.type.text = "Community • "
                    }

                    // Both branches set visibility because holders are recycled: a row that last
                    // showed a group has its count hidden and must be made visible again. For a
                    // community with number_of_members 12, the row reads "Community • " then "12
                    // members".
                    if (!it.isGroup) {
                        viewHolder.membersCount.visibility = View.VISIBLE
                        viewHolder.membersCount.text = "${it.number_of_members} members"
                        viewHolder.membersIcon.visibility = View.VISIBLE
                    } else {
                        viewHolder.membersCount.visibility = View.GONE
                        viewHolder.membersIcon.visibility = View.GONE
                    }
                    // The listener is reattached on each bind so a recycled row passes the
                    // community it now shows.
                    holder.itemView.setOnClickListener { _ ->
                        onCommunityClick(it)
                    }
                }
            }

            TYPE_EMPTY_CONTENT -> {
                val itemViewHolder = holder as EmptyContentViewHolder
                itemViewHolder.textView.setText(R.string.no_content_do_display)
                // The row is made visible again on every bind, so a recycled placeholder view is
                // never left hidden.
                itemViewHolder.itemView.visibility = View.VISIBLE
            }
        }
    }

    abstract fun onCommunityClick(communityOrPlatform: Community)

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var headerTextView: TextView = itemView.findViewById(R.id.header_textview)
    }

    class MemberOfCommunityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var backgroundImage = itemView.findViewById<ImageView>(R.id.background_image)
        var title: TextView = itemView.findViewById(R.id.title)
        var type: TextView = itemView.findViewById(R.id.community_type)
        var membersIcon = itemView.findViewById<ImageView>(R.id.members_icon)
        var membersCount: TextView = itemView.findViewById(R.id.members_count)
    }

    companion object {
        const val TYPE_SUBGROUP = 0
        const val TYPE_EMPTY_CONTENT = 1
        /**
         * The three values are distinct, so RecyclerView keeps a separate recycle pool for each
         * kind.
         */
        const val TYPE_PROPER_COMMUNITY = 2
    }
}
