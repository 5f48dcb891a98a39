/*
 * Builds the information page for the current event as a set of tabs. Each tab appears only if the
 * event or the user's profile allows it, and tabs are added in the order partners, library, useful
 * info. The pager adapter maps each localized title back to a fragment, and page changes are
 * tracked under fixed English names. refresh sends the stored filters to the adapter and records a
 * search event only on the partners tab. If no tab is allowed, the pager header is hidden and an
 * empty-content view is shown.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.OnPageSelectedListener
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Profile
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter
import com.galnotro.maa.ui.fragments.base.CategoryFragment
import com.galnotro.maa.ui.fragments.toplink.EventLogisticsFragment

public class InformationFragment : CategoryFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val event = CurrentEvent.load()

        val pageTitles = ArrayList<String>()

        // The order of these checks sets the tab order, and getFragment and the tracking listener
        // both depend on the titles added here.
        if (event != null && event.displayPartners) {
            pageTitles.add(getString(R.string.partners))
        }

        val profile = Profile.load()
        if (profile != null && profile.hasEventLibraryPermission()) {
            pageTitles.add(getString(R.string.library))
        }

        // The profile is loaded again here and checked for logistics permission on its own.
        val logisticsProfile = Profile.load()
        if (logisticsProfile != null && logisticsProfile.hasEventLogisticsPermission()) {
            pageTitles.add(getString(R.string.useful_info))
        }

        val hasPages = !pageTitles.isEmpty()
        if (hasPages) {
            val pager = view.findViewById<View>(R.id.list_pager) as ViewPager?
            val pagerAdapter = InformationPagerAdapter(getChildFragmentManager(), pageTitles.toTypedArray())
            pager?.adapter = pagerAdapter

            val pagerHeader = view.findViewById<View>(R.id.list_pager_header)
            // This runs only when pageTitles is not empty, so the header always ends up visible
            // here.
            pagerHeader?.visibility = if (!pageTitles.isEmpty()) View.VISIBLE else View.GONE

            pager?.setOnPageChangeListener(object : OnPageSelectedListener() {
                override fun onPageSelected(position: Int) {
                    // Titles are compared with the localized strings, and the tracker gets the
                    // fixed English names in any language; an unmatched title sends nothing.
                    val title = "${pagerAdapter.getPageTitle(position)}"
                    val what: String? =
                        if (title == App.instance.getString(R.string.partners))
                            "Partners"
                        else if (title == App.instance.getString(R.string.library))
                            "Library"
                        else if (title == App.instance.getString(R.string.useful_info))
                            "Useful Information"
                        else null

                    if (what != null) {
                        Tracker.track(getContext(), "Browse page",
                            "page", "Event",
                            "subpage", what,
                            "eventId", event?.id,
                            "eventName", event?.englishName,
                            "entityId", event?.id,
                            "entityName", event?.englishName,
                            "entityType", "Event"
                        )
                    }
                }
            })
        } else {
            val pagerHeader = view.findViewById<View>(R.id.list_pager_header)
            pagerHeader?.visibility = View.GONE

            val emptyContentHeader = view.findViewById<View>(R.id.test_empty_content_view)
            // No safe call here, so the layout must contain test_empty_content_view whenever no
            // tab is allowed.
            emptyContentHeader.visibility = View.VISIBLE
        }
    }

    /**
     * The adapter is refreshed with the fragment's stored filters field, while the search keyword
     * for tracking comes from the filters parameter.
     */
    override fun refresh(filters: Bundle) {
        val view = getView()
        val pager = view?.findViewById<View>(R.id.list_pager) as ViewPager?
        val pagerAdapter = pager?.adapter as InformationPagerAdapter?

        pagerAdapter?.refresh(this.filters, false)

        //track search only on partners tab
        if (pagerAdapter != null) {
            val pos: Int = pager?.getCurrentItem() as Int
            if (pager.adapter?.getPageTitle(pos).toString() == App.instance.getString(R.string.partners)) {
                var keyword = filters.getString(Filterable.FILTER_TEXT)
                // A null or empty keyword records no search event.
                if (TextUtils.isEmpty(keyword)) {
                    return;
                }
                val event = CurrentEvent.load()
                Tracker.track(getContext(), "Search",
                    "keyword", keyword,
                    "count", -1,
                    "page", "Partners",
                    "entityId", event?.id,
                    "entityName", event?.englishName,
                    "entityType", "Event"
                )
            }
        }
    }

    /**
     * Tabs are created lazily by title through getFragment.
     */
    private class InformationPagerAdapter(fm: FragmentManager, pageTitles: Array<String>)
    : BasePagerAdapter.FilterablePagerAdapter(fm, pageTitles) {

        /**
         * The library title opens UsefulInformationListFragment and the useful-info title opens
         * EventLogisticsFragment, and a new fragment is created on each call. Any other title
         * gives null.
         */
        override fun getFragment(position: Int): Fragment? {
            val title = getPageTitle(position)?.toString()

            // If two of these string resources had the same text, the first matching branch would
            // win for both tabs.
            if (title == App.instance.getString(R.string.partners)) {
                return PartnerListFragment()

            } else if (title == App.instance.getString(R.string.library)) {
                return UsefulInformationListFragment()

            } else if (title == App.instance.getString(R.string.useful_info)) {
                return EventLogisticsFragment()

            } else {
                return null
            }
        }

    }

}
