/*
 * Shows a two-tab pager, a discover list and the user's own projects list, under a toolbar that is
 * made the activity's action bar and given an inflated search button. A search tap goes through
 * the permission helper and then opens the search screen as a detail in MainActivity. A
 * page-scroll listener reports the page the pager has come to rest on to Tracker by matching its
 * title. The nested adapter turns one array of string resource ids into tab order, item ids,
 * titles and page fragments.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

class ProjectsViewPagerFragment : Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.projects_view_pager_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The toolbar becomes the support action bar first, and the search header is then inflated
    // straight into it.
    val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
    (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)

    // Search button in the toolbar
    LayoutInflater.from(context).inflate(R.layout.search_button_details_header, toolbar)
    val searchButton: View? = toolbar?.findViewById(R.id.search_button)
    searchButton?.setOnClickListener {
      // The search fragment is built and shown only inside this lambda, handed to the permission
      // helper with the "search:access" key.
      checkUserPermissionAndAccessFeature(activity, "search:access", "Search") {
        val fragment: Fragment = ProjectSearchFragment.newInstance(null, null, null, true)
        (activity as MainActivity?)?.showDetail(fragment, false)
      }
    }

    val viewPager: ViewPager? = view.findViewById(R.id.view_pager)
    // childFragmentManager keeps the page fragments nested in this fragment's lifecycle.
    val adapter: FragmentPagerAdapter = ScreenSlidePagerAdapter(childFragmentManager)
    viewPager?.adapter = adapter
    viewPager?.addOnPageChangeListener(object : OnPageSelectedListener() {
      override fun onPageSelected(position: Int) {}
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // An offset of exactly 0 means the pager is resting on this position, so tracking happens
        // here and onPageSelected is left empty.
        if (positionOffset == 0f) {
          val title = viewPager?.adapter?.getPageTitle(position)
          // Titles are compared with the same localized strings the adapter returns, so any other
          // title gives null and no event.
          val pageTracker = when (title) {
            getString(R.string.discover) -> {
              "Discover"
            }
            getString(R.string.my_initiatives) -> {
              "My projects"
            }
            else -> {
              null
            }
          }
          // For example, resting on the second tab sends "page", "Initiatives", "subpage", "My
          // projects".
          pageTracker?.let { Tracker.track(context, "Browse page", *arrayOf("page", "Initiatives", "subpage", pageTracker)) }
        }
      }
    })
  }

  class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    /**
     * The order of this array sets the tab order: position 0 is discover and position 1 is my
     * initiatives.
     */
    private val mTitles = intArrayOf(R.string.discover, R.string.my_initiatives)

    /**
     * The resource id serves as a stable item id, which FragmentPagerAdapter uses to tag and reuse
     * page fragments.
     */
    override fun getItemId(position: Int) = mTitles[position].toLong()

    override fun getPageTitle(position: Int): String = App.instance.getString(mTitles[position])

    override fun getItem(position: Int): Fragment {
      // Unknown ids fall back to an empty Fragment.
      return when (mTitles[position]) {
        R.string.discover -> ProjectsDiscoverListFragment()
        R.string.my_initiatives -> MyProjectsListFragment()
        else -> Fragment()
      }
    }

    override fun getCount(): Int = mTitles.size
  }

  companion object {
    fun newInstance() : ProjectsViewPagerFragment {
      // Tracks the top-level page every time an instance is created.
      Tracker.track(true ,"Browse page", *arrayOf("page", "Initiatives"))
      return ProjectsViewPagerFragment()
    }
  }
}
