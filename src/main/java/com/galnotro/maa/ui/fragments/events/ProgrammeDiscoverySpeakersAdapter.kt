/*
 * Lists speakers and narrows them with a name filter. members holds the full list and filter holds
 * the query, and setting either one recomputes the shown data from both. Every new shown list is
 * passed to the optional onDataChanged callback. Each row binds the avatar, name, "title,
 * organization" and session count, and tapping it opens the member's related sessions.
 */
package com.galnotro.maa.ui.fragments.events

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils.loadImage
import com.galnotro.maa.common.ToplinkUtils.inflate
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class ProgrammeDiscoverySpeakersAdapter(
    members: ArrayList<Toplink.Member>?,
    val onDataChanged: ((ArrayList<Toplink.Member>?) -> Unit)? = null
): RecyclerViewArrayListAdapter<Toplink.Member, ProgrammeDiscoverySpeakersAdapter.SpeakerViewHolder>(members) {

    /**
     * Setting this reruns filter over members. A null value shows every member.
     */
    var filter: String? = null
        set(value) {
            field = value
            data = filter(members, value)
        }

    /**
     * The full unfiltered list. Replacing it reapplies the current filter.
     */
    var members: ArrayList<Toplink.Member>? = members
        set(value) {
            field = value
            data = filter(value, filter)
        }

    /**
     * The callback runs after super.setData returns and receives the same list the adapter was
     * given.
     */
    override fun setData(data: ArrayList<Toplink.Member>?) {
        super.setData(data)
        onDataChanged?.invoke(data)
    }

    /**
     * Case-insensitive substring match on full_name, e.g. "an" keeps "Anna" but drops "Bob".
     * Members whose full_name is null never match. A null filter returns members unchanged, and
     * null members returns null.
     */
    private fun filter(members: ArrayList<Toplink.Member>?, filter: String?): ArrayList<Toplink.Member>? {
        var list = members
        filter?.let {
            members?.filterTo(ArrayList()) {
                it.full_name?.contains(filter, true) == true
            }?.let { list = it }
        }
        return list
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int) = SpeakerViewHolder(parent.inflate(R.layout.speaker_list_item))

    override fun onBindViewHolder(holder: SpeakerViewHolder,
                                  position: Int) {
        data?.get(position)?.let { item ->
            holder.avatar.loadImage(
                item.photo_url,
                R.drawable.john_doe,
                R.drawable.john_doe
            )
            holder.name.text = item.name
            // The same "title, organization" text is rebuilt in the click handler and passed to
            // the fragment.
            holder.position.text = "${item.positionTitle()}, ${item.organizationName}"
            holder.nrOfSessions.text = "${item.nrOfSessions} sessions"
            // The fragment receives a session count of 0 when nrOfSessions is null.
            holder.itemView.setOnClickListener { view ->
                val fragment = MemberRelatedSessionsFragment.newInstance(
                    item.id,
                    item.photo_url,
                    item.name,
                    "${item.positionTitle()}, ${item.organizationName}",
                    item.nrOfSessions ?: 0,
                    "Spotlight"
                )
                (view.context as MainActivity?)?.showDetail(fragment)
            }
        }
    }

    class SpeakerViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var avatar: ImageView = itemView.findViewById(R.id.participant_list_avatar)
        var name: TextView = itemView.findViewById(R.id.participant_list_name)
        var position: TextView = itemView.findViewById(R.id.participant_list_position)
        var nrOfSessions: TextView = itemView.findViewById(R.id.participant_list_nr_of_sessions)
    }
}
