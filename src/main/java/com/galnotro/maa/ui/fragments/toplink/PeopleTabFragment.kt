/*
 * Shows the People screen: a toolbar with a title and a search button, and above a swipeable pager
 * of two child pages, "Connect" and "My contacts". The pager is filled by a private
 * FragmentPagerAdapter on the child fragment manager. Its string resource ids set the page order,
 * serve as stable item ids and choose which fragment each page gets. Once a swipe comes to rest on
 * a page, a page listener compares the page title with the localized strings and sends a "Browse
 * page" tracking event for that subpage.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.OnPageSelectedListener
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.ui.MainActivity

/**
 * Main People screen.
 */
class PeopleTabFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.people_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        (activity as MainActivity?)?.showNotificationMenuItem(R.color.white)
        // Inflating with the toolbar as root attaches the button layout to the toolbar, which is
        // why the next line can find search_button inside the toolbar.
        LayoutInflater.from(context).inflate(R.layout.search_button, toolbar)
        toolbar?.findViewById<View>(R.id.search_button)?.setOnClickListener {
            // The feature key and label go to the permission helper, together with a lambda that
            // opens the people search screen as a detail through MainActivity.showDetail.
            activity.checkUserPermissionAndAccessFeature(
                "search:access",
                "Search",
                {
                    val detailFragment = PeopleSearchFragment.newInstance(null, null, null, true)
                    (activity as MainActivity?)?.showDetail(detailFragment, false)
                }
            )
        }
        view.findViewById<TextView>(R.id.toolbar_title_textview)?.text = getString(R.string.people)
        val pager = view.findViewById<ViewPager>(R.id.view_pager)
        // The child fragment manager makes the page fragments children of this fragment, so they
        // share its lifecycle and are restored with it.
        val fragmentManager = childFragmentManager
        val adapter = ScreenSlidePagerAdapter(fragmentManager)
        pager?.adapter = adapter

        pager?.addOnPageChangeListener(object : OnPageSelectedListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // An offset of exactly 0 means the pager has settled on a whole page, so a
                // tracking event fires only at rest and not on every frame of a swipe.
                if (positionOffset == 0f) {
                    val pageTitle = pager.adapter?.getPageTitle(position)
                    var param: String? = null
                    // Titles are matched against the localized strings because the adapter returns
                    // resource text. For example, settling on position 1 yields the "My contacts"
                    // title, so param becomes "My contacts".
                    if (TextUtils.equals(pageTitle, getString(R.string.connect))) {
                        param = "Connect"
                    } else if (TextUtils.equals(pageTitle, getString(R.string.my_contacts))) {
                        param = "My contacts"
                    }
                    if (param != null) {
                        Tracker.track(context, "Browse page", "page", "People", "subpage", param)
                    }
                }
            }

            override fun onPageSelected(position: Int) {}
        })
    }

    private class ScreenSlidePagerAdapter internal constructor(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {
        /**
         * The order of the ids sets the page order. Each id is also the page's item id and the key
         * that chooses its fragment.
         */
        private var mTitles = intArrayOf(
            R.string.connect,
            R.string.my_contacts
        )

        /**
         * FragmentPagerAdapter uses this id to find a fragment it has already created, so keying
         * on the resource id ties each cached fragment to its title rather than to its index.
         */
        override fun getItemId(position: Int): Long {
            return mTitles[position].toLong()
        }

        override fun getItem(position: Int): Fragment {
            val titleId = mTitles[position]
            return when (position) {
                else -> if (titleId == R.string.connect) {
                    PeopleFragment()
                } else if (titleId == R.string.my_contacts) {
                    ConnectionsFragment()
                } else Fragment()
            }
        }

        override fun getCount(): Int {
            return mTitles.size
        }

        override fun getPageTitle(position: Int): String {
            // The application instance supplies the string because the adapter holds no Context of
            // its own.
            return App.instance.getString(mTitles[position])
        }
    }
}
