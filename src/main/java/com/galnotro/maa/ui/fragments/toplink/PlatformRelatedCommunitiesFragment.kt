/*
 * Lists communities related to a platform and, after a permission check, opens a community's
 * details when it is tapped. newInstance hands the list to a field, which is copied once into a
 * fragment-scoped ViewModel. The adapter always reads the list from the ViewModel.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class PlatformRelatedCommunitiesFragment : Fragment() {

    companion object {

        fun newInstance(communities: ArrayList<Toplink.Community>?): PlatformRelatedCommunitiesFragment {
            val fragment = PlatformRelatedCommunitiesFragment()
            // The list is set as a field, not in the arguments bundle, so a fragment that the
            // system rebuilds from saved state starts with null here.
            fragment.communities = communities
            return fragment
        }
    }

    var communities: ArrayList<Toplink.Community>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.discover_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        // A null activity skips the toolbar setup.
        val activity = activity as AppCompatActivity?
        activity?.setSupportActionBar(toolbar)

        var recyclerView: RecyclerView? = null

        val viewModel = ViewModelProvider(this).get(CommunitiesViewModel::class.java)

        // Only the first copy counts, so after a configuration change the retained ViewModel keeps
        // its list even when the new fragment's field is null.
        if (viewModel.communities == null) {
            viewModel.communities = communities
        }

        view.findViewById<RecyclerView>(R.id.discover_list)?.let {
            recyclerView = it
            recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        recyclerView?.adapter = object : PlatformRelatedCommunitiesAdapter(viewModel.communities) {
            override fun onCommunityClick(community: Toplink.Community) {
                // The detail screen is opened from the block passed together with the
                // "communities:access" key.
                checkUserPermissionAndAccessFeature(this@PlatformRelatedCommunitiesFragment.activity, "communities:access", "Community") {
                    // The third argument is null, and the full image_url is passed instead of the
                    // lowmem URL that the rows load.
                    val fragment = CommunityDetailsFragment.newInstance(community.id, community.name, null, community.image_url)
                    (this@PlatformRelatedCommunitiesFragment.activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
        }
    }

    /**
     * Outlives the fragment across configuration changes, which is what keeps the list shown
     * above.
     */
    class CommunitiesViewModel : ViewModel() {

        var communities: ArrayList<Toplink.Community>? = null
    }

}
