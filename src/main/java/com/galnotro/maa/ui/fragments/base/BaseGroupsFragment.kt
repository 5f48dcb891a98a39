/*
 * Shows a paged list of communities in a RecyclerView, fetching pages of 40 through the subclass's
 * getGroups and appending them as the user scrolls. onViewCreated sets up the adapter,
 * swipe-to-refresh and a scroll listener, then starts the first load. getLoaderData runs the fetch
 * and advances mListOffset, then onDataFinishedLoaded or onDataError updates the adapter and
 * clears the refresh spinner and mIsLoading. mListOffset is shared state with three meanings: 0
 * means start over, a positive value is the number of rows fetched so far, and -1 means the last
 * fetch returned nothing. Tapping a row opens its details only after a permission check.
 */
package com.galnotro.maa.ui.fragments.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.data.toplink.Toplink.Community
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment
import java.util.ArrayList

/**
 * Common Base fragment for all fragments which requires Groups lists to be displayed
 * */
abstract class BaseGroupsFragment : Fragment(), LoaderFragmentInterface {

    /**
     * Number of communities fetched so far, and the offset for the next page. It becomes -1 once a
     * fetch returns no rows, which stops load-more requests until a refresh resets it to 0.
     */
    protected var mListOffset: Int = 0
    /**
     * True from the start of getLoaderData until a finish or error callback, so the scroll
     * listener does not start a second page load in the meantime.
     */
    protected var mIsLoading: Boolean = false
    private var mAdapter: GroupsAdapter? = null
    protected var mLoaderViewModel: LoaderViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.groups_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLoaderViewModel()
        // Restarts paging when the view is recreated, so the first result replaces the adapter
        // data instead of being appended to it.
        mListOffset = 0
        val list = view.findViewById<RecyclerView>(R.id.groups_list)
        val linearLayoutManager = LinearLayoutManager(context)
        list.layoutManager = linearLayoutManager
        mAdapter = object : GroupsAdapter(null) {
            override fun onItemClick(group: Toplink.Community) {
                // The details screen opens only if the check for the "communities:access"
                // permission lets the block run.
                checkUserPermissionAndAccessFeature(
                    context,
                    "communities:access",
                    "Community"
                ) {
                    val detailsFragment = CommunityDetailsFragment.newInstance(group)
                    val mainActivity = activity as MainActivity?
                    mainActivity?.showDetail(detailsFragment, false)
                }
            }
        }
        list.adapter = mAdapter
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
            .setOnRefreshListener {
                // Resetting to 0 makes the next result replace the list in onDataFinishedLoaded.
                // It also re-enables paging after the end of the list was reached.
                mListOffset = 0
                onRefresh()
            }
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!mIsLoading && mListOffset >= 0) {
                    val visibleItemCount = recyclerView.childCount
                    val totalItemCount = linearLayoutManager.itemCount
                    val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                    // Fraction of the list reached by the last visible row. For example, first
                    // visible 25 with 8 rows on screen out of 40 gives 33/40 = 0.825, which
                    // triggers a load. With no items it is 0/0 = NaN, and the check below fails.
                    val percentVisibility = (visibleItemCount + firstVisibleItemPosition
                            ).toFloat() / totalItemCount
                    // mListOffset > 0 keeps the initial load and refreshes from also being treated
                    // as load-more.
                    if (percentVisibility >= 0.8f && mListOffset > 0) {
                        mAdapter!!.showLoadMoreProgress(true)
                        onLoadMore()
                    }
                }
            }
        })
        mLoaderViewModel?.run {
            loadAsyncData(this, null)
        }
    }

    override var loaderViewModel: LoaderViewModel?
        get() = mLoaderViewModel
        set(value) {
            mLoaderViewModel = value
        }

    /**
     * A method to query data from the backend server or the local cache
     * **/
    @Throws(ConnectionException::class)
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        // Perform the network/cache query here
        mIsLoading = true
        var dataArray: Array<Community>? = null
        // Requests up to 40 rows starting at the current offset; a ConnectionException passes up
        // to the caller.
        dataArray = getGroups(mListOffset, 40)
        // A null result counts as an empty page.
        val dataLength = if (dataArray != null) dataArray.size else 0
        if (dataLength > 0) {
            mListOffset += dataLength
        } else {
            // An empty page marks the end of the list.
            mListOffset = -1
        }
        val payload = LoaderPayload(LoaderPayload.STATUS_OK)
        payload.data = dataArray
        return payload
    }

    /**
     * A method invoked when the data from the backend server or the local cache have been fetched
     * **/
    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        // Update the adapter with the data got
        mAdapter!!.showLoadMoreProgress(false)
        if (payload.status == LoaderPayload.STATUS_OK) {
            val data = payload.data as Array<Community>?
            if (data != null && data.isNotEmpty()) {
                // By now mListOffset already includes this page, so it equals data.size only for
                // the first page after a reset. For example, a second page of 40 leaves the offset
                // at 80, so those rows are appended to the existing list.
                if (mListOffset != data.size && null != mAdapter!!.data) {
                    val allData = mAdapter!!.data
                    allData.addAll(ArrayList(listOf(*data)))
                    mAdapter!!.data = allData
                } else {
                    mAdapter!!.data = ArrayList(listOf(*data))
                }
            }
        }
        // View is null after fragment is popped
        val fragView = view
        val swipeLayout = fragView?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        swipeLayout?.isRefreshing = false
        // Cleared last, so that scrolling can request the next page only after the adapter has
        // been updated.
        mIsLoading = false
    }

    /**
     * A method invoked when the an error occurred while getting the data requested
     * **/
    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
        // Dismiss the progress bars
        if (null != mAdapter) {
            mAdapter!!.showLoadMoreProgress(false)
        }
        // View is null after fragment is popped
        val fragView = view
        val swipeLayout = fragView?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        swipeLayout?.isRefreshing = false
        mIsLoading = false
    }

    /**
     * Uses the same load path as onLoadMore; mListOffset, set before the call, decides whether the
     * result starts a new list or extends it.
     */
    fun onRefresh() {
        loadAsyncData(mLoaderViewModel, null)
    }

    fun onLoadMore() {
        loadAsyncData(mLoaderViewModel, null)
    }

    @Throws(ConnectionException::class)
    abstract fun getGroups(offset: Int, limit: Int): Array<Community>?

    override val fragment: BaseGroupsFragment get() {
        return this
    }

    abstract class GroupsAdapter(groups: ArrayList<Community?>?) :
        BaseCommunitiesAdapter<GroupsAdapter.GroupViewHolder>(groups) {

        override fun onCreateCommunityViewHolder(parent: ViewGroup): GroupViewHolder {
            return GroupViewHolder(ToplinkUtils.inflate(parent, R.layout.group_list_item))
        }

        override fun onBindCommunityViewHolder(holder: GroupViewHolder, position: Int) {
            val group = data[position]
            holder.name.text = group.name
            // Takes the first label, or an empty string when there are none, and formats it into
            // the label text.
            var label = group.labels?.getOrNull(0) ?: ""
            label = holder.label.context.getString(R.string.group_label_1, label)
            // last_activity is in seconds
            val interval = Utils.formatInterval(
                System.currentTimeMillis(),
                group.last_activity * 1000
            )
            if (null != interval) {
                label = label + (" " + holder.label.context.getString(R.string.group_label_1, interval))
            }
            holder.label.text = label
            holder.itemView.setOnClickListener { v: View? -> onItemClick(group!!) }
        }

        abstract override fun onItemClick(group: Community)

        class GroupViewHolder constructor(itemView: View) :
            BaseCommunitiesAdapter.CommunityViewHolder(itemView) {
            val name: TextView
            val label: TextView

            init {
                name = itemView.findViewById(R.id.channel_settings_group_name_label)
                label = itemView.findViewById(R.id.group_label)
            }
        }
    }
}
