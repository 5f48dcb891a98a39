/*
 * Shows the team members of one session as a list, with a progress bar until data arrives and an
 * empty view when there is nothing to show. The fragment reads session and event ids and names
 * from its arguments bundle, asks the view model to load members for the session id, and redraws
 * through refreshContent whenever the view model reports a result or an error. The nested adapter
 * mixes header rows and member rows in one list. Tapping a member row checks the "people:access"
 * permission before MainActivity shows a detail fragment for that member.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.ui.MainActivity

class SessionTeamMembersListFragment : Fragment() {

    val viewModel: SessionTeamMembersViewModel by viewModels()

    companion object {
        private val CLASS = SessionTeamMembersListFragment::class.java.name
        val TAG = "$CLASS.thisTag"
        val ARG_EVENT_ID = "$CLASS.eventId"
        val ARG_EVENT_NAME = "$CLASS.eventName"
        val ARG_SESSION_ID = "$CLASS.sesssionId"
        val ARG_SESSION_NAME = "$CLASS.sesssionname"
        // Stores all four values under the ARG_ keys, and any of them may be null. A null session
        // id means onViewCreated never starts a load.
        fun newInstance(sessionId: String?, sessionName: String?, eventId: String?, eventName: String?): SessionTeamMembersListFragment {
            val fragment = SessionTeamMembersListFragment()
            val args = Bundle()
            args.putString(ARG_SESSION_ID, sessionId)
            args.putString(ARG_SESSION_NAME, sessionName)
            args.putString(ARG_EVENT_ID, eventId)
            args.putString(ARG_EVENT_NAME, eventName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.session_team_members_list_fragment, container, false)
        return root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTopToolbar()
        // Called with dataLoaded false to draw the loading state before any result exists. In that
        // mode it only makes the progress bar visible.
        refreshContent(viewModel.teamMembers, false)
        // Success and error both redraw with dataLoaded true. After an error, the progress bar
        // still hides, and the screen shows whatever teamMembers holds, which is the empty view
        // when that is null or empty.
        viewModel.observeTeamMembers(viewLifecycleOwner,
            observer = { refreshContent(viewModel.teamMembers, true) },
            errorObserver = { refreshContent(viewModel.teamMembers, true)})
        // Without a session id argument nothing is loaded, so the progress bar from the earlier
        // call stays visible.
        arguments?.getString(ARG_SESSION_ID)?.let {
            viewModel.loadTeamMembers(it)
        }
    }

    private fun refreshContent(teamMembers: ArrayList<Member>?, dataLoaded: Boolean) {
        val emptyContentView = view?.findViewById<View>(R.id.empty_content_view)
        val progressBar = view?.findViewById<View>(R.id.progressBar)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.session_team_members_recyclerview)
        // Runs on every refresh, so each call gives the RecyclerView a new layout manager.
        recyclerView?.layoutManager = LinearLayoutManager(context)
        if (dataLoaded) {
            progressBar?.visibility = View.GONE
            if (!teamMembers.isNullOrEmpty()) {
                emptyContentView?.visibility = View.GONE
                recyclerView?.visibility = View.VISIBLE
                // The adapter is built only on the first non-empty result, and later results
                // replace its data. The click handler reads the event id and name from the
                // arguments when a row is tapped, not when the adapter is built.
                if (recyclerView?.adapter == null)
                    recyclerView?.adapter = SessionTeamMembersListAdapter(teamMembers) { member ->
                        checkUserPermissionAndAccessFeature(activity as Context, "people:access", "User") {
                            val eventId = arguments?.getString(ARG_EVENT_ID)
                            val eventName = arguments?.getString(ARG_EVENT_NAME)
                            val fragment = MemberDetailFragment.newInstance(member, eventId, eventName)
                            (activity as MainActivity?)?.showDetail(fragment as Fragment, false)
                        }
                    }
                else
                    (recyclerView?.adapter as SessionTeamMembersListAdapter).data = teamMembers
            } else {
                // A null list and an empty list are handled alike: the empty view shows in place
                // of the list.
                emptyContentView?.visibility = View.VISIBLE
                recyclerView?.visibility = View.GONE
            }
        } else {
            progressBar?.visibility = View.VISIBLE
        }
    }

    /**
     * Finds the toolbar in the fragment's own view, so it only works once onCreateView has
     * returned. If the activity is not an AppCompatActivity, the cast yields null and each call is
     * skipped.
     */
    private fun setupTopToolbar() {
        val toolbar = view?.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowCustomEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowTitleEnabled(false)

        // Inflated with a null parent because the action bar, not a ViewGroup here, hosts the
        // custom view. The session name from the arguments becomes its title.
        val customToolbarView = LayoutInflater.from(context)
                .inflate(R.layout.toolbar_custom_view_team_members, null)
        val toolbarTitle = customToolbarView?.findViewById<TextView>(R.id.titleForToolbar)
        toolbarTitle?.text = arguments?.getString(ARG_SESSION_NAME)
        (activity as AppCompatActivity?)?.supportActionBar?.customView = customToolbarView
    }

    /**
     * Takes a flat list in which header entries and member entries sit side by side. It passes
     * each tapped member to clickListener.
     */
    class SessionTeamMembersListAdapter(members: ArrayList<Member>, val clickListener: (member: Member) -> Unit)
        : RecyclerViewArrayListAdapter<Member, RecyclerView.ViewHolder>(members) {
        companion object {
            private const val TYPE_ITEM = 0
            private const val TYPE_HEADER = 2
        }

        // Entries without an id act as section headers
        override fun getItemViewType(position: Int): Int {
            // A null data list or a null entry also gives TYPE_HEADER, because member?.id is then
            // null.
            val member = data?.get(position)
            return when {
                member?.id == null -> TYPE_HEADER
                else -> TYPE_ITEM
            }
        }

        /**
         * Header rows and member rows each get their own layout and their own holder type, chosen
         * by the value from getItemViewType.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            if (viewType == TYPE_HEADER) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.session_team_member_header, parent, false)
                viewHolder = HeaderViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.session_team_member_list_item, parent, false)
                viewHolder = MemberViewHolder(view)
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // For a member row, item is the Member itself. For a header row, it is only that
            // entry's name, which is the text the header shows.
            val item = when (holder) {
                is MemberViewHolder -> data?.get(position)
                is HeaderViewHolder -> data?.get(position)?.name
                else -> null
            }

            if (holder is MemberViewHolder && item is Member) {
                holder.apply {
                    // Passes a default drawable resource along with the member's photo URL.
                    ImageUtils.loadImage(avatar, item.photoUrlToDisplay, R.drawable.john_doe)
                    name.text = item.name
                    this.position.text = item.position
                    organization.text = item.organizationName
                }

                // Set on every bind, so a recycled row's listener is replaced and always reports
                // the member now bound to it.
                holder.itemView.setOnClickListener {
                    clickListener(item)
                }
            } else if (holder is HeaderViewHolder) {
                // A header entry with a null name casts without error and sets the title text to
                // null.
                holder.title.text = item as CharSequence?
            }
        }

        /**
         * Looks up its four views once at creation, so binding does no further view searches.
         */
        class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            lateinit var avatar: ImageView
            lateinit var name: TextView
            lateinit var position: TextView
            lateinit var organization: TextView

            init {
                avatar = itemView.findViewById(R.id.participant_list_avatar)
                name = itemView.findViewById(R.id.participant_list_name)
                position = itemView.findViewById(R.id.participant_list_position)
                organization = itemView.findViewById(R.id.participant_list_organization)
            }
        }

        /**
         * Holds the single title view that header rows fill with the entry's name.
         */
        class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            lateinit var title: TextView

            init {
                title = itemView.findViewById(R.id.header_title)
            }
        }
    }

}
