/*
 * Shows a paged list of members whose pages come from the abstract getMembers, fetched through the
 * loader view model by load(). getLoaderData runs getMembers at the current offset and moves the
 * offset forward, and onDataFinishedLoaded or onDataError then clears the progress indicators and
 * updates the adapter. mListOffset and mIsLoading are shared by the scroll listener, the refresh
 * listener and both loader callbacks, and an offset of -1 marks that no more pages exist.
 * MembersAdapter mixes member rows, section headers and a trailing progress row in one list.
 */
package com.galnotro.maa.ui.fragments.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

abstract class BaseMembersFragment : Fragment(), LoaderFragmentInterface {

    /**
     * Number of members fetched so far and passed to getMembers; reset to 0 on view creation and
     * refresh, and set to -1 once a page comes back null or empty, which stops further scroll
     * loads.
     */
    protected var mListOffset = 0
    /**
     * Set true inside getLoaderData and cleared in both loader callbacks; the scroll listener
     * checks it before requesting another page.
     */
    protected var mIsLoading = false

    companion object {
        /**
         * Bundle key for the toolbar title, prefixed with the class name.
         */
        val ARG_TITLE = BaseMembersFragment::class.java.name + ".title"
    }

    override var loaderViewModel: LoaderViewModel? = null
    override val fragment = this

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.members_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the load() at the end of this method, because load passes
        // loaderViewModel.
        initLoaderViewModel()

        // setup toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        // Inside EventsActivity the toolbar is hidden; otherwise it becomes the support action bar
        // and takes its title from ARG_TITLE.
        if (activity is EventsActivity) toolbar?.visibility = View.GONE
        else {
            toolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
            toolbar?.title = arguments?.getString(ARG_TITLE)
        }
        // Restarts paging from the first page whenever the view is created again.
        mListOffset = 0

        // setup members list and adapter
        val recyclerView = view.findViewById<RecyclerView>(R.id.members_list)
        recyclerView?.apply {
            layoutManager = LinearLayoutManager(this@BaseMembersFragment.context, LinearLayoutManager.VERTICAL, false)
            // The adapter starts with null data; a tap opens the member detail only after the
            // "people:access" permission check passes.
            adapter = MembersAdapter(null) { member ->
                checkUserPermissionAndAccessFeature(this@BaseMembersFragment.context, "people:access", "User") {
                    val fragment: Fragment = MemberDetailFragment.newInstance(member)
                    (activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
        }

        // refresh and load more
        val swipeLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        swipeLayout?.setOnRefreshListener {
            // Starting again at 0 makes onDataFinishedLoaded replace the list instead of
            // appending, because the offset will equal the page size.
            mListOffset = 0
            load()
        }
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // The offset check excludes the -1 end state, so scrolling past the last page
                // starts no request.
                if (!mIsLoading && mListOffset >= 0) {
                    val visibleItemCount = recyclerView.childCount
                    val totalItemCount = (recyclerView.layoutManager as LinearLayoutManager?)?.itemCount ?: return
                    val pastVisibleItems = (recyclerView.layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition() ?: return
                    val pastVisible = (visibleItemCount + pastVisibleItems)
                    // Loads once the bottom of the visible window reaches 80% of the items, e.g.
                    // 10 visible children starting at position 30 of 50 items gives 40/50 = 0.8; a
                    // progress row is appended before the request.
                    if (pastVisible / totalItemCount.toFloat() >= 0.8f && mListOffset >= 0) {
                        (recyclerView.adapter as MembersAdapter?)?.showLoadMoreProgress(
                            viewLifecycleOwner,
                            true
                        )
                        load()
                    }
                }
            }
        })

        // load members
        load()
    }

    /* LOADER INTERFACE */

    @Throws(ConnectionException::class)
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        mIsLoading = true
        // A null result counts as size 0 below.
        val list = getMembers(mListOffset)
        val value = list?.size ?: 0
        // E.g. offset 20 with a page of 20 becomes 40; an empty or null page sets -1.
        if (value > 0) {
            mListOffset += value
        } else mListOffset = -1

