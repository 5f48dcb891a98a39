/*
 * Shows a preview of a platform's members and organizations: a count label and a row of avatar
 * thumbnails for each, and a tap on either row opens the full list. A parent calls setPlatform,
 * which hands the platform to a PlatformContributorsViewModel scoped to this fragment. Once the
 * posted platform comes back through the observer, setupMembers and setupOrganizations each
 * register a callback and start a fetch in that view model. The callbacks fill the inflated
 * layout, so they only act while the fragment still has a view.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class PlatformContributorsPreviewFragment : Fragment() {
    /**
     * onCreateView fragment lifecycle
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.platform_contributors_preview, container, false)
    }

    /**
     * set platform in this fragment life
     *
     * @param platform
     */
    fun setPlatform(platform: Toplink.Platform?) {
        // ViewModelProvider(this) scopes the view model to this fragment, so repeated calls reuse
        // the same instance and its stored platform.
        val viewModel = ViewModelProvider(this).get(
            PlatformContributorsViewModel::class.java
        )
        // setup members and organizations once the platform is set
        viewModel.setPlatform(this, platform) { postedPlatform ->
            if (postedPlatform != null) {
                // Both setups run inside the platform observer because their fetches read the
                // platform from the view model. Called before the posted value arrives, they would
                // find no id and fetch nothing. A null platform skips both and leaves the layout
                // untouched.
                setupMembers(viewModel, postedPlatform)
                setupOrganizations(viewModel, postedPlatform)
            }
        }
    }

    /**
     * setup platform members
     *
     * @param viewModel
     * @param platform
     */
    private fun setupMembers(viewModel: PlatformContributorsViewModel, platform: Toplink.Platform) {
        // Each call replaces this fragment's earlier members observer, and the callback runs when
        // the fetch posts a members array.
        viewModel.getMembers(this) { members ->
            val view = view
            // The result arrives after the fetch, so the view may already be destroyed; with no
            // view the result is dropped.
            if (view != null) {
                val tvPlatformMembersCount = view.findViewById<TextView>(R.id.platform_members_count)
                if (view != null) {
                    val membersLayout = view.findViewById<ListPreviewLayout>(R.id.platform_members_layout)
                    // Both views must exist in the layout; if either id is missing, nothing is
                    // shown or hidden.
                    if (tvPlatformMembersCount != null && membersLayout != null) {
                        if (members.isNotEmpty()) {
                            tvPlatformMembersCount.visibility = View.VISIBLE
                            membersLayout.visibility = View.VISIBLE
                            // The label and the layout count use the platform's total, not
                            // members.size. With numberOfMembers 57 and 20 fetched members, the
                            // label shows 57 while 20 avatars are added.
                            tvPlatformMembersCount.text = getString(R.string.members_count, platform.numberOfMembers)
                            membersLayout.count = platform.numberOfMembers
                            for (member in members) {
                                val lpContainer = with(ToplinkUtils) {
                                    membersLayout.inflate(R.layout.platform_detail_member_list_item)
                                }
                                // reset margin if first member
                                if (membersLayout.childCount == 0) {
                                    // Only the first item added has its start margin cleared, so
                                    // the row starts flush while later items keep their spacing.
                                    // The cast requires the inflated item to carry
                                    // LinearLayout.LayoutParams.
                                    val lp = lpContainer.layoutParams as LinearLayout.LayoutParams
                                    lp.marginStart = 0
                                    lpContainer.layoutParams = lp
                                }
                                membersLayout.addView(lpContainer)
                                val avatarImage = lpContainer.findViewById<ImageView>(R.id.avatar)
                                with(ImageUtils) {
                                    avatarImage.loadImage(member.thumbnail_url, R.drawable.john_doe, R.drawable.john_doe)
                                }
                            }
                            // add click to open members list
                            membersLayout.setOnClickListener {
                                val f = PlatformMembersListFragment.newInstance(platform.id)
                                // A null activity makes ma null and the click does nothing; an
                                // activity of any other type fails the cast.
                                val ma: MainActivity? = activity as MainActivity?
                                ma?.showDetail(f, false)
                            }
                        } else {
                            // An empty result hides both the label and the row instead of showing
                            // a zero count.
                            tvPlatformMembersCount.visibility = View.GONE
                            membersLayout.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * setup platform organizations
     *
     * @param viewModel
     * @param platform
     */
    private fun setupOrganizations(viewModel: PlatformContributorsViewModel, platform: Toplink.Platform) {
        // Follows the same flow as setupMembers, except the view model is called with limit set to
        // true and each item uses the organization placeholder drawable.
        viewModel.getOrganizations(this, true) { organizations ->
            val view = view
            if (view != null) {
                val tvPlatformOrganizationsCount = view.findViewById<TextView>(R.id.platform_organizations_count)
                if (view != null) {
                    val organizationsLayout = view.findViewById<ListPreviewLayout>(R.id.platform_organizations_layout)
                    if (tvPlatformOrganizationsCount != null && organizationsLayout != null) {
                        if (organizations.isNotEmpty()) {
                            tvPlatformOrganizationsCount.visibility = View.VISIBLE
                            organizationsLayout.visibility = View.VISIBLE
                            tvPlatformOrganizationsCount.text = getString(R.string.organizations_count, platform.numberOfOrganizations)
                            // As with members, the shown count is platform.numberOfOrganizations,
                            // not the number of avatars appended.
                            organizationsLayout.count = platform.numberOfOrganizations
                            for (organization in organizations) {
                                val lpContainer = with(ToplinkUtils) {
                                    organizationsLayout.inflate(R.layout.platform_detail_organization_list_item)
                                }
                                // reset margin if first organization
                                if (organizationsLayout.childCount == 0) {
                                    // The start margin is cleared for the first organization only,
                                    // the same as for members.
                                    val lp = lpContainer.layoutParams as LinearLayout.LayoutParams
                                    lp.marginStart = 0
                                    lpContainer.layoutParams = lp
                                }
                                organizationsLayout.addView(lpContainer)
                                val avatarImage = lpContainer.findViewById<ImageView>(R.id.avatar)
                                with(ImageUtils) {
                                    avatarImage.loadImage(organization.thumbnailUrl, R.drawable.organization_placeholder, R.drawable.organization_placeholder)
                                }
                            }
                            // add click to open organizations list
                            organizationsLayout.setOnClickListener {
                                // The list fragment receives only the platform id, not the
                                // platform object.
                                val f = PlatformOrganizationsListFragment.newInstance(platform.id)
                                val ma: MainActivity? = activity as MainActivity?
                                ma?.showDetail(f, false)
                            }
                        } else {
                            tvPlatformOrganizationsCount.visibility = View.GONE
                            organizationsLayout.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Create a PlatformDetailFragment using platform.
         *
         * @param platform
         * @return A new instance of fragment PlatformDetailFragment.
         */
        fun newInstance(platform: Toplink.Platform): PlatformDetailFragment {
            // Returns a PlatformDetailFragment, not this class. The platform goes into a field,
            // not into arguments, and PlatformDetailFragment copies it to its own view model in
            // onViewCreated.
            val fragment = PlatformDetailFragment()
            fragment.platform = platform
            return fragment
        }
    }
}
