/*
 * Shows the community sub-groups the user can post in as a vertical list. On view creation it
 * shows a progress bar, subscribes to MemberOfCommunitiesViewModel with this fragment as the
 * lifecycle owner, and starts loadMyGroups. Success and error both end in reloadData; the error
 * path passes an empty list. reloadData converts each response into a community and substitutes a
 * single placeholder when nothing remains. It installs the adapter on the first call and replaces
 * that adapter's data on later calls. Tapping an item opens the community details after a
 * permission check.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class MyGroupsFragment : Fragment() {

    companion object {

        /**
         * The arguments Bundle is always empty; the screen takes no parameters.
         */
        fun newInstance(): MyGroupsFragment {
            val fragment = MyGroupsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.member_of_communities_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.communities_list)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        list?.layoutManager = layoutManager
        // The progress bar is hidden again in reloadData, which runs on both success and error.
        showOrHideProgressBar(true)
        val viewModel = ViewModelProvider(this).get(MemberOfCommunitiesViewModel::class.java)
        // The error observer ignores the exception and shows the same placeholder as an empty
        // result.
        viewModel.observeMyGroups(this, { communities -> reloadData(communities) }, { reloadData( ArrayList() ) })
        viewModel.loadMyGroups()
    }

    private fun showOrHideProgressBar(shouldShow: Boolean) {
        // Views are looked up through view, which is null before onCreateView returns or after the
        // view is destroyed; every call is null-safe, so this does nothing then.
        val progressBar: View? = view?.findViewById(R.id.progressBarMM)
        val recyclerView: RecyclerView? = view?.findViewById(R.id.communities_list)
        if (shouldShow) {
            progressBar?.visibility = View.VISIBLE
            // INVISIBLE keeps the list's layout space while loading, unlike GONE used for the
            // progress bar afterwards.
            recyclerView?.visibility = View.INVISIBLE
        } else {
            progressBar?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

    private fun reloadData(communities: ArrayList<Toplink.EngagementsMineResponse>?) {
        showOrHideProgressBar(false)

        val newData = ArrayList<Toplink.Community>()
        if (communities != null) {
            for (item in communities) {
                newData.add(item.toCommunityGroup())
            }
        }
        // For example, a response with zero matching groups yields a list containing only
        // EMPTY_CONTENT, so the adapter always has at least one row.
        if (newData.isEmpty()) {
            newData.add(Toplink.Community.EMPTY_CONTENT)
        }

        val recyclerView: RecyclerView? = view?.findViewById(R.id.communities_list)
        // Only the first result creates the adapter and its click handler; later results reuse it
        // through setData.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = object : MemberOfCommunitiesAdapter(newData) {
                override fun onCommunityClick(communityOrPlatform: Toplink.Community) {
                    // Navigation happens only inside the lambda passed to the permission check for
                    // the "communities:access" feature.
                    context.checkUserPermissionAndAccessFeature("communities:access",
                            "Community") {
                        val detailFragment = CommunityDetailsFragment.newInstance(communityOrPlatform)
                        val activity = activity as MainActivity?
                        activity?.showDetail(detailFragment, false)
                    }
                }
            }
        } else {
            // Safe cast to nullable, so a different adapter type ends in a null adapter and a
            // skipped update.
            val adapter = recyclerView.adapter as MemberOfCommunitiesAdapter?
            adapter?.setData(newData)
        }
    }
}
