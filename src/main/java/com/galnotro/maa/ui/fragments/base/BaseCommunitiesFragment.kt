/*
 * Shows communities in a swipe-to-refresh RecyclerView and gets the pages from the subclass's
 * getCommunities through the loader view model. onViewCreated wires the adapter, the refresh
 * listener and, if enabled, a paging scroll listener, then starts the first load. getLoaderData
 * fetches a page and advances mListOffset. onDataFinishedLoaded or onDataError then hides the
 * progress indicators and clears mIsLoading. mListOffset is shared by all these steps: it holds
 * the next offset to request, is reset to 0 on refresh and becomes -1 once a fetch returns
 * nothing.
 */
package com.galnotro.maa.ui.fragments.base

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment

abstract class BaseCommunitiesFragment : Fragment(), LoaderFragmentInterface {

    /**
     * Subclasses return one page starting at offset; a null or empty result is treated as the end
     * of the list and stops further paging.
     */
    @Throws(ConnectionException::class)
    abstract fun getCommunities(offset: Int): Array<Toplink.Community>?
    override val fragment: BaseCommunitiesFragment get() = this
    protected var mLoaderViewModel: LoaderViewModel? = null
    override var loaderViewModel: LoaderViewModel?
        get() = mLoaderViewModel
        set(value) { mLoaderViewModel = value }

    /**
     * Returning true installs the scroll listener that loads the next page near the end of the
     * list; by default the list loads once per refresh.
     */
    open fun hasPaginatedScrolling() = false

    /**
     * Count of communities fetched so far, used as the next offset; -1 blocks the scroll listener
     * from loading until a refresh sets it back to 0.
     */
    private var mListOffset: Int = 0
    /**
     * Blocks overlapping scroll-triggered loads; it is cleared on both the success and the error
     * path.
     */
    protected var mIsLoading: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.communities_list_with_swipe_refresh, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLoaderViewModel()
        // Reset so that a recreated view starts again from the first page.
        mListOffset = 0
        setTopToolbar()

        val recyclerView: RecyclerView? = view?.findViewById(R.id.communities_list)

        val layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager

        recyclerView?.addItemDecoration(DividerItemDecoration(recyclerView?.context, layoutManager.orientation))

        // A click opens the detail screen only after the permission check passes, and only when
        // the host activity is a MainActivity.
        val adapter = object: CommunitiesAdapter(null) {
            override fun onItemClick(community: Toplink.Community) {
                context.checkUserPermissionAndAccessFeature("communities:access", "Community") {
                    (activity as MainActivity?)?.showDetail(CommunityDetailsFragment.newInstance(community), false)
                }
            }
        }
        recyclerView?.adapter = adapter

        val swipeRefreshLayout: SwipeRefreshLayout? = view?.findViewById(R.id.swipe_layout)
        swipeRefreshLayout?.setOnRefreshListener {
            // Resetting first makes the refreshed first page's size equal mListOffset, so
            // onDataFinishedLoaded replaces the list instead of appending to it.
            mListOffset = 0
            loadAsyncData(loaderViewModel, null)
        }

