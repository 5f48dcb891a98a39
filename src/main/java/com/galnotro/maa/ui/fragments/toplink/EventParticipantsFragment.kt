/*
 * Shows the participants of one event in a searchable list with pull-to-refresh. The fragment gets
 * a view model, subscribes to its participants stream, and on each result or error passes the view
 * model's followed and participant lists to MembersAdapter. The adapter keeps a raw member list
 * and a filtered list of mixed rows: an optional first row holding the whole followed list (drawn
 * as a horizontal avatar strip by FollowedMembersAdapter), member rows, a trailing progress marker
 * and an empty-content marker. Search text, progress toggling and new data all go through the
 * adapter's Filter, so the visible rows change only in publishResults. A click on a member in
 * either list opens MemberDetailFragment with the event id and name taken from the fragment
 * arguments.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.imageview.ShapeableImageView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder
import com.galnotro.maa.ui.fragments.base.ProgressViewHolder
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

/**
 * Nothing is loaded unless the arguments carry ARG_EVENT_ID; ARG_EVENT_NAME is only passed on to
 * the detail screen.
 */
class EventParticipantsFragment : Fragment() {

    var list: RecyclerView? = null
        private set

    var layoutManager: LinearLayoutManager? = null
        private set

    private var mAdapter: MembersAdapter? = null

    /**
     * While this is true, the scroll listener does not call onLoadMore.
     */
    private var mIsLoading: Boolean = false

    private var mSearchView: SearchView? = null

    private var mViewModel: EventParticipantsViewModel? = null

    /**
     * Reset to 0 on view creation and on refresh; the scroll listener treats a negative value as
     * "no more pages".
     */
    private var mListOffset: Int = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.members_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mListOffset = 0
        // Must run before the listener below and before the adapter is built, because it assigns
        // mSearchView and the view model whose lists seed the adapter.
        initViewModel()

