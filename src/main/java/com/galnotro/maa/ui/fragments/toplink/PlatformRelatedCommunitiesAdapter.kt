/*
 * Binds communities related to a platform to list rows that show an image, a name and a member
 * count, and leaves the response to a click to subclasses through onCommunityClick. Rows come from
 * the items held by RecyclerViewArrayListAdapter. Each bound row passes the community it shows to
 * the click handler.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink

abstract class PlatformRelatedCommunitiesAdapter(items: ArrayList<Toplink.Community>?) : RecyclerViewArrayListAdapter<Toplink.Community, PlatformRelatedCommunitiesAdapter.CommunityViewHolder>(items) {

    abstract fun onCommunityClick(community: Toplink.Community)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommunityViewHolder {
        val holderView = LayoutInflater.from(parent.context).inflate(R.layout.platform_related_community_list_item, parent, false)
        return CommunityViewHolder(holderView)
    }

    override fun onBindViewHolder(holder: CommunityViewHolder, position: Int) {
        // A null list or a null item leaves the row unbound.
        data?.get(position)?.let { community ->
            ImageUtils.loadImage(holder.image, community.image_url_lowmem, R.drawable.community_placeholder, R.drawable.community_placeholder)
            holder.name.text = community.name
            // toString is needed because setText would treat an Int as a string resource id.
            holder.membersCount.text = community.number_of_members.toString()
            // The listener is set on every bind so that a recycled row reports its current
            // community.
            holder.itemView.setOnClickListener {
                onCommunityClick(community)
            }
        }
    }

    class CommunityViewHolder(holderView: View) : RecyclerView.ViewHolder(holderView) {

        internal var image: ImageView = holderView.findViewById(R.id.community_image)
        internal var name: TextView = holderView.findViewById(R.id.community_name)
        internal var membersCount: TextView = holderView.findViewById(R.id.community_members_count)
    }
}
