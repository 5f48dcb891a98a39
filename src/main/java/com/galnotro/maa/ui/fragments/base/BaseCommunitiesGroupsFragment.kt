/*
 * Builds a scrollable list of Toplink communities and groups, filtered by a validator that
 * subclasses supply, and lets the user either pick one for a waiting fragment or open its details.
 * When the activity is created, the fragment reads the grouping flag from its arguments and sets
 * up the toolbar. It then builds the list through the communities getter and hands it to a private
 * adapter. With grouping on, groups sit right below their parent community in one flattened list
 * and render indented; otherwise every entry is a single alphabetical list.
 */
package com.galnotro.maa.ui.fragments.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.displayAlertNoAccessForDigitalMembers
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.Collections

/**
 * Subclasses supply only the validator; whether to group comes from ARG_GROUP_COMMUNITIES in the
 * arguments.
 */
abstract class BaseCommunitiesGroupsFragment : Fragment() {
    /**
     * False until onActivityCreated reads the argument, so reading the communities getter any
     * earlier yields an ungrouped list.
     */
    private var mGroupCommunities: Boolean = false

    /**
     * Rebuilt from the full community map on every read. For example, with top-level A and B and
     * group C whose parent is A, grouping yields [A, C, B]; without grouping C stays top-level and
     * the result is [A, B, C].
     */
    private val communities: ArrayList<Toplink.Community>
        get() {
            val communities = Toplink.Communities.all
            val topLevelCommunities = ArrayList<Toplink.Community>()
            val childCommunities: MutableMap<String?, MutableList<Toplink.Community>> =
                HashMap()
            for (community in communities.values) {
                // Apply validator if defined
                val validator: CommunityValidator? = communityValidator
                // A rejected community is skipped entirely; when it is a parent, its groups fail
                // the nesting test below and appear at top level instead.
                if (validator != null && !validator.isValid(community)) continue

                // Separate
                if (mGroupCommunities && community.isGroup && (community.parent != null) && communities.containsKey(
                        community.parent!!.id
                    ) && (validator == null || communities[community.parent!!.id]?.let { validator.isValid(it) } != false)
                ) {
                    // A group is nested only when grouping is on and its parent is in the full set
                    // and passes the validator. A group whose parent is itself nested ends up under
                    // a key no top-level entry reads, so it is never shown.
                    var childList: MutableList<Toplink.Community>? =
                        childCommunities[community.parent!!.id]
                    // A parent id gets its child list the first time one of its groups is seen.
                    if (childList == null) {
                        childList = ArrayList()
                        childCommunities[community.parent!!.id] = childList
                    }
                    childList.add(community)
                } else {
                    topLevelCommunities.add(community)
                }
            }

            // Sort (initial)
            val comparator =
                Comparator<Toplink.Community> { o1, o2 -> o1.name!!.compareTo(o2.name!!, ignoreCase = true) }
            // Names are compared ignoring case and must be non-null, since the !! throws during
            // sorting otherwise.
            Collections.sort(topLevelCommunities, comparator)

            // Return flat
            if (!mGroupCommunities) {
                return topLevelCommunities
            } else {
                // Each top-level entry is followed at once by its sorted groups; child lists keyed
                // by an id with no top-level entry are never read.
                val flatCommunities = ArrayList<Toplink.Community>()
                for (community in topLevelCommunities) {
                    flatCommunities.add(community)
                    val children = childCommunities[community.id]
                    if (children != null) {
                        // Sort (children)
                        Collections.sort(children, comparator)

                        // Add children
                        flatCommunities.addAll(children)
                    }
                }
                return flatCommunities
            }
        }

    /**
     * Lets subclasses filter the list; returning false hides the community and, under grouping,
     * stops its groups from nesting under it.
     */
    interface CommunityValidator {
        fun isValid(community: Toplink.Community): Boolean
    }

    /**
     * Read once per community while the list is built; null shows every community.
     */
    abstract val communityValidator: CommunityValidator?

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; the recycler and toolbar inside are looked up later in
        // onActivityCreated, once view is set.
        return inflater.inflate(R.layout.communities_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Retrieve arguments
        val arguments = arguments
        // Must be set before the adapter is built below, because both the communities getter and
        // the adapter read this flag; missing arguments mean no grouping.
        mGroupCommunities =
            if (arguments != null) arguments.getBoolean(ARG_GROUP_COMMUNITIES) else false

        // Top toolbar if not nested in another fragment
        setTopToolbar()

        // Get views
        val fragmentView = view
        val recyclerView =
            if (fragmentView != null) fragmentView.findViewById<RecyclerView>(R.id.recycler) else null

        // Set up list
        recyclerView?.layoutManager = LinearLayoutManager(context)

        // Set up adapter
        val activity: FragmentActivity? = activity
        // Indent for group rows, applied only in grouped mode; it is 0 when there is no activity.
        val startPadding: Int =
            if (activity != null) activity.resources?.getDimensionPixelSize(R.dimen.group_list_item_start_padding) ?: 0 else 0
        // The communities getter runs once here, so the adapter gets a list built with the flag
        // just read.
        recyclerView?.adapter =
            object : CommunitiesAdapter(communities, mGroupCommunities, startPadding) {
                override fun onItemClick(community: Toplink.Community) {
                    // The run block exists so that return@run can end the click handling early.
                    run {
                        // Deliver response data
                        val targetFragment: Fragment? = targetFragment
                        // A target fragment means this list was opened to pick a community, so the
                        // choice is handed back instead of being opened.
                        if (targetFragment != null) {
                            // Pop up
                            val activity: FragmentActivity? = this@BaseCommunitiesGroupsFragment.activity
                            if (activity != null) {
                                val fragmentManager: FragmentManager? = activity.supportFragmentManager
                                // The back stack is popped before the result is delivered, so this
                                // picker is asked to go away first.
                                fragmentManager?.popBackStack()
                            }

                            // Deliver (request code 180, result code 0)
                            val data: Intent =
                                Intent().putExtra(ARG_COMMUNITY_ID, community.id)
                            // The target must handle request code 180 and read the id under
                            // ARG_COMMUNITY_ID; the call goes straight to the fragment, not
                            // through the fragment manager.
                            targetFragment.onActivityResult(
                                180, 0,
                                data
                            )
                        } else {
                            // Check if digital member
                            if (Toplink.UserDigitalMemberPermission.isDigitalMember()) {
                                // Digital members get only the no-access alert. For everyone else
                                // the host must be a MainActivity, because the cast that follows
                                // throws for any other activity.
                                displayAlertNoAccessForDigitalMembers(
                                    this@BaseCommunitiesGroupsFragment.activity,
                                    "Communities"
                                )
                                return@run
                            }

                            // Present community detail
                            val communityDetailsFragment: Fragment =
                                CommunityDetailsFragment.newInstance(community)
                            (this@BaseCommunitiesGroupsFragment.activity as MainActivity).showDetail(
                                communityDetailsFragment,
                                false
                            )
                        }
                    }
                }
            }
    }