        if(hasPaginatedScrolling() && recyclerView != null)
        {
            // Pagination load more scrolling
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                    // mListOffset >= 0 stops paging after an empty page, and mIsLoading skips
                    // scroll events that arrive while a fetch is still running.
                    if (!mIsLoading && mListOffset >= 0 )
                    {
                        val visibleItemCount = recyclerView.childCount
                        val totalItemCount = layoutManager.itemCount
                        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                        // Loads more once the visible rows reach 80% of the items: 10 rows visible
                        // from position 22 of 40 gives 32 / 40 = 0.8, which triggers.
                        if (((visibleItemCount + firstVisibleItem).toFloat() / totalItemCount.toFloat()) >= 0.8f)
                        {
                            adapter.showLoadMoreProgress(true)
                            loadAsyncData(loaderViewModel, null)
                        }
                    }
                }
            })
        }

        // Initial load, run after the adapter exists so the result has a target.
        loadAsyncData(loaderViewModel, null)
    }

    private fun setTopToolbar()
    {
        // The fragment's root view is non-null only after onCreateView, which is why this runs
        // from onViewCreated.
        val parent = view
        val toolbar:Toolbar? = parent?.findViewById(R.id.main_toolbar)

        // We only have a top toolbar when we are attached directly to the ToplinkActivity
        if(activity is ToplinkActivity && parentFragment == null)
        {
            toolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        }
        else
        {
            toolbar?.visibility = View.GONE
        }
    }

    @Throws(ConnectionException::class)
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload
    {
        // Set before the fetch so the scroll listener won't request the same offset again.
        mIsLoading = true
        // A ConnectionException propagates out of here with mListOffset unchanged, so a later load
        // retries the same offset.
        val communitiesArray: Array<Toplink.Community>? = getCommunities(mListOffset)
        val communitiesArrayLength = communitiesArray?.size ?: 0

        if(communitiesArrayLength > 0) {
            // For example, offset 0 with 20 results becomes 20, and the next page is requested
            // from 20.
            mListOffset += communitiesArrayLength
        }
        else {
            // Don't try and fetch any more data
            mListOffset = -1
        }

        // The status is OK even for a null or empty array; onDataFinishedLoaded then leaves the
        // list as it is.
        return LoaderPayload(LoaderPayload.STATUS_OK, communitiesArray)
    }

    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        val recyclerView: RecyclerView? = view?.findViewById(R.id.communities_list)
        // The adapter is read back from the RecyclerView because only it holds the anonymous
        // adapter instance.
        val adapter = recyclerView?.adapter as CommunitiesAdapter?
        adapter?.showLoadMoreProgress(false)

        if (payload.status == LoaderPayload.STATUS_OK) {
            val communitiesArray = payload.data as Array<Toplink.Community>?
            if (communitiesArray != null && communitiesArray.isNotEmpty()) {
                when (mListOffset) {
                    // After a first page the offset equals the page size (0 + 20 = 20), so setData
                    // replaces the list; a later page gives for example 20 + 20 = 40 ≠ 20, so
                    // addData appends.
                    communitiesArray.size -> {
                        // If the list offset is equal to the communitiesArray size then this is probably the first load
                        adapter?.setData(ArrayList(communitiesArray.asList()))
                    }
                    else -> {
                        // in all other cases here, we are loading more so we must addData
                        adapter?.addData(ArrayList(communitiesArray.asList()))
                    }
                }
            }
        }

        val swipeRefreshLayout: SwipeRefreshLayout? = view?.findViewById(R.id.swipe_layout)
        // Stops the refresh spinner for both pull-to-refresh loads and paged loads.
        swipeRefreshLayout?.isRefreshing = false

        mIsLoading = false
    }

    /**
     * The offset and the list stay unchanged here, so the next scroll or refresh retries the same
     * page.
     */
    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
        val recyclerView: RecyclerView? = view?.findViewById(R.id.communities_list)
        val adapter = recyclerView?.adapter as CommunitiesAdapter?
        adapter?.showLoadMoreProgress(false)

        val swipeRefreshLayout: SwipeRefreshLayout? = view?.findViewById(R.id.swipe_layout)
        swipeRefreshLayout?.isRefreshing = false

        mIsLoading = false
    }

    /**
     * Binds communities to community_list_item rows; subclasses supply the click action.
     */
    abstract class CommunitiesAdapter(communities: ArrayList<Toplink.Community>?) :
        BaseCommunitiesAdapter<CommunitiesAdapter.CommunityViewHolder>(communities) {

        override fun onCreateCommunityViewHolder(parent: ViewGroup): CommunityViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.community_list_item, parent, false)

            return CommunityViewHolder(
                view
            )
        }

        override fun onBindCommunityViewHolder(holder: CommunityViewHolder, position: Int) {
            val community = data[position]
            // Null entries in data are skipped without binding.
            if (community != null) {
                ImageUtils.loadImage(
                    holder.avatar,
                    community.imageUrl,
                    defaultDrawable = R.drawable.placeholder_background_image,
                    errorDrawable = R.drawable.placeholder_background_image,
                    transformation = ImageUtils.Transformation.ROUNDED_CORNERS,
                    radius = 25f
                )
                holder.title.text = community.name
                // The member count is formatted into the members string resource.
                holder.subtitle.text = holder.subtitle.context.getString(
                    R.string.members,
                    community.number_of_members
                )
                community.description?.let {
                    // Html.fromHtml turns the HTML description into plain text; a null description
                    // leaves the view unset.
                    holder.description.text = Html.fromHtml(community.description).toString()
                }

                holder.itemView.setOnClickListener {
                    onItemClick(community)
                }
            }
        }

        protected abstract override fun onItemClick(community: Toplink.Community)

        class CommunityViewHolder(itemView: View) : BaseCommunitiesAdapter.CommunityViewHolder(itemView) {
            // clipToOutline makes the avatar view clip to its outline.
            var avatar: ImageView = itemView.findViewById<ImageView>(R.id.community_avatar).apply {
                clipToOutline = true
            }
            var title: TextView = itemView.findViewById(R.id.community_title)
            var subtitle: TextView = itemView.findViewById(R.id.community_subtitle)
            var description: TextView = itemView.findViewById(R.id.community_description)
        }
    }
}
