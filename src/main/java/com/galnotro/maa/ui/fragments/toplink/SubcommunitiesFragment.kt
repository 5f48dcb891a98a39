/*
 * Shows the subcommunities of one community as a list that can be searched and refreshed by
 * pulling down. The community id is kept in the fragment arguments, and onRefresh passes it to
 * SubcommunitiesViewModel. The view model's LiveData fills CommunitiesAdapter and stops the
 * refresh spinner, both on success and on error. Search text goes to the adapter's filter, which
 * also decides which part of each name is highlighted. Tapping a row opens
 * CommunityDetailsFragment after a permission check.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink.Community
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseCommunitiesAdapter

class SubcommunitiesFragment : Fragment() {
    companion object {
        private val CLASS: String = SubcommunitiesFragment::class.java.name
        /**
         * Argument key built from the fragment's class name. The adapter's companion builds the
         * same string, so onRefresh can read the value through
         * CommunitiesAdapter.ARG_COMMUNITY_ID.
         */
        val ARG_COMMUNITY_ID = "$CLASS.communityId"

        /**
         * Stores the community id in the arguments, which the framework restores when the fragment
         * is recreated; without it, onRefresh loads nothing.
         */
        fun newInstance(communityId: String): SubcommunitiesFragment {
            val fragment = SubcommunitiesFragment()
            val args = Bundle()
            args.putString(ARG_COMMUNITY_ID, communityId)
            fragment.setArguments(args)
            return fragment
        }
    }

    private var mViewModel: SubcommunitiesViewModel? = null
    /**
     * Created in onViewCreated after the observers are registered, so the observer in
     * initViewModel reaches it through a safe call.
     */
    private var mAdapter: CommunitiesAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.subcommunities_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run inside onViewCreated, because observing with viewLifecycleOwner needs the view
        // to exist already.
        initViewModel()

        val toolbar = view.findViewById<Toolbar?>(R.id.main_toolbar)

        // Inside EventsActivity the toolbar is hidden. Anywhere else it becomes the support action
        // bar, which requires the host to be an AppCompatActivity.
        if (activity is EventsActivity) {
            toolbar?.visibility = View.GONE
        } else {
            toolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity).setSupportActionBar(toolbar);
            toolbar?.setTitle(getString(R.string.subcommunities))
        }

        val searchView = view.findViewById<SearchView?>(R.id.search_view)
        // When the search field gains focus, the soft keyboard is requested for the view that
        // currently has focus.
        searchView?.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if(hasFocus) {
               val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(activity?.getCurrentFocus(), 0)
            }
        }
        // Submitting and typing both filter the list, so results update on every keystroke;
        // returning false leaves the SearchView's own handling in place.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                search(query)
                return false
            }
        })

        val searchPlate = searchView?.findViewById<View?>(R.id.search_view)
        context?.getResources()?.getColor(R.color.search_bar_background)?.let {
            searchPlate?.setBackgroundColor(it)
        }

        val recyclerView = view.findViewById<RecyclerView?>(R.id.communities_list)
        val mLayoutManager = LinearLayoutManager(context)
        recyclerView?.setLayoutManager(mLayoutManager)
        val itemDecoration = DividerItemDecoration(
            recyclerView?.getContext(),
            mLayoutManager.getOrientation()
        )
        recyclerView?.addItemDecoration(itemDecoration)

        // The adapter starts with no data and is filled by the view model observer. A row opens
        // the detail screen only if checkUserPermissionAndAccessFeature runs the block.
        mAdapter = object : CommunitiesAdapter(null) {
            override fun onItemClick(community: Community) {
                activity.checkUserPermissionAndAccessFeature(
                    "communities:access",
                    "Community") {
                    val fragment: Fragment = CommunityDetailsFragment.newInstance(community)
                    (activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
        }
        recyclerView?.setAdapter(mAdapter)
        // The progress row is shown before the first load begins.
        mAdapter?.showLoadMoreProgress(true)

        val swipeLayout = view.findViewById<SwipeRefreshLayout?>(R.id.swipe_layout)
        swipeLayout?.setOnRefreshListener { onRefresh() }
        // Loads once when the view is created; later loads come from pull-to-refresh.
        onRefresh()
    }

    private fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(SubcommunitiesViewModel::class.java)
        mViewModel?.let {
            // Both observers stop the refresh spinner, so a pull-to-refresh ends whether the load
            // succeeds or fails. The SwipeRefreshLayout is looked up from the current view each
            // time.
            it.observeSubcommunities(viewLifecycleOwner,
                Observer<java.util.ArrayList<Community>> { communityList ->
                    mAdapter?.setData(communityList)

                    val swipeLayout = view?.findViewById<SwipeRefreshLayout?>(R.id.swipe_layout)
                    swipeLayout?.setRefreshing(false);

                }, Observer<Exception> { error ->
                    val swipeLayout = view?.findViewById<SwipeRefreshLayout?>(R.id.swipe_layout)
                    swipeLayout?.setRefreshing(false);
                })
        }
    }

    fun onRefresh() {
        // This key string equals the fragment's own ARG_COMMUNITY_ID because both are built from
        // SubcommunitiesFragment's class name. When the id is missing, nothing is requested.
        var communityId = this.getArguments()?.getString(CommunitiesAdapter.ARG_COMMUNITY_ID)
        communityId?.let{mViewModel?.loadSubcommunities(it)}
    }

    private fun search(searchTerm: CharSequence) {
        // The adapter's filter narrows the rows, and its filter string is used again in
        // onBindCommunityViewHolder for highlighting.
        mAdapter?.getFilter()?.filter(searchTerm);
    }

    /**
     * Row adapter for subcommunities; subclasses only supply onItemClick. Its companion repeats
     * the fragment's key and factory, and the key string comes out the same.
     */
    open abstract  class CommunitiesAdapter(communities: ArrayList<Community>?):
        BaseCommunitiesAdapter<CommunitiesAdapter.CommunityViewHolder>(communities) {
        companion object {
            private val CLASS: String = SubcommunitiesFragment::class.java.name
            val ARG_COMMUNITY_ID = "$CLASS.communityId"

            fun newInstance(communityId: String): SubcommunitiesFragment {
                val fragment = SubcommunitiesFragment()
                val args = Bundle()
                args.putString(ARG_COMMUNITY_ID, communityId)
                fragment.setArguments(args)
                return fragment
            }
        }

        override fun onCreateCommunityViewHolder(parent: ViewGroup): CommunityViewHolder {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.subcommunity_list_item, parent, false)
            return CommunityViewHolder(view)
        }

        override fun onBindCommunityViewHolder(holder: CommunityViewHolder, position: Int) {
            // Binding happens only when data holds a list.
            val community: Community? = data?.get(position)
            community?.let {
                ImageUtils.loadImage(
                    holder.avatar,
                    community.imageUrl,
                    R.drawable.placeholder_background_image,
                    R.drawable.placeholder_background_image,
                    ImageUtils.Transformation.ROUNDED_CORNERS,
                    25.0f
                )
                // Highlights the current filter text inside the name in main blue. When the helper
                // returns null, the plain name is shown instead.
                var span = Utils.getSpannableStringForTextIfHighlightIsFound(
                    community.name,
                    getFilterStr(),
                    R.color.main_blue)
                holder.title.setText(span ?: community.name)
                // The subtitle is made from the community label and the member count. An open feed
                // adds " · " followed by the open-feed label.
                var subtitle = holder.subtitle.context.getString(
                    R.string.community_label,
                    holder.subtitle.context.getString(R.string.community),
                    community.number_of_members)

                if (community.open_feed)
                    subtitle+= " \u0387 " + holder.subtitle.context.getString(R.string.open_feed)

                holder.subtitle.setText(subtitle)

                // Description HTML is reduced to plain text. A null description clears the field,
                // so a reused holder does not keep the previous row's text.
                community.description?.let {
                    holder.description.setText(Html.fromHtml(it).toString())
                } ?: run { holder.description.text = "" }

                // The listener is set again on every bind, so it always refers to the community
                // now shown at this position.
                holder.itemView.setOnClickListener { onItemClick(community) }
            }
        }

        protected abstract override fun onItemClick(community: Community)

        /**
         * Looks up the row's views once, so binding does not search the layout again.
         */
        class CommunityViewHolder(itemView: View) : BaseCommunitiesAdapter.CommunityViewHolder(itemView) {
            var avatar: ImageView
            var title: TextView
            var subtitle: TextView
            var description: TextView

            init {
                avatar = itemView.findViewById<ImageView>(R.id.community_avatar)
                // Clips the avatar to its view outline.
                avatar.setClipToOutline(true)
                title = itemView.findViewById<TextView>(R.id.community_title)
                subtitle = itemView.findViewById<TextView>(R.id.community_subtitle)
                description = itemView.findViewById<TextView>(R.id.community_description)
            }
        }
    }
}
