/*
 * Shows a project's owners and organisations in a vertical list, with a loader until the view
 * model first reports back. onViewCreated sets the toolbar title from the community name argument,
 * gets a fragment-scoped ProjectsViewModel, registers an observer and only then asks the model to
 * load for the community id argument. The observer creates the adapter on its first successful
 * result and reuses it afterwards. The adapter's taps come back to this fragment, which checks the
 * user's permission before expanding an organisation or opening a member's detail.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

class ProjectOrganizationsListFragment : Fragment() {

    /**
     * Null until initViewModel runs, which happens after the loader check in onViewCreated. A
     * first view creation therefore shows the loader, while a view recreated on the same fragment
     * instance hides it.
     */
    var mViewModel: ProjectsViewModel? = null

    companion object {
        private val CLASS = ProjectOrganizationsListFragment::class.java.name

        /**
         * Keys are prefixed with this class's full name so they don't clash with other fragments'
         * keys in the same Bundle.
         */
        val ARG_COMMUNITY_ID: String = "$CLASS.communityId"
        val ARG_COMMUNITY_NAME: String = "$CLASS.communityName"
        val ARG_MIXPANEL_TYPE: String = "$CLASS.mixpanelType"
    }

    /**
     * Life cycle
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.project_organizations_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: Toolbar? = view.findViewById(R.id.main_toolbar)
        // The host must be an AppCompatActivity; any other host makes this cast throw
        // ClassCastException.
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        toolbar?.title = arguments?.getString(ARG_COMMUNITY_NAME)

        val loader: View? = view.findViewById(R.id.loading_progress_bar)
        if (mViewModel == null) {
            loader?.visibility = View.VISIBLE
        } else {
            loader?.visibility = View.GONE
        }

        view.findViewById<RecyclerView>(R.id.project_organizations_list)?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // initViewModel must come first, because loadDataAndObserveResults does nothing while
        // mViewModel is null.
        initViewModel()
        loadDataAndObserveResults()

        trackMixpanel()
    }

    private fun trackMixpanel() {
        val projectId = arguments?.getString(ARG_COMMUNITY_ID)
        Tracker.track(context, "Browse page",
            "page", "Project",
            "subpage", "Organisations",
            "entityId", projectId,
            "entityName", arguments?.getString(ARG_COMMUNITY_NAME),
            "entityType", "Project")
    }

    fun initViewModel() {
        // Only the first call creates a model; later calls keep it. The provider is scoped to this
        // fragment, so it hands back the same instance across configuration changes.
        if (mViewModel == null) {
            mViewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)
        }
    }

    private fun loadDataAndObserveResults() {
        val projectId = arguments?.getString(ARG_COMMUNITY_ID)

        // Without a community id argument nothing is observed or loaded, and the loader stays
        // visible.
        if (mViewModel != null && projectId != null) {
            mViewModel?.observeOwnersAndOrganizations(this) { success ->
                view?.findViewById<View>(R.id.loading_progress_bar)?.visibility = View.GONE
                // The loader hides on every result, but the list is filled only when success is
                // true; false or null leaves it as it was.
                if (success == true) {
                    val recyclerView = view?.findViewById<RecyclerView>(R.id.project_organizations_list)
                    // A new adapter is built and attached only when the list has none. Later
                    // results reuse that adapter and push the owners and organisations through
                    // addOrUpdateFullData.
                    val adapter = recyclerView?.adapter ?: object : ProjectOrganizationsAdapter() {
                        override fun onOrganizationClick(item: Toplink.Organization, position: Int) {
                            this@ProjectOrganizationsListFragment.onClickOnOrganization(item, position)
                        }

                        override fun onMemberClick(member: Toplink.Member) {
                            this@ProjectOrganizationsListFragment.onClickOnMember(member)
                        }
                    }
                        .apply { recyclerView?.adapter = this }
                    (adapter as ProjectOrganizationsAdapter).addOrUpdateFullData(mViewModel?.projectOwners, mViewModel?.getProjectOrganizations())
                }
            }
            // The load is requested after the observer is registered, so results from this call
            // have a listener.
            mViewModel?.loadProjectOrganizationsAndOwners(projectId)
        }
    }

    /**
     * ViewHolder Callbacks
     */
    fun onClickOnMember(item: Toplink.Member) {
        // The detail screen opens only if the permission check runs the block. If the host isn't a
        // MainActivity, the safe cast yields null and nothing opens.
        activity.checkUserPermissionAndAccessFeature("people:access", "User") {
            (activity as MainActivity?)?.showDetail(MemberDetailFragment.newInstance(item), false)
        }
    }

    fun onClickOnOrganization(item: Toplink.Organization, position: Int) {
        // The organisation is expanded in place at the tapped position instead of opening a new
        // screen.
        activity.checkUserPermissionAndAccessFeature("organizations:access", "Organisation") {
            val recyclerView = view?.findViewById<RecyclerView>(R.id.project_organizations_list)
            val adapter = recyclerView?.adapter
            (adapter as ProjectOrganizationsAdapter).updateDataForExpandableItem(item, position)
        }
    }
}