    /**
     * Shows the toolbar and makes it the action bar only for a top-level fragment in a
     * ToplinkActivity; nested fragments and other hosts hide it. It needs the view to exist, so it
     * is called from onActivityCreated.
     */
    private fun setTopToolbar() {
        // Get views
        val fragmentView = view
        val topToolbar =
            if (fragmentView != null) fragmentView.findViewById<Toolbar>(R.id.top_toolbar) else null
        if (activity is ToplinkActivity && parentFragment == null) {
            topToolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity).setSupportActionBar(topToolbar)
        } else {
            topToolbar?.visibility = View.GONE
        }
    }

    /**
     * Subclasses override only the click action; the grouping flag and indent are fixed at
     * construction.
     */
    private abstract class CommunitiesAdapter(
        communities: ArrayList<Toplink.Community>,
        private val mGroupCommunities: Boolean,
        private val mGroupStartPadding: Int
    ) : RecyclerViewArrayListAdapter<Toplink.Community, CommunitiesAdapter.CommunityViewHolder>(communities) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommunityViewHolder {
            return CommunityViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.community_group_list_item, parent, false
                )
            )
        }

        /**
         * One layout serves both kinds of row. Each bind sets the visibility of both containers,
         * because a recycled holder may still show the other kind.
         */
        override fun onBindViewHolder(viewHolder: CommunityViewHolder, position: Int) {
            val community = data?.get(position)
            if (community != null) {
                if (community.isGroup) {
                    viewHolder.communityContainer.visibility = View.GONE
                    viewHolder.groupContainer.visibility = View.VISIBLE
                    // Groups are indented only in grouped mode, where they follow their parent
                    // community.
                    viewHolder.groupContainer.setPaddingRelative(
                        if (mGroupCommunities) mGroupStartPadding else 0,
                        0, 0, 0
                    )
                    viewHolder.groupName.text = community.name
                    // Shows the first label, or empty text when labels are null or empty.
                    viewHolder.groupLabel.text = if (community.labels != null && community.labels!!.isNotEmpty()) community.labels!![0] else ""
                } else {
                    viewHolder.communityContainer.visibility = View.VISIBLE
                    viewHolder.groupContainer.visibility = View.GONE
                    ImageUtils.loadImage(
                        community.imageUrl,
                        viewHolder.communityIcon,
                        -1
                    )
                    viewHolder.communityName.text = community.name
                    // The community label is hidden in grouped mode and shown otherwise; its text
                    // is not set here.
                    viewHolder.communityLabel.visibility =
                        if (mGroupCommunities) View.GONE else View.VISIBLE
                }
                // The listener is replaced on every bind so that a recycled row reports the
                // community now at its position.
                viewHolder.itemView.setOnClickListener { onItemClick(community) }
            }
        }

        protected abstract fun onItemClick(community: Toplink.Community)

        /**
         * All views are looked up once per holder, so the row layout must contain every id,
         * including both containers.
         */
        class CommunityViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            var communityIcon: CircleImageView =
                itemView.findViewById<CircleImageView>(R.id.community_icon)
            var communityName: TextView = itemView.findViewById<TextView>(R.id.community_name)
            var communityLabel: TextView = itemView.findViewById<TextView>(R.id.community_label)
            var groupName: TextView =
                itemView.findViewById<TextView>(R.id.channel_settings_group_name_label)
            var groupLabel: TextView = itemView.findViewById<TextView>(R.id.group_label)
            var communityContainer: View = itemView.findViewById(R.id.community_container)
            var groupContainer: View = itemView.findViewById(R.id.group_container)
        }
    }

    companion object {
        private val CLASS: String = BaseCommunitiesGroupsFragment::class.java.name
        /**
         * Keys are prefixed with the full class name, so this one is that name followed by
         * .communityId and does not clash with other argument keys.
         */
        val ARG_COMMUNITY_ID: String =
            CLASS + ".communityId"
        val ARG_GROUP_COMMUNITIES: String =
            CLASS + ".groupCommunities"
    }
}
