package com.galnotro.maa.common

import androidx.viewpager.widget.ViewPager

/**
 * A page change listener that only needs to know which page was selected.
 */
abstract class OnPageSelectedListener : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
