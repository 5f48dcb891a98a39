/*
 * Shows a list of expert members, each with a name, a subtitle built from position and
 * organization, and a rounded photo. Subclasses decide the row type for each position and handle
 * the clicks. Rows in the discover style also get a follow/following toggle, driven by a shared
 * list of followed participant ids. Tapping the toggle swaps the button for a loading spinner and
 * reports the click. The caller then confirms the change through the add or remove methods, which
 * rebind every row, so the spinner is cleared and the button matches the new state.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.widgets.LoadingCircularButton

abstract class ExpertsAdapter(experts: ArrayList<Toplink.Member>?,
                              allFollowedParticipantsIds: ArrayList<String>?,
                              private val layoutResId: Int) :
    RecyclerViewArrayListAdapter<Toplink.Member, ExpertsAdapter.ExpertViewHolder>(experts) {

    companion object {
        const val TYPE_EXPERT_LIST_ITEM = 0
        const val TYPE_EXPERT_LIST_ITEM_DISCOVER_STYLE = 1
    }

    /**
     * Holds the constructor's list by reference, not a copy, so adding or removing ids here also
     * changes the caller's list; null means nobody is followed.
     */
    private var followedParticipantIds: ArrayList<String>? = allFollowedParticipantsIds

    /**
     * Creates the list on first use, then calls notifyDataSetChanged so every visible row rebinds
     * and any pending spinner gives way to the "following" button.
     */
    fun addFollowedParticipantIdToTheList(participantId: String){
        if (followedParticipantIds == null) {
            followedParticipantIds = ArrayList()
        }
        followedParticipantIds?.add(participantId)
        notifyDataSetChanged()
    }

    /**
     * Does nothing, and does not refresh the rows, when no list exists yet; removing an id that is
     * absent still triggers a full rebind.
     */
    fun removeFollowedParticipantIdToTheList(participantId: String){
        if (followedParticipantIds == null) {
            return
        }
        followedParticipantIds?.remove(participantId)
        notifyDataSetChanged()
    }

    /**
     * Every row layout must contain the title, subtitle_2 and image ids; if one is missing, the
     * lookup returns null and assigning it to these non-null properties throws.
     */
    open class ExpertViewHolder(itemVIew: View) : RecyclerView.ViewHolder(itemVIew) {
        val title: TextView = itemVIew.findViewById(R.id.title)
        val subtitle2: TextView = itemVIew.findViewById(R.id.subtitle_2)
        val image: ImageView = itemVIew.findViewById(R.id.image)
    }

    /**
     * Both row types inflate the same layoutResId, so this holder needs that layout to also
     * contain the follow, following and loading views.
     */
    class ExpertViewHolderDiscoverStyle(itemVIew: View) : ExpertViewHolder(itemVIew) {
        val followButton: ViewGroup = itemVIew.findViewById(R.id.follow_button_container)
        val followingButton: ViewGroup = itemVIew.findViewById(R.id.following_button_container)
        val loadingIndicator: LoadingCircularButton = itemVIew.findViewById(R.id.loading_indicator)
    }

    abstract fun onFollowClick(expert: Toplink.Member)
    abstract fun onUnfollowClick(expert: Toplink.Member)
    abstract fun onExpertClicked(expert: Toplink.Member)

    /**
     * Any viewType other than the two constants falls back to the plain holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExpertViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutResId, parent, false)
        when (viewType) {
            TYPE_EXPERT_LIST_ITEM_DISCOVER_STYLE -> {
                return ExpertViewHolderDiscoverStyle(view)
            }
            TYPE_EXPERT_LIST_ITEM -> {
                return ExpertViewHolder(view)
            }
        }
        return ExpertViewHolder(view)
    }

    /**
     * Listeners are set again on every bind because holders are recycled between experts.
     */
    override fun onBindViewHolder(holder: ExpertViewHolder, position: Int) {
        val expert = getData()?.get(position)
        if (expert != null) {
            holder.title.text = expert.name
            var subtitle = expert.positionTitle()
            if (expert.organizationName != null) {
                // A position title of "Director" and an organization of "Org" give "Director,
                // Org"; with no organization only the title is shown.
                subtitle = "$subtitle, ${expert.organizationName}"
            }
            holder.subtitle2.text = subtitle
            ImageUtils.loadImage(
                holder.image,
                expert.photo_url,
                R.drawable.john_doe,
                R.drawable.john_doe,
                ImageUtils.Transformation.ROUNDED_CORNERS,
                25f
            )

            holder.itemView.setOnClickListener {
                onExpertClicked(expert)
            }

            // The cast is valid because getItemViewType returns getItemType for the same position,
            // so this holder was created as the discover-style subclass.
            if (getItemType(position) == TYPE_EXPERT_LIST_ITEM_DISCOVER_STYLE) {
                holder as ExpertViewHolderDiscoverStyle
                // Each bind hides the spinner, so a rebind after add or remove ends any loading
                // state shown by a click.
                holder.loadingIndicator.visibility = View.GONE
                if (followedParticipantIds?.contains(expert.id) == true) {
                    holder.followButton.visibility = View.GONE
                    holder.followingButton.visibility = View.VISIBLE
                    // Hides the button and shows the spinner before calling back, so nothing can
                    // be tapped again until the list update rebinds the row.
                    holder.followingButton.setOnClickListener {
                        holder.followingButton.visibility = View.GONE
                        holder.loadingIndicator.visibility = View.VISIBLE
                        holder.loadingIndicator.showLoading(
                            App.instance.resources.getColor(
                                R.color.blue_some_button_titles
                            ),
                            0
                        )
                        onUnfollowClick(expert)
                    }
                } else {
                    holder.followButton.visibility = View.VISIBLE
                    holder.followingButton.visibility = View.GONE
                    holder.followButton.setOnClickListener {
                        holder.followButton.visibility = View.GONE
                        holder.loadingIndicator.visibility = View.VISIBLE
                        holder.loadingIndicator.showLoading(
                            App.instance.resources.getColor(
                                R.color.blue_some_button_titles
                            ),
                            0
                        )
                        onFollowClick(expert)
                    }
                }
            }
        }
    }

    /**
     * Routes RecyclerView's type query to the subclass so that creating and binding a row agree on
     * its type.
     */
    override fun getItemViewType(position: Int): Int {
        return getItemType(position)
    }

    abstract fun getItemType(position: Int): Int
}
