/*
 * Lists recommended experts for an optional topic in a vertical RecyclerView. newInstance stores
 * the topic in the fragment arguments, and onViewCreated reads it back when it asks
 * DiscoverViewModel to load experts. Each emission from observeExperts either builds the adapter,
 * on the first emission, or replaces the adapter's data on later ones. Tapping an expert opens
 * MemberDetailFragment through MainActivity, but only inside a permission check.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.R
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

class DiscoverExpertsFragment : Fragment() {

    companion object {
        const val ARG_TOPIC_NAME = "topicName"
        /**
         * A null topic is stored as-is and reaches loadExperts as null.
         */
        fun newInstance(topicName: String?): DiscoverExpertsFragment {
            return DiscoverExpertsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TOPIC_NAME, topicName)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.discover_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        toolbar?.title = resources.getString(R.string.recommended_experts)
        val recyclerView = view.findViewById<RecyclerView>(R.id.discover_list)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // The ViewModel is scoped to this fragment, so it lives as long as this fragment does.
        val viewModel = ViewModelProvider(this)[DiscoverViewModel::class.java]
        // The observer is registered before loadExperts is called below.
        viewModel.observeExperts(this) {
            // The adapter is created only once, from the first emission. Later emissions pass only
            // it.first to setData, so it.second is used just at construction.
            if (recyclerView?.adapter == null) {
                recyclerView.adapter = object: ExpertsAdapter(it.first,
                    it.second, R.layout.expert_list_item) {
                    // Every row uses the same expert-list item type, whatever its position.
                    override fun getItemType(position: Int): Int {
                        return ExpertsAdapter.TYPE_EXPERT_LIST_ITEM
                    }

                    override fun onExpertClicked(expert: Toplink.Member) {
                        // The detail screen opens only through the "people:access"/"User" check.
                        // If the activity is not a MainActivity, the cast yields null and nothing
                        // is shown.
                        activity.checkUserPermissionAndAccessFeature("people:access", "User") {
                            MemberDetailFragment.newInstance(
                                expert.id
                            ).run {
                                (this@DiscoverExpertsFragment.activity as MainActivity?)?.showDetail(this, false)
                            }
                        }
                    }

                    // Follow and unfollow taps are ignored in this list.
                    override fun onFollowClick(expert: Toplink.Member) {
                    }

                    override fun onUnfollowClick(expert: Toplink.Member) {
                    }
                }
            } else {
                (recyclerView.adapter as ExpertsAdapter).setData(it.first)
            }
        }
        // With no arguments or no stored topic, this passes null.
        viewModel.loadExperts(arguments?.getString(ARG_TOPIC_NAME))
    }
}
