/*
 * Hosts the list of communities the current user belongs to. On view creation it shows a progress
 * bar, then asks the fragment-scoped MemberOfCommunitiesViewModel to load the data. Both the
 * success and the failure callback end in reloadData. reloadData swaps the spinner for the list
 * and either pushes new data into the existing adapter or creates one. The adapter's click handler
 * routes platforms to DiscoverFragment and other communities to CommunityDetailsFragment through
 * MainActivity.showDetail.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class MemberOfCommunitiesFragment : Fragment() {

    companion object {
        /**
         * Arguments is set to an empty Bundle, so the fragment carries no parameters.
         */
        fun newInstance(): MemberOfCommunitiesFragment {
            return MemberOfCommunitiesFragment().apply {
                arguments = Bundle()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.member_of_communities_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.communities_list)?.let {
            it.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        // The spinner stays up until one of the two observers below calls reloadData.
        showOrHideProgressBar(true)

        // The ViewModel is scoped to this fragment, so it lives exactly as long as the fragment
        // does.
        val viewModel =
            ViewModelProvider(this).get(MemberOfCommunitiesViewModel::class.java)
        // The first observer receives the loaded list. The second reloads with an empty list,
        // which reloadData turns into the placeholder row.
        viewModel.observeCommunitiesMine(this,
            Observer {
                reloadData(it)
            },
            Observer {
                reloadData(arrayListOf())
            })

        viewModel.loadCommunitiesMine()
    }


    private fun showOrHideProgressBar(shouldShow: Boolean) {
        // Views are looked up through the nullable view, so a call made after the view is gone
        // changes nothing.
        val progressBar = view?.findViewById<View>(R.id.progressBarMM)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.communities_list)
        if (shouldShow) {
            progressBar?.visibility = View.VISIBLE
            // INVISIBLE keeps the list's layout space while loading, whereas GONE removes the
            // spinner entirely once data arrives.
            recyclerView?.visibility = View.INVISIBLE
        } else {
            progressBar?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

    private fun reloadData(communities: ArrayList<Toplink.Community>?) {
        showOrHideProgressBar(false)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.communities_list)

        // A fresh list is built so the adapter never holds the caller's list object. A null or
        // empty input becomes a single EMPTY_CONTENT entry, which the adapter renders as the "no
        // content" row.
        val flatList = arrayListOf<Toplink.Community>()
        communities?.let {
            flatList.addAll(communities)
        }

        if (flatList.isEmpty()) {
            flatList.add(Toplink.Community.EMPTY_CONTENT)
        }

        (recyclerView?.adapter ?: null)?.let {
            // An existing adapter is always the anonymous subclass created below, so the cast
            // holds and repeat loads only replace its data.
            val adapter = it as MemberOfCommunitiesAdapter
            adapter.setData(flatList)
        } ?: run {
            recyclerView?.adapter = object : MemberOfCommunitiesAdapter(flatList) {
                override fun onCommunityClick(communityOrPlatform: Toplink.Community) {
                    // Platforms go through the "discover:access" check and open DiscoverFragment
                    // keyed by the platform's id. Every other item goes through
                    // "communities:access" and opens the community details screen. In both cases
                    // navigation happens inside the lambda passed to
                    // checkUserPermissionAndAccessFeature.
                    if (communityOrPlatform.isPlatform) {
                        activity.checkUserPermissionAndAccessFeature("discover:access",
                            "Discover"
                        ) {
                            val frag = DiscoverFragment().apply {
                                platformId = (communityOrPlatform.id)
                            }
                            (activity as MainActivity?)?.showDetail(frag, false)
                        }
                    } else {
                        context.checkUserPermissionAndAccessFeature("communities:access",
                            "Community"
                        ) {
                            // The outer fragment's activity is named explicitly because, inside
                            // apply, activity would refer to the new details fragment.
                            CommunityDetailsFragment.newInstance(communityOrPlatform)
                                .apply {
                                    (this@MemberOfCommunitiesFragment.activity as MainActivity?)?.showDetail(this, false)
                                }
                        }
                    }
                }
            }
        }
    }
}
