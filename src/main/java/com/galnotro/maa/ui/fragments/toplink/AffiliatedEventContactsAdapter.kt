/*
 * Binds affiliated-event contacts into list rows that show an avatar, a name and a position line,
 * and leaves the tap action to a subclass. RecyclerView calls onCreateViewHolder to inflate a row
 * and onBindViewHolder to fill it from the inherited data list. Each row's click listener passes
 * its contact to onContactClick.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink

abstract class AffiliatedEventContactsAdapter(list: ArrayList<Toplink.AffiliatedEvent.Contact>) :
    RecyclerViewArrayListAdapter<Toplink.AffiliatedEvent.Contact, AffiliatedEventContactsAdapter.ViewHolder>(list) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.affiliated_event_contact_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder, position: Int
    ) {
        // When data is null, nothing is bound, so a recycled row keeps whatever it showed before.
        val item = data?.get(position)
        if (item != null) {
            // Uses the thumbnail URL if there is one and otherwise the full photo URL. The same
            // placeholder drawable is passed for both image slots.
            ImageUtils.loadImage(
                holder.avatar,
                if (item.thumbnail_url != null) item.thumbnail_url else item.photo_url,
                R.drawable.john_doe, R.drawable.john_doe
            )
            holder.name.text = item.name
            // For example, position "Chair" and organisation "Board" give "Chair, Board".
            holder.position.text = item.primaryPosition + ", " + item.primaryOrganisation
            // The listener is replaced on every bind, so a recycled row reports the contact it
            // shows now and not an earlier one.
            holder.itemView.setOnClickListener { onContactClick(item) }
        }
    }

    abstract fun onContactClick(organiser: Toplink.AffiliatedEvent.Contact)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatar: ShapeableImageView = itemView.findViewById(R.id.contact_list_avatar)
        var name: TextView = itemView.findViewById(R.id.contact_list_name)

        // Renamed getter avoids a clash with RecyclerView.ViewHolder.getPosition()
        @get:JvmName("getPosition_2")
        var position: TextView = itemView.findViewById(R.id.contact_list_position)
    }
}
