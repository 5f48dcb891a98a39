/*
 * Shows the about tab of a community: its HTML description, a row of manager avatars, a row of
 * member avatars, a horizontal list of subcommunities and a horizontal list of related content.
 * State comes from CommunityDetailsViewModel, taken from the parent fragment when there is one so
 * the enclosing details screen and this tab share it. onViewCreated wires adapters and click
 * handlers, registers observers, starts loads keyed by the community id argument, then draws
 * whatever the view model already holds. Each update method hides its section on empty data and
 * otherwise fills it. Taps open detail fragments through MainActivity.showDetail.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.imageview.ShapeableImageView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.connection.ToplinkConnectionManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.data.toplink.Toplink.Community
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.data.toplink.Toplink.Object
import com.galnotro.maa.ui.CustomLinkMovementMethod
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

/**
 * Expects ARG_COMMUNITY_ID and optionally ARG_MIXPANNEL_TYPE in its arguments; without the id
 * nothing is loaded and the view-all buttons do nothing.
 */
class CommunityAboutFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.community_about, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts with a null array, so the list shows zero items until
        // updateSubcommunitiesSection calls setCommunities.
        view.findViewById<RecyclerView>(R.id.subcommunities)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // The anonymous subclass supplies the abstract click action; navigation is passed as the
        // lambda to checkUserPermissionAndAccessFeature under the "communities:access" key.
        val adapter = object : SubcommunitiesAdapter(context, null) {
            override fun onCommunityClick(community: Toplink.Community) {
                checkUserPermissionAndAccessFeature(activity, "communities:access", "Communities") {
                    val detailsFragment = CommunityDetailsFragment.newInstance(community)
                    // The cast is nullable so a detached fragment with no activity just skips
                    // navigation; a host activity of any other type would throw here.
                    val mainActivity = activity as MainActivity?
                    if (mainActivity != null) {
                        mainActivity.showDetail(detailsFragment, false)
                    }
                }
            }
        }
        view.findViewById<RecyclerView>(R.id.subcommunities)?.adapter = adapter
        view.findViewById<View>(R.id.view_all_subcommunities)?.setOnClickListener {
            // The id is read at click time from the arguments, not captured when the listener is
            // set.
            arguments?.getString(ARG_COMMUNITY_ID)?.let { communityId ->
                val fragment = SubcommunitiesFragment.newInstance(communityId)
                val mainActivity = activity as MainActivity?
                if (mainActivity != null) {
                    mainActivity.showDetail(fragment, false)
                }
            }
        }
        view.findViewById<RecyclerView>(R.id.related)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // requireContext is safe here because onViewCreated runs while the fragment is attached.
        val relatedContentAdapter = object : ToplinkObjectsSectionAdapter(requireContext(), null) {
            override fun onCommunityClick(community: Toplink.Community) {
                checkUserPermissionAndAccessFeature(activity, "communities:access", "Community") {
                    val detailsFragment = CommunityDetailsFragment.newInstance(community)
                    val mainActivity = activity as MainActivity?
                    if (mainActivity != null) {
                        mainActivity.showDetail(detailsFragment, false)
                    }
                }
            }

            override fun onTopicClick(topic: Toplink.Topic) {
                val detailsFragment = TopicDetailsFragment.newInstance(topic.id, topic.name, topic.image_url, false)
                val mainActivity = activity as MainActivity?
                if (mainActivity != null) {
                    mainActivity.showDetail(detailsFragment, false)
                }
            }

            override fun onProjectClick(project: Toplink.Project) {
                checkUserPermissionAndAccessFeature(activity, "projects:access", "Initiatives") {
                    // The qualified context is the fragment's, not anything the adapter subclass
                    // might expose under the same name.
                    val detailsFragment = ProjectDetailsFragment.newInstance(this@CommunityAboutFragment.context, project.id, project.name, null, project.photoUrlToLoadIfAny)
                    val mainActivity = activity as MainActivity?
                    if (mainActivity != null) {
                        mainActivity.showDetail(detailsFragment, false)
                    }
                }
            }
        }
        view.findViewById<RecyclerView>(R.id.related)?.adapter = relatedContentAdapter
        view.findViewById<View>(R.id.view_all_related)?.setOnClickListener {
            arguments?.getString(ARG_COMMUNITY_ID)?.let { communityId ->
                val fragment = CommunityRelatedFragment.newInstance(communityId)
                val mainActivity = activity as MainActivity?
                if (mainActivity != null) {
                    mainActivity.showDetail(fragment, false)
                }
            }
        }
        // Using the parent as ViewModel owner makes this tab see the same loaded data as its
        // parent; the parent is also the lifecycle owner for every observer below.
        val parent = parentFragment ?: this
        val viewModel = ViewModelProvider(parent)[CommunityDetailsViewModel::class.java]
        // A community change redraws the description and both avatar rows, pairing it with
        // whatever managers and members are cached at that moment.
        viewModel.observeCommunity(parent, { community ->
            updateDescription(community)
            updateMembersSection(community, viewModel.managers,true)
            updateMembersSection(community, viewModel.members,false)
        }, {})
        // Managers and members can arrive before the community; updateMembersSection then returns
        // early and the row is drawn later by the community observer.
        viewModel.observeManagers(parent, { members ->
            updateMembersSection(viewModel.community, members,true)
        }, {})
        viewModel.observeMembers(parent, { members ->
            updateMembersSection(viewModel.community, members, false)
        }, {})
        viewModel.observeSubcommunities(parent, { communities ->
            updateSubcommunitiesSection(communities, viewModel.community)
        }, {})
        viewModel.observeRelated(parent, { related ->
            updateRelatedSection(related, viewModel.community)
        }, {})
        // Only the lists are loaded here; the community itself must be supplied to the shared view
        // model elsewhere.
        arguments?.getString(ARG_COMMUNITY_ID)?.let { communityId ->
            viewModel.loadManagers(communityId)
            viewModel.loadMembers(communityId)
            viewModel.loadSubcommunities(communityId)
            viewModel.loadRelated(communityId)
        }
        // Draws cached values at once, so a view recreated after the loads finished is filled
        // without waiting for a new emission.
        updateUI(viewModel)
    }

    private fun updateUI(mViewModel: CommunityDetailsViewModel) {
        updateDescription(mViewModel.community)
        updateMembersSection(mViewModel.community, mViewModel.managers, true)
        updateMembersSection(mViewModel.community, mViewModel.members, false)
        updateSubcommunitiesSection(mViewModel.subcommunities, mViewModel.community)
        updateRelatedSection(mViewModel.related, mViewModel.community)
    }

    /**
     * When the community is null or its description empty, the text view keeps whatever it showed
     * before.
     */
    private fun updateDescription(community: Community?) {
        if (community != null && !TextUtils.isEmpty(community.description)) {
            val description = view?.findViewById<TextView>(R.id.description)
            description?.text = Html.fromHtml(community.description)
            // getInstance is treated as nullable; if it returns null the movement method is
            // cleared and links are not clickable.
            val movementMethod = CustomLinkMovementMethod.getInstance()?.also {
                it.addActionListener(object : CustomLinkMovementMethod.OnActionListener {
                    // Every link tap is parsed into a Uri and handed to parseNavigationUrl with
                    // the host cast to MainActivity.
                    override fun onAction(url: String) = ToplinkConnectionManager.parseNavigationUrl(activity as MainActivity, Uri.parse(url))
                })
            }
            description?.movementMethod = movementMethod
        }
    }

    /**
     * areManagers selects which title and TableRow are filled; both rows share the same layout
     * contract.
     */
    private fun updateMembersSection(community: Community?, members: Array<Member>?, areManagers: Boolean) {
        // Nothing, not even visibility, changes until a community is known.
        if (community == null) return
        val title: View?
        val membersTable: TableRow?
        if (areManagers) {
            title = view?.findViewById(R.id.managers_title)
            membersTable = view?.findViewById(R.id.managers)
        } else {
            title = view?.findViewById(R.id.members_title)
            membersTable = view?.findViewById(R.id.members)
        }
        if (members.isNullOrEmpty()) {
            title?.visibility = View.GONE
            membersTable?.visibility = View.GONE
            return
        }
        title?.visibility = View.VISIBLE
        membersTable?.visibility = View.VISIBLE
        // The shown event is tracked only when this fragment stands alone, with no parent
        // fragment.
        if (parentFragment == null) {
            val type = arguments?.getString(ARG_MIXPANNEL_TYPE)
            val entity = if (community.isGroup) "Group" else "Community"
            val subpage = if (areManagers) "Managers" else "Members"
            Tracker.track(context, "Browse page", "page", entity, "subpage", subpage, "entityId", community.id, "entityType", type, "entityName", community.name)
        }
        // The last cell of the row is reserved for the "more" counter
        val membersCount = membersTable?.childCount?.minus(1) ?: 0
        // The row's last child is the "more" cell, so a row of 6 children gives slots 0 to 4; with
        // 3 members, slots 3 and 4 are hidden.
        for (index in 0 until membersCount) {
            val memberView = membersTable?.getChildAt(index)
            if (index > members.size - 1) {
                // INVISIBLE rather than GONE keeps the empty cells' space so filled avatars do not
                // stretch across the row.
                memberView?.visibility = View.INVISIBLE
                continue
            }
            memberView?.findViewById<ShapeableImageView>(R.id.avatar)?.let { photo ->
                ImageUtils.loadImage(photo, members[index].photo_url, R.drawable.john_doe, R.drawable.john_doe, null, 0.0f, null)
            }
            memberView?.findViewById<TextView>(R.id.name)?.text = members[index].name
            memberView?.visibility = View.VISIBLE
            // The member is captured in a local so each click handler opens the member of its own
            // slot.
            val member = members[index]
            memberView?.setOnClickListener {
                checkUserPermissionAndAccessFeature(activity, "people:access", "User") {
                    val detailsFragment = MemberDetailFragment.newInstance(member)
                    val mainActivity = activity as MainActivity?
                    if (mainActivity != null) {
                        mainActivity.showDetail(detailsFragment, false)
                    }
                }
            }
        }
        // If the row is missing, membersCount is 0 and this lookup is skipped through the null
        // chain.
        val moreView = membersTable?.getChildAt(membersCount)
        // The "more" cell appears only when there are more members than avatar slots.
        if (members.size > membersCount) {
            moreView?.findViewById<TextView>(R.id.more)?.also {
                // Managers count from the array size, members from community.number_of_members:
                // with 5 slots and number_of_members 40, 35 is passed to R.string.more_count even
                // if only 10 members were loaded.
                it.text = getString(R.string.more_count, (if (areManagers) members.size else community.number_of_members) - membersCount)
            }?.setOnClickListener {
                // Unlike the section-shown event above, this tap is tracked only when a parent
                // fragment exists.
                if (parentFragment != null) {
                    val type = arguments?.getString(ARG_MIXPANNEL_TYPE)
                    val entity = if (community.isGroup) "Group" else "Community"
                    val subpage = if (areManagers) "Managers" else "Members"
                    Tracker.track(context, "Browse page", "page", entity, "subpage", subpage, "entityId", community.id, "entityType", type, "entityName", community.name)
                }
                // The flag is forwarded so the full list shows the same group, managers or
                // members.
                val membersFragment = CommunityMembersFragment.newInstance(community.id, community.name, areManagers)
                val mainActivity = activity as MainActivity?
                if (mainActivity != null) {
                    mainActivity.showDetail(membersFragment, false)
                }
            }
            moreView?.visibility = View.VISIBLE
        } else {
            moreView?.visibility = View.INVISIBLE
        }
    }

    /**
     * A null array (not loaded yet) keeps the section visible and gives the adapter zero items;
     * only an empty array hides it.
     */
    private fun updateSubcommunitiesSection(communities: Array<Community>?, community: Community?) {
        val title = view?.findViewById<LinearLayout?>(R.id.subcommunities_title)
        val communitiesRecyclerView = view?.findViewById<RecyclerView?>(R.id.subcommunities)
        if (communities != null && communities.isEmpty()) {
            title?.visibility = View.GONE
            communitiesRecyclerView?.visibility = View.GONE
            return
        }
        title?.visibility = View.VISIBLE
        communitiesRecyclerView?.visibility = View.VISIBLE
        (communitiesRecyclerView?.adapter as SubcommunitiesAdapter?)?.setCommunities(communities)
        // Tracking needs a community for its id and name; without one no event is sent.
        if (parentFragment == null) {
            val type = arguments?.getString(ARG_MIXPANNEL_TYPE)
            val entity = if (community?.isGroup == true) "Group" else "Community"
            community?.let {
                Tracker.track(context, "Browse page", "page", entity, "subpage", Tracker.Value.SUB_COMMUNITIES, "entityId", it.id, "entityType", type, "entityName", it.name)
            }
        }
    }

    /**
     * Same null versus empty rule as the subcommunities section: null shows an empty list, an
     * empty list hides the section.
     */
    private fun updateRelatedSection(related: ArrayList<Object>?, community: Community?) {
        val title = view?.findViewById<LinearLayout?>(R.id.related_title)
        val relatedView = view?.findViewById<RecyclerView?>(R.id.related)
        if (related != null && related.isEmpty()) {
            title?.visibility = View.GONE
            relatedView?.visibility = View.GONE
            return
        }
        title?.visibility = View.VISIBLE
        relatedView?.visibility = View.VISIBLE
        (relatedView?.adapter as ToplinkObjectsSectionAdapter?)?.setData(related)
        // Sends the "Related" subpage event only when standalone and a community is known.
        if (parentFragment == null) {
            val type = arguments?.getString(ARG_MIXPANNEL_TYPE)
            val entity = if (community?.isGroup == true) "Group" else "Community"
            community?.let {
                Tracker.track(context, "Browse page", "page", entity, "subpage", "Related", "entityId", it.id, "entityType", type, "entityName", it.name)
            }
        }
    }

    companion object {
        /**
         * Prefixing the keys with the class name keeps them from colliding with other entries in
         * the same arguments bundle.
         */
        private val CLASS = CommunityAboutFragment::class.java.name
        val ARG_COMMUNITY_ID = "$CLASS.communityId"
        val ARG_MIXPANNEL_TYPE = "$CLASS.mixpannelType"
    }

    /**
     * Declared inner so the subclass created in onViewCreated can reach the fragment; it owns its
     * array and replaces it only through setCommunities.
     */
    abstract inner class SubcommunitiesAdapter(context: Context?, private var mCommunities: Array<Community>?) : RecyclerView.Adapter<SubcommunitiesAdapter.ViewHolder>() {
        /**
         * Assigned in the init block at the end of the class, which runs during construction
         * before any view holder is created.
         */
        private val mInflater: LayoutInflater

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.subcommunity_section_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A null array binds nothing, though getItemCount already reports 0 in that case.
            val community = mCommunities?.get(position)
            if (community != null) {
                ImageUtils.loadImage(holder.cover, community.imageUrl, R.drawable.details_cover_placeholder, R.drawable.details_cover_placeholder, null, 0.0f, null)
                holder.name.text = community.name
            }
        }

        override fun getItemCount(): Int {
            // Returns the size for a non-empty array and 0 for a null or empty one.
            return mCommunities?.isNotEmpty()?.let { mCommunities?.size } ?: 0
        }

        fun setCommunities(communities: Array<Community>?) {
            mCommunities = communities
            // Redraws the whole list, since the new array may differ in length and content.
            notifyDataSetChanged()
        }

        protected abstract fun onCommunityClick(community: Community)

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var cover: ImageView
            var name: TextView

            init {
                // The array and adapterPosition are read when the tap happens, so after
                // setCommunities the click maps to the current array.
                itemView.setOnClickListener {
                    mCommunities?.also {
                        onCommunityClick(it[adapterPosition])
                    }
                }
                name = itemView.findViewById(R.id.community_name)
                cover = itemView.findViewById(R.id.community_cover)
            }
        }

        /**
         * LayoutInflater.from uses the context passed to the constructor, here the fragment's
         * context at onViewCreated time.
         */
        init {
            mInflater = LayoutInflater.from(context)
        }
    }
}