        // The status is always OK here; a null list is passed on as data.
        return LoaderPayload(LoaderPayload.STATUS_OK).apply { data = list }
    }

    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        // remove load more progress
        val recyclerView = view?.findViewById<RecyclerView>(R.id.members_list)
        // The progress row is removed before new items are added, so it never sits between old and
        // new members.
        val adapter = (recyclerView?.adapter as MembersAdapter?)?.apply {
            showLoadMoreProgress(viewLifecycleOwner, false)
        }

        // get, show and store data
        if (payload.status == LoaderPayload.STATUS_OK) {
            val items = payload.data as Array<Toplink.Member>?
            if (items?.isNotEmpty() == true) {
                // Append or replace: after the first page the offset equals the page size (0 + 20
                // = 20), so the list is replaced; for the next page the offset (40) differs from
                // the size (20), so the items are appended to the existing list. An empty page
                // leaves the adapter unchanged.
                if (adapter != null && mListOffset != items.size && adapter.data != null) adapter.apply {
                    val newValue = adapter.data
                    newValue?.addAll(ArrayList(items.asList()))
                    // The grown list is assigned back through the data property, not only changed
                    // in place.
                    data = newValue
                } else adapter?.data = ArrayList(items.asList())
            }
        }

        // remove refresh progress
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)?.isRefreshing = false
        mIsLoading = false
    }

    /**
     * The offset is left unchanged, so the next scroll near the end asks for the same page again.
     */
    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
        // remove load more progress
        view?.findViewById<RecyclerView>(R.id.members_list)?.adapter.apply {
            (this as MembersAdapter?)?.showLoadMoreProgress(viewLifecycleOwner, false)
        }

        // remove refresh progress
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)?.isRefreshing = false
        mIsLoading = false
    }

    /* MEMBERS DATA LOAD */

    private fun load() {
        // Passes no arguments; all paging state comes from mListOffset.
        loadAsyncData(loaderViewModel, null)
    }

    /**
     * Subclasses return the page that starts at listOffset; null or empty ends paging.
     */
    @Throws(ConnectionException::class)
    abstract fun getMembers(listOffset: Int) : Array<Toplink.Member>?

    /* MEMBERS ADAPTER */

    class MembersAdapter(members: ArrayList<Toplink.Member>?, val clickListener: (Toplink.Member) -> Unit) :
        RecyclerViewArrayListAdapter<Toplink.Member, ViewHolder>(members) {

        companion object {
            /**
             * View types picked by getItemViewType: member row, trailing progress row, section
             * header.
             */
            private const val TYPE_ITEM = 0
            private const val TYPE_PROGRESS = 1
            private const val TYPE_HEADER = 2
        }

        // Member.PROGRESS is a sentinel compared by identity, so it is added at most once and only
        // removed when it is last. A null data gets a fresh list. The list is changed at once, but
        // only its reassignment to data goes through runIfStarted.
        fun showLoadMoreProgress(owner: LifecycleOwner, show: Boolean) {
            val newData = data ?: ArrayList()
            if (show && newData.lastOrNull() !== Member.PROGRESS) {
                newData.add(Member.PROGRESS)
                owner.runIfStarted {
                    data = newData
                }
            } else if (!show) {
                if (newData.lastOrNull() === Member.PROGRESS) {
                    newData.removeAt(newData.lastIndex)
                    owner.runIfStarted {
                        data = newData
                    }
                }
            }
        }

        // The sentinel gives the progress row, a member with a null id gives a header showing its
        // name, and anything else is a normal row.
        override fun getItemViewType(position: Int): Int {
            val item = data?.get(position)
            return when {
                item === Member.PROGRESS -> TYPE_PROGRESS
                item?.id == null -> TYPE_HEADER
                else -> TYPE_ITEM
            }
        }

        class MemberViewHolder(itemView: View) : ViewHolder(itemView) {
            internal var avatar: ImageView =
                itemView.findViewById(R.id.participant_list_avatar) as ImageView
            internal var name: TextView =
                itemView.findViewById(R.id.participant_list_name) as TextView
            internal var position: TextView =
                itemView.findViewById(R.id.participant_list_position) as TextView
            internal var organization: TextView =
                itemView.findViewById(R.id.participant_list_organization) as TextView
        }

        class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
            var title: TextView = itemView.findViewById(R.id.header_title) as TextView
        }

        // Unknown view types fall back to the member row layout.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_ITEM -> {
                    val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.member_list_item, parent, false)
                    MemberViewHolder(v)
                }
                TYPE_PROGRESS -> {
                    val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.progress, parent, false)
                    ProgressViewHolder(v)
                }
                TYPE_HEADER -> {
                    val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.member_list_section_header, parent, false)
                    HeaderViewHolder(v)
                }
                else -> {
                    val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.member_list_item, parent, false)
                    MemberViewHolder(v)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MemberViewHolder) {
                val member = data?.get(position)
                if (member != null) {
                    // The same drawable is passed for both image fallback parameters.
                    ImageUtils.loadImage(holder.avatar, member.photo_url, R.drawable.john_doe, R.drawable.john_doe)
                    holder.name.text = member.name
                    holder.position.text = member.positionTitle()
                    holder.organization.text = member.organizationName
                    // The click listener is set again on each bind, so a recycled row always
                    // reports the member it currently shows.
                    holder.itemView.setOnClickListener { clickListener(member) }
                }
            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is HeaderViewHolder) {
                val member = data?.get(position)
                // Header rows take their text from the name of a member that has no id.
                holder.title.text = member?.name
            }
        }
    }
}
