/*
 * Supplies ViewPager pages from an optional title array, falling back to a single EmptyFragment
 * page when the array is null or empty. Subclasses provide each titled page through getFragment.
 * FilterablePagerAdapter pushes filter changes to the pages the state adapter currently holds,
 * reading its private fragment list through reflection.
 */
package com.galnotro.maa.ui.fragments.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.Utils
import com.galnotro.maa.ui.fragments.events.EmptyFragment

abstract class BasePagerAdapter(
		fragmentManager: FragmentManager,
		private val mTitles: Array<String>?
) : FragmentStatePagerAdapter(fragmentManager) {

	override fun getItem(position: Int): Fragment = if (!mTitles.isNullOrEmpty()) {
		// A null fragment at a titled position is thrown as an error that names that position's
		// title.
		getFragment(position) ?: throw NullPointerException("${mTitles[position]} page at position $position has no fragment attached")
	} else EmptyFragment()

	abstract fun getFragment(position: Int): Fragment?

	fun getFragments(): ArrayList<Fragment>? =
		try {
			// The fragment list is private in FragmentStatePagerAdapter, so it is read via reflection
			FragmentStatePagerAdapter::class.java
				.getDeclaredField("mFragments")
				.apply {
					isAccessible = true
				}
				.get(this) as ArrayList<Fragment>
		} catch (e: Exception) {
			Utils.printStackTrace(e)
			null
		}

	/**
	 * Count and titles stay in step: three titles give three pages titled by index, while a null
	 * or empty array gives one untitled page.
	 */
	override fun getCount() = if (!mTitles.isNullOrEmpty()) mTitles.size else 1

	override fun getPageTitle(position: Int): CharSequence? = if (!mTitles.isNullOrEmpty()) mTitles[position] else null

	abstract class FilterablePagerAdapter(
			fragmentManager: FragmentManager,
			titles: Array<String>?
	) : BasePagerAdapter(fragmentManager, titles) {

		/**
		 * Only pages implementing Filterable are updated; when the reflective read fails,
		 * getFragments returns null and nothing is filtered.
		 */
		fun refresh(filters: Bundle?, reset: Boolean) {
			try {
				getFragments()?.apply {
					forEach { fragment ->
						(fragment as? Filterable)?.filter(filters, reset)
					}
				}
			} catch (e: Exception) {
				Utils.printStackTrace(e)
			}
		}
	}
}
