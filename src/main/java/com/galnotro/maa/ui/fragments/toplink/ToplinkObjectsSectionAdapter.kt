/*
 * Lists Toplink objects in a RecyclerView, with a cover image and a name on each row, and leaves
 * tap handling to subclasses. onBindViewHolder picks the image URL by the object's concrete type.
 * It routes clicks to one of three abstract handlers, so a subclass supplies the community, topic
 * and project behaviour. setData swaps the whole list and asks for every row to be redrawn.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.toplink.Toplink

import java.util.ArrayList

abstract class ToplinkObjectsSectionAdapter(context: Context, mData: ArrayList<Toplink.Object>?) :
    RecyclerView.Adapter<ToplinkObjectsSectionAdapter.HorizontalViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * This list can be null, in which case getItemCount returns 0 and no rows are shown.
     */
    private var mData = mData

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalViewHolder {
        val view = mInflater.inflate(R.layout.subcommunity_section_item, parent, false)
        return HorizontalViewHolder(view)
    }

    override fun onBindViewHolder(holder: HorizontalViewHolder, position: Int) {
        mData?.let {
            val toplinkObject = it[position]
            // A null entry skips binding, so that row keeps whatever cover, name and click
            // listener it had before.
            if (toplinkObject != null) {
                // Communities and topics use image_url_lowmem and projects use
                // photoUrlToLoadIfAny. Any other subtype passes a null URL, with the same
                // placeholder resource given for both drawable slots.
                val photoUrl = when (toplinkObject) {
                    is Toplink.Community -> {
                        toplinkObject.image_url_lowmem
                    }
                    is Toplink.Topic -> {
                        toplinkObject.image_url_lowmem
                    }
                    is Toplink.Project -> {
                        toplinkObject.photoUrlToLoadIfAny
                    }
                    else -> null
                }

                ImageUtils.loadImage(
                    holder.cover,
                    photoUrl,
                    R.drawable.details_cover_placeholder,
                    R.drawable.details_cover_placeholder,
                    null,
                    0f,
                    null
                )
                holder.name.text = toplinkObject.name
                // For a subtype other than the three handled, the listener is still set but does
                // nothing.
                holder.itemView.setOnClickListener {
                    when (toplinkObject) {
                        is Toplink.Community -> {
                            onCommunityClick(toplinkObject)
                        }
                        is Toplink.Project -> {
                            onProjectClick(toplinkObject)
                        }
                        is Toplink.Topic -> {
                            onTopicClick(toplinkObject)
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mData?.size ?: 0
    }

    fun setData(data: ArrayList<Toplink.Object>?) {
        mData = data
        // The old and new lists are not compared, so every row is rebound even if only one item
        // changed.
        notifyDataSetChanged()
    }

    protected abstract fun onCommunityClick(community: Toplink.Community)

    protected abstract fun onTopicClick(topic: Toplink.Topic)

    protected abstract fun onProjectClick(project: Toplink.Project)

    class HorizontalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cover: ImageView = itemView.findViewById(R.id.community_cover)
        var name: TextView = itemView.findViewById(R.id.community_name)

    }
}
