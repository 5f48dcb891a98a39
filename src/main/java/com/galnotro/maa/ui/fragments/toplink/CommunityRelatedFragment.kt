/*
 * Shows a searchable, pull-to-refresh list of objects related to one community, whose id reaches
 * the fragment through the arguments set by newInstance. onViewCreated wires the toolbar, search
 * box, list adapter and refresh gesture, then calls refresh, which asks the nested view model to
 * load that id in a background task. The view model sorts the fetched list and posts either the
 * list or the connection error. The observers registered in initViewModel push the list into the
 * adapter and stop the refresh spinner in both cases. Searching only filters the adapter's current
 * data and does not fetch again.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.ToplinkObjectsAdapter
import java.util.Collections

class CommunityRelatedFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? = inflater.inflate(R.layout.subcommunities_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered before the adapter exists; this works because the observer
        // looks up the adapter on the RecyclerView each time it fires, not when it is registered.
        initViewModel()

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        // Inside EventsActivity the toolbar is hidden. Any other host must be an
        // AppCompatActivity, or the cast below throws.
        if (activity is EventsActivity) {
            toolbar?.visibility = View.GONE
        } else {
            toolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            toolbar?.title = getString(R.string.related)
        }

        // When the search field gains focus, the soft keyboard is requested for whichever view the
        // activity reports as focused.
        view.findViewById<SearchView>(R.id.search_view)?.setOnQueryTextFocusChangeListener({ _, hasFocus ->
            if(hasFocus){
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.showSoftInput(activity?.currentFocus, 0)
            }
        })

        view.findViewById<SearchView>(R.id.search_view)?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Returning false leaves the SearchView's default submit handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return false
            }

            // Every keystroke refilters the list, so results narrow while the user types.
            override fun onQueryTextChange(query: String): Boolean {
                search(query)
                return false
            }
        })

        val searchBar = view.findViewById<SearchView>(R.id.search_view)?.findViewById<View>(R.id.search_view)
        searchBar?.setBackgroundColor(resources.getColor(R.color.search_bar_background))

        val communitiesRV = view.findViewById<RecyclerView>(R.id.communities_list)
        val layoutManager = LinearLayoutManager(context)
        communitiesRV?.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(communitiesRV?.context, layoutManager.orientation)
        communitiesRV?.addItemDecoration(dividerItemDecoration)

        // The adapter starts with null data; the list is filled later by setData in the observer.
        val adapter = object : ToplinkObjectsAdapter(null) {
            override fun onCommunityClick(community: Toplink.Community) {
                // Opening a community is gated by the "communities:access" permission key, and
                // navigation is passed in as the lambda. Projects below use "projects:access" in
                // the same way, while topics open with no check.
                checkUserPermissionAndAccessFeature(activity, "communities:access", "Community") {
                    val communityDetailsFragment = CommunityDetailsFragment.newInstance(community)
                    (activity as MainActivity?)?.showDetail(communityDetailsFragment, false)
                }
            }

            override fun onProjectClick(project: Toplink.Project) {
                checkUserPermissionAndAccessFeature(activity, "projects:access", "Initiatives") {
                    val projectDetailsFragment = ProjectDetailsFragment
                            .newInstance(context, project.id, project.name, null, project.photoUrlToLoadIfAny)
                    (activity as MainActivity?)?.showDetail(projectDetailsFragment, false)
                }
            }

            override fun onTopicClick(topic: Toplink.Topic) {
                    // The cast to MainActivity? throws if the host is some other non-null
                    // activity, so clicks assume a MainActivity host.
                    val topicDetailsFragment = TopicDetailsFragment.newInstance(topic.id, topic.name, topic.image_url, false)
                    (activity as MainActivity?)?.showDetail(topicDetailsFragment, false)
            }

        }
        communitiesRV?.adapter = adapter

        val swipeLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        swipeLayout?.setOnRefreshListener {
            refresh()
        }

        refresh()
    }

    fun refresh() {
        // ViewModelProvider(this) returns the same instance that initViewModel observes, so
        // results posted by load reach those observers.
        val model = ViewModelProvider(this).get(CommunityRelatedViewModel::class.java)
        // Without a community id argument, nothing is requested.
        arguments?.getString(ARG_COMMUNITY_ID)?.let {
            model.load(it)
        }
    }

    private fun initViewModel() {
        val model = ViewModelProvider(this).get(CommunityRelatedViewModel::class.java)
        // The first callback takes the loaded list and the second takes errors. Both clear the
        // refresh spinner so it does not stay visible after a failed load.
        model.observe(viewLifecycleOwner, { communities ->
            val communitiesRV = view?.findViewById<RecyclerView>(R.id.communities_list)
            val adapter = communitiesRV?.adapter as ToplinkObjectsAdapter?
            adapter?.setData(communities)
            val swipeLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
            swipeLayout?.isRefreshing = false
        }, { _ ->
            val swipeLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
            swipeLayout?.isRefreshing = false
        })
    }

    private fun search(searchTerm: CharSequence) {
        val communitiesRV = view?.findViewById<RecyclerView>(R.id.communities_list)
        val adapter = communitiesRV?.adapter as ToplinkObjectsAdapter?
        adapter?.filter?.filter(searchTerm)
    }

    class CommunityRelatedViewModel : ToplinkObjectsViewModel() {

        internal fun load(communityId: String) {
            executeAsync {
                try {
                    // A null result is posted unchanged; only a non-null list is sorted in place
                    // with the inherited comparator.
                    val list = ToplinkServiceManager.instance.getCommunityRelated(communityId)

                    if (list != null) {
                        Collections.sort(list, mComparator)
                    }

                    ldObjects.postValue(list)
                } catch (e: ConnectionException) {
                    Utils.printStackTrace(e)
                    ldError.postValue(e)
                }
            }
        }
    }

    companion object {

        private val CLASS = CommunityRelatedFragment::class.java.getName()
        /**
         * The argument key is prefixed with the class name, giving
         * "com.galnotro.maa.ui.fragments.toplink.CommunityRelatedFragment.communityId".
         */
        private val ARG_COMMUNITY_ID = CLASS + ".communityId"

        /**
         * Use this factory rather than the constructor, so the community id that refresh reads is
         * present in the arguments.
         */
        fun newInstance(communityId: String): CommunityRelatedFragment {
            val fragment = CommunityRelatedFragment()

            val args = Bundle()
            args.putString(ARG_COMMUNITY_ID, communityId)
            fragment.arguments = args

            return fragment
        }
    }
}
