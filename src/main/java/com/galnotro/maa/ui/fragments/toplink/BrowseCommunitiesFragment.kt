/*
 * Shows a three-page pager of community lists (member of, my groups, all) and, outside
 * EventsActivity, a toolbar search button. After a permission check for community access, the
 * search button opens a community search as a detail screen in MainActivity. Page changes are sent
 * to Tracker once scrolling settles, and each page is recognised by its title.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.OnPageSelectedListener
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity

class BrowseCommunitiesFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.browse_communities, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        val pagerAdapter = ScreenSlidePagerAdapter(childFragmentManager)
        viewPager?.adapter = pagerAdapter

        val headerView = view.findViewById<Toolbar>(R.id.main_toolbar)
        // Inside EventsActivity the toolbar is hidden and no search button is wired up.
        if (activity is EventsActivity) {
            headerView?.visibility = View.GONE
        } else {
            // The toolbar is passed as root, so the search header is inflated straight into it.
            LayoutInflater.from(context)
                .inflate(R.layout.search_button_details_header, headerView)

            val button = headerView?.findViewById<View>(R.id.search_button)
            button?.setOnClickListener {
                // The lambda runs only when the permission check passes; the cast needs the host
                // to be MainActivity or null, and any other type makes it throw.
                activity.checkUserPermissionAndAccessFeature(
                    "communities:access",
                    "Communities"
                ) {
                    val searchFragmentView: CommunitiesSearchFragment =
                        CommunitiesSearchFragment.newInstance(
                            "community",
                            null,
                            null,
                            false
                        )
                    (activity as MainActivity?)?.showDetail(
                        searchFragmentView,
                        false
                    )
                }
            }
        }

        viewPager?.addOnPageChangeListener(object : OnPageSelectedListener() {
            override fun onPageScrolled(position: Int, positionOffSet: Float, positionOffSetPixels: Int) {
                // An offset of zero means the page has come to rest, so tracking fires for settled
                // pages rather than on every scroll frame.
                if (positionOffSet == 0f)
                    // Matches on the localised title the adapter returns, so the adapter's titles
                    // and these strings must stay in sync.
                    when (viewPager?.adapter?.getPageTitle(position)) {
                        getString(R.string.all) -> Tracker.track(
                            context, "Browse page",
                            "page", "Communities",
                            "subpage", "All"
                        )
                        getString(R.string.feed) -> Tracker.track(
                            context, "Browse page",
                            "page", "Communities",
                            "subpage", "Feed"
                        )
                        getString(R.string.member_of) -> Tracker.track(
                            context, "Browse page",
                            "page", "Communities",
                            "subpage", "Member of"
                        )
                        getString(R.string.my_groups) -> Tracker.track(
                            context, "Browse page",
                            "page", "Communities",
                            "subpage", "My groups"
                        )
                    }
            }

            // Selection itself is not tracked; only settled scroll positions are.
            override fun onPageSelected(position: Int) {}
        })

        // Larger than the three pages, so every page stays alive once it has been created.
        viewPager?.offscreenPageLimit = 5
    }

    /**
     * Page order follows mTitles; getItem maps each title resource to its fragment, and any other
     * title falls back to AllCommunitiesFragment.
     */
    private class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        private val mTitles: IntArray =
                intArrayOf(R.string.member_of, R.string.my_groups, R.string.all)

        override fun getItem(position: Int): Fragment {
            val id = mTitles[position]
            return when (id) {
                R.string.member_of -> MemberOfCommunitiesFragment.newInstance()
                R.string.my_groups -> MyGroupsFragment.newInstance()
                else -> AllCommunitiesFragment()
            }
        }

        override fun getCount(): Int {
            return mTitles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Uses the application's resources instead of the fragment's context, so titles
            // resolve even when no fragment is attached.
            return App.instance.resources.getString(mTitles[position])
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes the adapter treat every page as changed on notifyDataSetChanged,
            // so the page fragments are recreated.
            return POSITION_NONE
        }

    }

}
