/*
 * Builds a tabbed pager of venue and room lists, showing only the tabs whose database table has
 * rows. On view creation it starts a cursor load, and getCursor answers with one row holding both
 * table counts. onCursorFinishedLoaded turns that row into page titles, installs a new
 * LocationsPagerAdapter and hides the tab header when no tab remains. The adapter maps each title
 * back to a VenueListFragment or a RoomListFragment. Filter refreshes go to the adapter, and both
 * refresh and page changes report search and browse events to Tracker.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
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
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter
import com.galnotro.maa.ui.fragments.base.CategoryFragment
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel

class LocationsFragment : CategoryFragment(), CursorFragmentInterface {

    protected var mCursorViewModel: CursorViewModel? = null

    override var cursorViewModel: CursorViewModel?
        get() = mCursorViewModel
        set(value) {
            mCursorViewModel = value
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model has to exist before the load, since the load below is skipped while
        // mCursorViewModel is null.
        initCursorViewModel()
        mCursorViewModel?.let { loadCursorData(it, null) }
    }

    override fun refresh(filters: Bundle) {
        val pager = view!!.findViewById<ViewPager>(R.id.list_pager)!!
        val adapter = pager.adapter as LocationsPagerAdapter?
        adapter?.refresh(this.filters, false)
        val keyword = filters.getString(Filterable.FILTER_TEXT)
        if (keyword?.isNotBlank() == true) {
            val position = pager.currentItem
            val subPage = adapter?.getPageTitle(position)?.toString() ?: "Venues"
            // A null title falls back to the literal "Venues", which is compared against the
            // localized venues string like any other title; every non-matching title is logged as
            // "Rooms".
            val page = if (subPage != App.instance.getString(R.string.venues)) "Rooms" else "Venues"
            val currentEvent = CurrentEvent.load()
            Tracker.track(
                context, "Search",
                "keyword", keyword,
                "count", -1,
                "page", "Maps",
                "subpage", page,
                "entityId", currentEvent?.id,
                "entityName", currentEvent?.englishName,
                "entityType", "Event"
            )
        }
    }

    /**
     * Ignores id and args, so every load runs the same count query.
     */
    override fun getCursor(id: Int, args: Bundle?): Cursor? {
        return cursorLocationPages
    }

    override fun onCursorFinishedLoaded(id: Int, cursor: Cursor) {
        val pageTitles = ArrayList<String>()
        // Example: 4 venues and 0 rooms give the row (4, 0) and a single venues title, while 0 and
        // 0 give no titles. Venues always comes before rooms.
        if (!cursor.isClosed) run {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    pageTitles.add(getString(R.string.venues))
                }
                if (cursor.getInt(1) > 0) {
                    pageTitles.add(getString(R.string.rooms))
                }
            }
        }

        val pager = view?.findViewById<ViewPager>(R.id.list_pager)
        // Each finished load installs a new adapter in place of the pager's previous one.
        val adapter = LocationsPagerAdapter(childFragmentManager, pageTitles.toTypedArray())
        pager?.adapter = adapter
        view?.findViewById<View>(R.id.list_pager_header)?.visibility = if (pageTitles.size > 0) View.VISIBLE else View.GONE
        pager?.setOnPageChangeListener(object : OnPageSelectedListener() {
            override fun onPageSelected(position: Int) {
                val currentEvent = CurrentEvent.load()
                val subPage = adapter.getPageTitle(position)?.toString()
                // The keyword here comes from the fragment arguments, not from the filters passed
                // to refresh, so this search event fires only when the arguments carry a non-empty
                // FILTER_TEXT.
                val keyword = arguments?.getString(Filterable.FILTER_TEXT)
                if (!TextUtils.isEmpty(keyword)) run {
                    val page = if (subPage == App.instance.getString(R.string.venues)) "Venues" else "Rooms"
                    Tracker.track(
                        context, "Search",
                        "keyword", keyword,
                        "count", -1,
                        "page", "Maps",
                        "subpage", page,
                        "entityId", currentEvent?.id,
                        "entityName", currentEvent?.englishName,
                        "entityType", "Event"
                    )
                }
                // Titles are matched against the localized strings, and a title equal to neither
                // sends no browse event.
                if (subPage == App.instance.getString(R.string.venues)) {
                    Tracker.track(
                        context, "Browse page",
                        "page", "Event",
                        "subpage", "Venues",
                        "eventId", currentEvent?.id,
                        "eventName", currentEvent?.englishName,
                        "entityId", currentEvent?.id,
                        "entityName", currentEvent?.englishName,
                        "entityType", "Event"
                    )
                } else if (subPage == App.instance.getString(R.string.rooms)) {
                    Tracker.track(
                        context, "Browse page",
                        "page", "Event",
                        "subpage", "Rooms",
                        "eventId", currentEvent?.id,
                        "eventName", currentEvent?.englishName,
                        "entityId", currentEvent?.id,
                        "entityName", currentEvent?.englishName,
                        "entityType", "Event"
                    )
                }
            }
        })
    }

    override fun onCursorError(id: Int, exception: Exception) {
        // Nothing to do
    }

    override val fragment: Fragment get() = this

    private val cursorLocationPages: Cursor
        get() {
            // Each subquery is a SELECT COUNT() over a whole table and returns exactly one row.
            // Joining them without a condition gives one row with the venue count in column 0 and
            // the room count in column 1, which matches the reads in onCursorFinishedLoaded.
            val projection = arrayOf("COUNT()")
            val venueSelect = SQLiteQueryBuilder.buildQueryString(
                false, "venue",
                projection, null, null, null, null, null
            )
            val roomSelect = SQLiteQueryBuilder.buildQueryString(
                false, "room",
                projection, null, null, null, null, null
            )

            return DbProvider.getInstance().query(
                false,
                "($venueSelect) JOIN ($roomSelect)",
                null,
                null,
                null,
                null,
                null,
                null,
                null
            )
        }

    private class LocationsPagerAdapter(fragmentManager: FragmentManager, titles: Array<String>) :
        BasePagerAdapter.FilterablePagerAdapter(fragmentManager, titles) {
        /**
         * Titles only come from the two strings added in onCursorFinishedLoaded, and any other
         * title gets null.
         */
        override fun getFragment(position: Int): Fragment? {
            val page = getPageTitle(position)?.toString()
            return when (page) {
                App.instance.getString(R.string.venues) -> VenueListFragment.newInstance(null)
                App.instance.getString(R.string.rooms) -> RoomListFragment.newInstance(null)
                else -> null
            }
        }
    }
}
