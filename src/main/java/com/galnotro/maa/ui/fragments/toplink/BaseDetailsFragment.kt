/*
 * Base fragment for detail screens: it inflates the details layout, uses the layout's toolbar as
 * the action bar, and adds a view pager whose pages are nested child fragments. Subclasses set the
 * title, subtitles and scrim through methods that only work after onViewCreated has found the
 * collapsing toolbar layout. A listener on the app bar's collapse offset switches that layout to a
 * title-only display. Pages are supplied through the pager's ScreenSlidePagerAdapter with setPages
 * or addPage, and each change rebuilds every page.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.galnotro.maa.R
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.widgets.CustomCollapsingToolbarLayout

import kotlin.math.abs

abstract class BaseDetailsFragment : Fragment() {
    
    /**
     * Stays null until onViewCreated, so setTitle, setSubtitle1, setSubtitle2 and setContentScrim
     * do nothing if they are called earlier.
     */
    private var mCollapsingToolbarLayout: CustomCollapsingToolbarLayout? = null
    
    /**
     * Set only in onViewCreated; subclasses reach the adapter through it to supply pages.
     */
    var viewPager: ViewPager? = null
        private set
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.details, container, false)

    private fun getSupportActionBar() : ActionBar? = (activity as AppCompatActivity?)?.supportActionBar
    
    fun setContentScrim(drawable: Drawable?) {
        if (mCollapsingToolbarLayout != null) {
            mCollapsingToolbarLayout!!.setContentScrim(drawable)
        }
    }

    /**
     * Passes each activity result on to every child fragment, which includes the pager's pages,
     * since they are added through childFragmentManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (fragment in childFragmentManager.getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCollapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar_layout)
        viewPager = view.findViewById(R.id.view_pager)
        val toolbar: Toolbar? = view.findViewById(R.id.main_toolbar)
        // The layout's toolbar becomes the support action bar only under ToplinkActivity, and the
        // action bar's own title is turned off there.
        if (activity is ToplinkActivity) {
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
            getSupportActionBar()?.setDisplayShowTitleEnabled(false)
            getSupportActionBar()?.setTitle(null)
        }
        // A pixel threshold for how far the app bar must collapse before only the title is shown.
        val hideSubtitle = resources.getDimensionPixelSize(R.dimen.hide_subtitle_offset)
        val appBarLayout = view.findViewById<AppBarLayout>(R.id.app_bar_layout)
        if (appBarLayout != null) {
            // Only the title is shown once the app bar is collapsed past the offset
            appBarLayout.addOnOffsetChangedListener { _, verticalOffset ->
                val p = abs(verticalOffset.toFloat())
                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. For example, an offset of -150 with a threshold of 100 gives p = 150,
                // which is more than 100, so only the title is shown.
                mCollapsingToolbarLayout?.showTitleOnly(p > hideSubtitle)
                mCollapsingToolbarLayout?.updateLp()
            }
        }
        // Using childFragmentManager makes the pages child fragments of this fragment rather than
        // of the activity.
        viewPager?.adapter = ScreenSlidePagerAdapter(childFragmentManager)
        // ViewPager keeps up to five pages alive on each side of the current one instead of
        // destroying them.
        viewPager?.setOffscreenPageLimit(5)
        // Without this, onCreateOptionsMenu is never called, and menu_details is not added.
        setHasOptionsMenu(true)
    }

    fun setTitle(title: CharSequence?) {
        if (mCollapsingToolbarLayout != null) {
            mCollapsingToolbarLayout!!.setTitle(title)
        }
    }
    
    fun setSubtitle1(subtitle1: CharSequence?) {
        if (mCollapsingToolbarLayout != null) {
            mCollapsingToolbarLayout!!.setSubtitle1(subtitle1)
        }
    }
    
    fun setSubtitle2(subtitle2: CharSequence?) {
        if (mCollapsingToolbarLayout != null) {
            mCollapsingToolbarLayout!!.setSubtitle2(subtitle2)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_details, menu)
    }

    class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Stays null until setPages is called; getCount then returns 0, so getItem and
         * getPageTitle are not reached with a null list.
         */
        private var mPages: MutableList<DetailsPage>? = null

        override fun getItem(position: Int): Fragment {
            // Creates a new fragment for each request and asserts that newInstance did not return
            // null.
            return mPages!![position].newInstance()!!
        }

        override fun getCount(): Int {
            return if (mPages != null) mPages!!.size else 0
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mPages!![position].title
        }

        /**
         * Keeps the caller's list itself rather than a copy, so the caller's later changes show up
         * at the next notifyDataSetChanged.
         */
        fun setPages(pages: MutableList<DetailsPage>?) {
            mPages = pages
            notifyDataSetChanged()
        }

        /**
         * Silently ignored until setPages has supplied a list.
         */
        fun addPage(page: DetailsPage) {
            if (mPages != null) {
                mPages!!.add(page)
                notifyDataSetChanged()
            }
        }

        /**
         * POSITION_NONE marks every page as changed, so each notifyDataSetChanged drops all pages
         * and recreates them through getItem.
         */
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }
}
