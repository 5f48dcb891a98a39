/*
 * Shows a list of event members in a RecyclerView, one inflated row per member with avatar, name,
 * position and organisation. Row ids come from a hash of each member's id, and binding reads the
 * member at the adapter position. A tap on a row goes through onItemClick, which subclasses may
 * override. By default it opens a paged participant detail that gets every member's id and English
 * full name in list order.
 */
package com.galnotro.maa.data

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.ParticipantPagerDetailFragment

open class ParticipantsListAdapter(data: ArrayList<Toplink.Member>? = null) :
        RecyclerViewArrayListAdapter<Toplink.Member, ParticipantsListAdapter.ParticipantViewHolder>(data) {
    
    /**
     * Derives a row id from the hash of the member id. A missing item or null id logs an error and
     * returns NO_ID, for example position 5 in a 3-item list.
     */
    override fun getItemId(position: Int): Long {
        return data?.getOrNull(position)?.id?.hashCode()?.toLong() ?: run {
            Log.e(javaClass.name, "error: item #$position has no id!")
            RecyclerView.NO_ID
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, oldType: Int): ParticipantViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.participant_list_item_new, parent, false)
        return ParticipantViewHolder(view)
    }
    
    override fun onBindViewHolder(vh: ParticipantViewHolder, position: Int) {
        // A position with no item leaves the holder as it was.
        data?.getOrNull(position)?.let { participant ->
            ImageUtils.loadImage(vh.avatar, participant.photo_url, R.drawable.john_doe, R.drawable.john_doe, ImageUtils.Transformation.CIRCLE)
            vh.name.text = participant.name
            vh.positionView.text = participant.positionTitle()
            vh.organisation.text = participant.organizationName
            vh.itemView.setOnClickListener {
                (it.context as MainActivity?)?.let { activity ->
                    onItemClick(participant, activity)
                }
            }
        }
    }
    
    /**
     * Opening the detail is handed as a block to the permission check keyed on "people:access".
     * The pager gets the tapped id plus parallel id and name lists, so it can page through all
     * members.
     */
    open fun onItemClick(participant: Toplink.Member, activity: MainActivity) {
        checkUserPermissionAndAccessFeature(activity, "people:access", "User") {
            val detail = ParticipantPagerDetailFragment.newInstance(participant.id, "Participants", data?.mapTo(ArrayList<String?>()) { it.id } as ArrayList<String>?, data?.mapTo(ArrayList<String?>()) { it.englishFullName } as ArrayList<String>?, false)
            activity.showDetail(detail, false)
        }
    }
    
    class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.participant_avatar)
        val name: TextView = itemView.findViewById(R.id.participant_name)
        val positionView: TextView = itemView.findViewById(R.id.participant_position)
        val organisation: TextView = itemView.findViewById(R.id.participant_organisation)
    }
}
