/*
 * Feeds a RecyclerView from one flat list that mixes section headers, a single row naming all
 * project owners, organization rows and member rows placed under an expanded organization.
 * addOrUpdateFullData rebuilds that list from owners and organizations, and groups organizations
 * into public and private sections by their type string. getItemViewType picks a layout from each
 * element's runtime class, and onBindViewHolder casts the element back to fill that layout. Row
 * clicks go to the abstract onOrganizationClick and onMemberClick, and updateDataForExpandableItem
 * inserts or removes an organization's members in place. Every data change ends in
 * notifyDataSetChanged, so all visible rows rebind.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.toplink.Toplink

abstract class ProjectOrganizationsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_SECTION_HEADER = 0
        const val TYPE_PROJECT_ORGANIZERS = 1
        const val TYPE_ORGANIZATION = 2
        const val TYPE_MEMBER = 3
    }

    /**
     * Holds TitleCountString headers, Array<Toplink.Organization> owner rows, Toplink.Organization
     * rows and Toplink.Member rows, and list order is display order.
     */
    private var data = ArrayList<Any>()

    /**
     * Anything not matched here falls to TYPE_PROJECT_ORGANIZERS, which is the owners array added
     * by addOrUpdateFullData; onBindViewHolder casts such an element to
     * Array<Toplink.Organization>.
     */
    override fun getItemViewType(position: Int) = when (data[position]) {
        is Toplink.Member -> TYPE_MEMBER
        is Toplink.Organization -> TYPE_ORGANIZATION
        is TitleCountString -> TYPE_SECTION_HEADER
        else -> TYPE_PROJECT_ORGANIZERS
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_SECTION_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.section_header_list_item, parent, false)
                SectionHeaderViewHolder(view)
            }
            TYPE_ORGANIZATION -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_organization_list_item, parent, false)
                ProjectOrganizationViewHolder(view)
            }
            TYPE_MEMBER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.new_participant_list_item, parent, false)
                OrganizationMemberViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_organizers_list_item, parent, false)
                ProjectOrganizersViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_SECTION_HEADER -> {
                holder as SectionHeaderViewHolder
                val sectionTitle = data[position] as TitleCountString
                holder.nameTv.text = sectionTitle.title
                holder.countTv.text = sectionTitle.count
            }
            TYPE_ORGANIZATION -> {
                holder as ProjectOrganizationViewHolder
                val organization = data[position] as Toplink.Organization
                holder.nameTv.text = organization.name
                holder.countryTv.text = organization.country
                // A null member list counts as zero, so three members show "3 members" and null
                // shows "0 members".
                holder.membersTv.text = "${organization.members?.size ?: 0} members"
                if (organization.isExpanded) {
                    holder.arrowImage.setImageResource(R.drawable.icon_arrow_up)
                } else {
                    holder.arrowImage.setImageResource(R.drawable.icon_arrow_down)
                }

                // Both branches set visibility because recycled holders can keep the previous
                // row's state, and an organization with nothing to expand hides its arrow, count
                // and icon.
                if (organization.members.isNullOrEmpty()) {
                    holder.arrowImage.visibility = View.GONE
                    holder.membersTv.visibility = View.GONE
                    holder.memberIcon.visibility = View.GONE
                } else {
                    holder.arrowImage.visibility = View.VISIBLE
                    holder.membersTv.visibility = View.VISIBLE
                    holder.memberIcon.visibility = View.VISIBLE
                }

                // The position is captured at bind time, and it stays current because every list
                // change calls notifyDataSetChanged and rebinds the row.
                holder.itemView.setOnClickListener { onOrganizationClick(organization, position) }
            }
            TYPE_MEMBER -> {
                holder as OrganizationMemberViewHolder
                val member = data[position] as Toplink.Member
                ImageUtils.loadImage(holder.avatar, member.photo_url, R.drawable.john_doe, R.drawable.john_doe)
                holder.name.text = member.name
                // Blank or null parts are dropped before joining with the default ", " separator,
                // so a blank title leaves only the organization name.
                holder.position.text = listOf(member.positionTitle(), member.organizationName).filterNot { it.isNullOrBlank() }.joinToString()
                holder.itemView.setOnClickListener { onMemberClick(member) }
            }
            else -> {
                holder as ProjectOrganizersViewHolder
                // This row holds the whole owners array, and null names become empty strings in
                // the comma-separated text.
                val items = data[position] as Array<Toplink.Organization>
                val organizerNames = items.joinToString { it.name ?: "" }
                holder.nameTv.text = organizerNames
            }
        }
    }

    override fun getItemCount() = data.size

    fun addOrUpdateFullData(
        projectOwners: Array<Toplink.Organization>?,
        projectOrganizations: Array<Toplink.Organization>?,
    ) {
        // A fresh list is built, so member rows inserted by earlier expansions are dropped.
        data = arrayListOf()

        if (!projectOwners.isNullOrEmpty()) {
            // The owners header shows no count.
            data.add(TitleCountString(App.instance.getString(R.string.initiative_by), ""))
            data.add(projectOwners)
        }

        if (projectOrganizations != null) {
            // Only the exact strings "Non-Business" and "Business" are matched, so an organization
            // of any other type appears in no section.
            val publicOrganizations = projectOrganizations.filter { it.type == "Non-Business" }
            if (publicOrganizations.isNotEmpty()) {
                val publicOrganizationsSize = publicOrganizations.size
                // The count is the section size in parentheses, for example two organizations give
                // "(2)".
                data.add(TitleCountString("Public organizations", "($publicOrganizationsSize)"))
                data.addAll(publicOrganizations)
            }

            val privateOrganizations = projectOrganizations.filter { it.type == "Business" }
            if (privateOrganizations.isNotEmpty()) {
                val privateOrganizationsSize = privateOrganizations.size
                data.add(TitleCountString("Private organizations", "($privateOrganizationsSize)"))
                data.addAll(privateOrganizations)
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Flips isExpanded, then inserts the members right after the organization or removes them. An
     * organization at position 3 with two members puts them at 4 and 5 and shifts later rows by
     * two. Nothing happens when the organization has no members.
     */
    fun updateDataForExpandableItem(item: Toplink.Organization, position: Int) {
        if (!item.members.isNullOrEmpty()) {
            item.isExpanded = !item.isExpanded

            item.members?.let { members ->
                if (item.isExpanded) {
                    // toSet drops duplicate members before they are inserted.
                    data.addAll(position + 1, members.toSet())
                } else {
                    // removeAll matches by equality, so an equal member anywhere in the list is
                    // removed too.
                    data.removeAll(members)
                }
            }
            this.notifyDataSetChanged()
        }
    }

    /**
     * Each holder looks up its views once per inflated view, and onBindViewHolder reuses them for
     * every bind.
     */
    private class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTv: TextView = itemView.findViewById(R.id.title_textview)
        var countTv: TextView = itemView.findViewById(R.id.count_textview)
    }

    private class ProjectOrganizersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTv: TextView = itemView.findViewById(R.id.title_textview)
    }

    private class ProjectOrganizationViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var nameTv: TextView = itemView.findViewById(R.id.organization_name)
        var countryTv: TextView = itemView.findViewById(R.id.organization_country)
        var membersTv: TextView = itemView.findViewById(R.id.organization_members)
        var arrowImage: AppCompatImageView = itemView.findViewById(R.id.arrow_expand_collapse)
        var memberIcon: AppCompatImageView = itemView.findViewById(R.id.member_icon)
    }

    private class OrganizationMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.participant_list_name)
        var position: TextView = itemView.findViewById(R.id.participant_list_position)
        var avatar: ImageView = itemView.findViewById(R.id.participant_list_avatar)
    }

    /**
     * Called from an organization row's click listener with that row's adapter position, which
     * updateDataForExpandableItem can take to expand or collapse it.
     */
    abstract fun onOrganizationClick(item: Toplink.Organization, position: Int)
    abstract fun onMemberClick(member: Toplink.Member)

    /**
     * Pairs a header title with a count string that is shown exactly as given.
     */
    class TitleCountString(val title: String, val count: String)
}
