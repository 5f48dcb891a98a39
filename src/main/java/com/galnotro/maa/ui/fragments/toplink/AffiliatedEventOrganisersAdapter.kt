/*
 * Shows affiliated-event organisers as list rows with an image, a name and a location, and leaves
 * the tap action to a subclass through onOrganiserClick. A row is inflated once for each holder
 * and is filled again from the inherited data list on every bind.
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

abstract class AffiliatedEventOrganisersAdapter(list: ArrayList<Toplink.AffiliatedEvent.Organiser>) :
    RecyclerViewArrayListAdapter<Toplink.AffiliatedEvent.Organiser, AffiliatedEventOrganisersAdapter.ViewHolder>(list) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.affiliated_event_organiser_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // If data is null, the row is left unchanged.
        val item = data?.get(position)
        if (item != null) {
            // Uses the thumbnail when there is one and otherwise the full photo.
            // organisation_placeholder fills both placeholder slots.
            ImageUtils.loadImage(
                holder.avatar,
                if (item.thumbnailUrl != null) item.thumbnailUrl else item.photoUrl,
                R.drawable.organization_placeholder,
                R.drawable.organization_placeholder
            )

            holder.name.text = item.name
            holder.location.text = item.location
            // Rebinding replaces the listener, so a recycled row reports the organiser it
            // currently shows.
            holder.itemView.setOnClickListener { onOrganiserClick(item) }
        }
    }

    abstract fun onOrganiserClick(organiser: Toplink.AffiliatedEvent.Organiser)

    /**
     * Views are looked up once here and reused each time the row is rebound.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatar: ImageView = itemView.findViewById(R.id.organiser_list_avatar)
        var name: TextView = itemView.findViewById(R.id.organiser_list_name)
        var location: TextView = itemView.findViewById(R.id.organiser_list_location)
    }
}