        // Both submit and every keystroke refilter; returning false leaves the SearchView's own
        // handling in place.
        mSearchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                search(query)
                return false
            }
        })

        list = view.findViewById<View>(R.id.members_list) as RecyclerView
        layoutManager = LinearLayoutManager(context)
        list?.layoutManager = layoutManager
        // The view model's lists may still be null here; the adapter shows nothing until its first
        // filter pass publishes.
        mAdapter = object : MembersAdapter(mViewModel?.followedParticipants, mViewModel?.participants) {
            override fun onMemberClick(member: Toplink.Member?) {
                // The block runs only through checkUserPermissionAndAccessFeature with the
                // "people:access" key, and reads the arguments at click time.
                checkUserPermissionAndAccessFeature(context, "people:access", "User") {
                    val eventId = arguments?.getString(ARG_EVENT_ID)
                    val eventName = arguments?.getString(ARG_EVENT_NAME)
                    val fragment = MemberDetailFragment.newInstance(member, eventId,eventName)

                    (activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
        }
        list?.adapter = mAdapter

        val swipeLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)

        // A pull resets paging and reloads the whole list; the observer clears the spinner when
        // the result or error arrives.
        swipeLayout.setOnRefreshListener {
            mListOffset = 0
            onRefresh()
        }

        list?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                if (!mIsLoading && mListOffset >= 0) {
                    val visibleItemCount = recyclerView.childCount
                    val totalItemCount = layoutManager?.itemCount ?: 0
                    val firstVisibleItem = layoutManager?.findFirstVisibleItemPosition() ?: 0

                    // Load more once 80% of the list has been scrolled through
                    if ((visibleItemCount + firstVisibleItem).toFloat() / totalItemCount >= 0.8f && mListOffset >= 0) {
                        onLoadMore()
                    }

                }
            }
        })

        // Right after creation the adapter has published no rows, so a progress row is queued
        // until the first load returns.
        if (mAdapter?.itemCount == 0) {
            mAdapter?.showLoadMoreProgress(true)
        }

        val eventId = arguments?.getString(ARG_EVENT_ID)
        if (eventId != null)
        mViewModel?.loadEventParticipants(eventId)
    }

    private fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(EventParticipantsViewModel::class.java)

        // The first lambda handles a list of members, the second an error; both stop the spinner
        // and the refresh indicator.
        mViewModel?.observeParticipants(viewLifecycleOwner, { members ->

            if (members != null && members.size > 0) {

                // The search box is shown only when there are members to search, and focus and
                // keyboard are dropped so the list is visible.
                mSearchView?.visibility = View.VISIBLE

                mSearchView?.clearFocus()
                val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(mSearchView?.windowToken, 0)
            } else
                mSearchView?.visibility = View.GONE

            // setMembers then replaces mMembers outright, so the refreshed list no longer carries
            // the progress marker.
            mAdapter?.showLoadMoreProgress(false)
            mAdapter?.setMembers(members, mViewModel?.followedParticipants)

            val swipeLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
            swipeLayout?.isRefreshing = false

        }, { throwable ->
            mSearchView?.visibility = View.GONE

            // On error the adapter is filled again with whatever lists the view model still holds.
            mAdapter?.setMembers(mViewModel?.participants, mViewModel?.followedParticipants)

            mAdapter?.showLoadMoreProgress(false)
            val swipeLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
            swipeLayout?.isRefreshing = false
        })

        // view is already set here because onViewCreated runs after onCreateView has returned the
        // layout.
        mSearchView = view?.findViewById(R.id.search_view)

        // Focusing the search box opens the soft keyboard for the currently focused view.
        mSearchView?.setOnQueryTextFocusChangeListener { view, hasFocus ->

            if (hasFocus) {
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(activity?.currentFocus, 0)
            }
        }
    }

    fun onRefresh() {
        val eventId = arguments?.getString(ARG_EVENT_ID)
        if (eventId != null)
        mViewModel?.loadEventParticipants(eventId)
    }

    fun onLoadMore() {
    }

    /**
     * The term becomes mFilter once published, so later data updates keep the same search and the
     * matches stay highlighted.
     */
    private fun search(searchTerm: CharSequence?) {
        mAdapter?.filter?.filter(searchTerm)
    }

    /**
     * Draws the followed members as avatars only; its rows are given through setData by
     * MembersAdapter, and clicks go to the abstract handler.
     */
    abstract class FollowedMembersAdapter : RecyclerViewArrayListAdapter<Toplink.Member, FollowedMembersAdapter.AvatarHolder>(null) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarHolder {
            return AvatarHolder(LayoutInflater.from(parent.context).inflate(R.layout.member_avatar, parent, false))
        }

        override fun onBindViewHolder(holder: AvatarHolder, position: Int) {
            val member = data?.get(position)
            ImageUtils.loadImage(holder.avatar, member?.photo_url, R.drawable.john_doe, R.drawable.john_doe, null, 0f, null)
            holder.itemView.setOnClickListener { onFollowedMemberClick(member) }
        }

        protected abstract fun onFollowedMemberClick(member: Toplink.Member?)

        class AvatarHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var avatar: ShapeableImageView = itemView.findViewById<View>(R.id.avatar) as ShapeableImageView

            init {
                // The shared avatar layout has a name label that this strip hides.
                itemView.findViewById<View>(R.id.name).visibility = View.GONE
            }
        }
    }

    /**
     * Rows are built from mMembers and mFollowedMembers by getFilter; the row kind is inferred
     * from the object in mFilteredMembers, and subclasses decide what a member click does.
     */
    abstract class MembersAdapter constructor(private var mFollowedMembers: ArrayList<Toplink.Member>?, private var mMembers: ArrayList<Toplink.Member>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

        /**
         * Last constraint that was published; reused by showLoadMoreProgress and setMembers so the
         * current search survives new data, and used for name highlighting.
         */
        private var mFilter: CharSequence? = null
        /**
         * Typed as Any because the first row may be the ArrayList of followed members rather than
         * a single member.
         */
        private var mFilteredMembers: ArrayList<Any>? = null

        inner class FollowedMembersHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var followedMembersList: RecyclerView = itemView.findViewById<View>(R.id.followed_participants_list) as RecyclerView

            init {
                followedMembersList.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                // Taps in the horizontal strip go to the same onMemberClick as the main list.
                followedMembersList.adapter = object : FollowedMembersAdapter() {
                    override fun onFollowedMemberClick(member: Toplink.Member?) {
                        this@MembersAdapter.onMemberClick(member)
                    }
                }
            }
        }

        fun showLoadMoreProgress(show: Boolean) {
            if (mMembers == null) {
                mMembers = ArrayList()
            }

            // A copy is changed and then swapped in, so a filter pass still running keeps its own list.
            val members = ArrayList(mMembers ?: ArrayList<Toplink.Member>())

            if (show) {
                // Example: [A, B] with show gives [A, B, PROGRESS]; show again keeps it, because
                // the last item is already the marker; hide gives [A, B]. Identity comparison
                // matches only the shared marker object.
                if (members.size == 0 || members[members.size - 1] !== Toplink.Member.PROGRESS)
                    members.add(Toplink.Member.PROGRESS)
            } else if (members.size > 0 && members[members.size - 1] === Toplink.Member.PROGRESS)
                members.removeAt(members.size - 1)
            mMembers = members

            // The change becomes visible only after the filter pass publishes.
            filter.filter(mFilter)
        }

        override fun getItemCount(): Int {
            return if (mFilteredMembers == null) 0 else mFilteredMembers!!.size
        }

        override fun getItemViewType(position: Int): Int {

            val item = mFilteredMembers?.get(position)

            // EMPTY_CONTENT is tested first so it gets its own type, and any non-member object is
            // taken to be the followed list.
            return when {
                item == Toplink.Member.EMPTY_CONTENT -> TYPE_EMPTY_CONTENT
                item is Toplink.Member -> if (item == Toplink.Member.PROGRESS) TYPE_PROGRESS else TYPE_PARTICIPANT_ITEM
                else -> TYPE_FOLLOWED_LIST
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return when (viewType) {
                TYPE_FOLLOWED_LIST -> {
                    val followedMembersView = LayoutInflater.from(parent.context).inflate(R.layout.event_followed_participants_list, parent, false)
                    FollowedMembersHolder(followedMembersView)
                }
                TYPE_PARTICIPANT_ITEM -> {
                    val memberView = LayoutInflater.from(parent.context).inflate(R.layout.member_list_item, parent, false)
                    MemberViewHolder(memberView)
                }
                TYPE_PROGRESS -> {
                    val progressView = LayoutInflater.from(parent.context).inflate(R.layout.progress, parent, false)
                    ProgressViewHolder(progressView)

                }
                else -> {
                    // Also reached for TYPE_EMPTY_CONTENT, whose value is -1.
                    val emptyContentView = LayoutInflater.from(parent.context).inflate(R.layout.empty_feed_view, parent, false)
                    emptyContentView.visibility = View.VISIBLE
                    EmptyContentViewHolder(emptyContentView)
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val type = getItemViewType(position)

            // Empty-content rows need no binding and show the layout as inflated.
            when (type) {
                TYPE_FOLLOWED_LIST -> {
                    val followedMembersHolder = holder as FollowedMembersHolder
                    // The only non-member row that performFiltering adds is mFollowedMembers
                    // itself.
                    val followedList = mFilteredMembers?.get(position) as ArrayList<Toplink.Member>
                    (followedMembersHolder.followedMembersList.adapter as FollowedMembersAdapter?)?.setData(followedList)
                }

                TYPE_PARTICIPANT_ITEM -> {
                    val memberViewHolder = holder as MemberViewHolder
                    val member = mFilteredMembers?.get(position) as Toplink.Member?
                    ImageUtils.loadImage(memberViewHolder.avatar, member?.photo_url, R.drawable.john_doe, R.drawable.john_doe, null, 0f, null)
                    val name = Utils.getSpannableStringForTextIfHighlightIsFound(member?.name, mFilter, R.color.main_blue)
                    // When no highlighted text comes back, the plain name is shown.
                    memberViewHolder.name.text = name ?: member?.name
                    memberViewHolder.position.text = member?.positionTitle()
                    memberViewHolder.organization.text = member?.organizationName
                    holder.itemView.setOnClickListener { onMemberClick(member) }
                }

                TYPE_PROGRESS -> {
                    val progressHolder = holder as ProgressViewHolder
                    progressHolder.progressBar.isIndeterminate = true
                }
            }
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * Android runs this on a worker thread and publishResults on the main thread, so
                 * the lists read here may be swapped while it runs.
                 */
                override fun performFiltering(charSequence: CharSequence?): Filter.FilterResults {
                    val results = Filter.FilterResults()
                    val filteredMembers = ArrayList<Any>()

                    // Reached only while mMembers is null, which setMembers allows;
                    // showLoadMoreProgress always replaces it with a list first.
                    if (mMembers == null) {
                        filteredMembers.add(Toplink.Member.EMPTY_CONTENT)
                        results.values = filteredMembers
                        return results
                    }

                    // With no search, the followed strip comes first when it is non-empty, then
                    // every member including any trailing progress marker.
                    if (TextUtils.isEmpty(charSequence)) {
                        if (mFollowedMembers != null && mFollowedMembers!!.isNotEmpty()) {
                            filteredMembers.add(mFollowedMembers!!)
                        }
                        if (mMembers != null)
                            filteredMembers.addAll(mMembers!!)
                    } else {
                        // Case-insensitive substring match over five text fields, with the
                        // followed strip left out; for example "ana" matches the name "Ana Ruiz".
                        // The progress marker is always kept so the spinner stays while searching.
                        val filteredTerm = charSequence.toString().lowercase()

                        if (mMembers != null) {
                            for (member in mMembers!!) {
                                if (member == Toplink.Member.PROGRESS)
                                    filteredMembers.add(member)
                                else {
                                    if (arrayOf<String?>(member.name?.lowercase(),
                                                    member.englishFullName?.lowercase(),
                                                    member.organizationName?.lowercase(),
                                                    member.positionTitle()?.lowercase(),
                                                    member.profile?.lowercase()).any { it != null && it.contains(filteredTerm) })
                                        filteredMembers.add(member)
                                }
                            }
                        }
                    }

                    // No result becomes one empty-content row, so after the first publish the
                    // count is at least 1; a search matching no one while the spinner is showing
                    // keeps only the spinner.
                    if (filteredMembers.size == 0) {
                        filteredMembers.add(Toplink.Member.EMPTY_CONTENT)
                    }

                    results.values = filteredMembers
                    return results
                }

                @Suppress("UNCHECKED_CAST")
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // The whole row list is swapped, so the adapter is redrawn in full rather than
                    // item by item.
                    mFilteredMembers = results?.values as ArrayList<Any>?
                    mFilter = constraint
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Stores the caller's lists as given and refilters with the current search term.
         */
        fun setMembers(members: ArrayList<Toplink.Member>?, followedMembers: ArrayList<Toplink.Member>?) {
            mMembers = members
            mFollowedMembers = followedMembers
            filter.filter(mFilter)
        }

        protected abstract fun onMemberClick(member: Toplink.Member?)

        class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var avatar: ImageView = itemView.findViewById<View>(R.id.participant_list_avatar) as ImageView
            var name: TextView = itemView.findViewById<View>(R.id.participant_list_name) as TextView
            var position: TextView = itemView.findViewById<View>(R.id.participant_list_position) as TextView
            var organization: TextView = itemView.findViewById<View>(R.id.participant_list_organization) as TextView
        }

        companion object {
            /**
             * Only used inside this adapter to map row objects to layouts.
             */
            private const val TYPE_FOLLOWED_LIST = 0
            private const val TYPE_PARTICIPANT_ITEM = 1
            private const val TYPE_PROGRESS = 2
            private const val TYPE_EMPTY_CONTENT = -1

        }
    }

    companion object {
        /**
         * The argument keys are prefixed with the class name.
         */
        private val CLASS = EventParticipantsFragment::class.java.name
        val ARG_EVENT_ID = CLASS + ".eventId"
        val ARG_EVENT_NAME = CLASS + ".eventName"
    }
}
