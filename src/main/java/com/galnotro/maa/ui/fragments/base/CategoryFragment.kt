/*
 * Base for filterable screens built on the list_pager layout, with a light blue tab indicator and
 * an optional search button. Tapping search first checks the search:access permission, then opens
 * an event search for the current event in the main activity's detail area.
 */
package com.galnotro.maa.ui.fragments.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerTabStrip
import com.galnotro.maa.R
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.BaseSearchFeedFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsSearchFragment

abstract class CategoryFragment : FilterableFragment() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val rootView = inflater.inflate(R.layout.list_pager, container, false)

		rootView.findViewById<PagerTabStrip>(R.id.list_pager_header).setTabIndicatorColorResource(R.color.light_blue)

		return rootView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		view.findViewById<View>(R.id.search_button)?.setOnClickListener {
			context.checkUserPermissionAndAccessFeature("search:access", "Search") {

				// If no current event loads, the tap ends without opening search.
				CurrentEvent.load()?.apply {
					// The search is set up with the current event's id and name and the EVENT item
					// type.
					val fragment = EventDetailsSearchFragment.newInstance(
							null,
							id,
							name,
							BaseSearchFeedFragment.ItemType.EVENT,
							true,
							"Event"
					)
					(activity as MainActivity?)?.showDetail(fragment, false)
				}
			}
		}

	}

}
