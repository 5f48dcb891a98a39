/*
 * Shows an event's network screen with a participants tab and an organizations tab, switched by
 * two radio buttons that each show one child container and hide the other. The chosen tab index
 * lives in a ViewModel owned by this fragment, and setting it invalidates the options menu, which
 * rebuilds the filter action item. That item shows only on the participants tab when the child
 * ParticipantsFragment has filters. Tapping it opens a filter list whose result comes back through
 * onActivityResult, which updates the badge count and passes the filters to the participants
 * child.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.FilterableFragment
import com.galnotro.maa.ui.fragments.toplink.BaseSearchFeedFragment
import com.galnotro.maa.ui.fragments.toplink.BaseVerticalFiltersListFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsSearchFragment

class NetworkFragment : FilterableFragment() {

    /**
     * Created in onCreateOptionsMenu and replaced on every menu rebuild; while it is still null,
     * the visibility assignments in onViewCreated and the tab listeners have no effect.
     */
    var menuItemFilter: MenuItem? = null
    /**
     * Kept here rather than on the menu item because the item is recreated on each invalidate;
     * onCreateOptionsMenu reads it to draw the badge.
     */
    private var participantFiltersCurrentBadgeCount: Int = 0

    companion object {
        /**
         * These are the values stored in SelectionViewModel; 0 is also what selectedIndex returns
         * when nothing is stored, so the participants tab is shown first.
         */
        private const val SELECTED_INDEX_PARTCIPANTS = 0
        private const val SELECTED_INDEX_ORGANIZATIONS = 1
        /**
         * Item id given to the filter action that onCreateOptionsMenu adds to the toolbar menu.
         */
        const val MENU_ID_PARTICIPANTS_FILTER_BUTTON = 1234
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.network_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // The layout's own toolbar becomes the support action bar, so the items added in
        // onCreateOptionsMenu appear in it.
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        toolbar?.visibility = View.VISIBLE

        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)

        toolbar?.setTitle(R.string.network)

        (activity as MainActivity?)?.showNotificationMenuItem(R.color.white)

        toolbar.findViewById<TextView>(R.id.search_button).setTextColor(Color.WHITE)
        val img = toolbar.findViewById<ImageView>(R.id.search_loupe)
        img.imageTintList =
            ColorStateList.valueOf(resources.getColor(R.color.white))
        // Without this call, onCreateOptionsMenu is never invoked and the filter button never
        // appears.
        setHasOptionsMenu(true)

        view.findViewById<View>(R.id.test_search_filter)?.visibility = View.GONE
        view.findViewById<View>(R.id.test_search_filter)?.setOnClickListener {
            onFilterClick()
        }

        view.findViewById<View>(R.id.search_button)?.setOnClickListener {
            // The search opens only when CurrentEvent.load returns an event; with no current event
            // the click does nothing.
            context.checkUserPermissionAndAccessFeature("search:access", "Search") {
                CurrentEvent.load()?.let { currentEvent ->
                    val fragment = EventDetailsSearchFragment.newInstance(
                        searchObjectType = null,
                        itemId = currentEvent.id,
                        itemName = currentEvent.name,
                        itemType = BaseSearchFeedFragment.ItemType.MEMBER,
                        useCache = true,
                        mixpanelType = "Event"
                    )
                    (activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
        }

        val btnParticipants =
            view.findViewById<RadioButton>(R.id.test_segmented_button_participants)
        val btnOrganizations =
            view.findViewById<RadioButton>(R.id.test_segmented_button_organizations)

        val containerParticipants = view.findViewById<FrameLayout>(R.id.container_participants)
        val containerOrganizations = view.findViewById<FrameLayout>(R.id.container_organizations)

        // Restores the tab from the ViewModel, so a view rebuilt while index 1 was stored reopens
        // on organizations. The buttons are checked here before the listeners are attached, so
        // restoring fires no tracking and no write back to selectedIndex.
        when (selectedIndex) {
            SELECTED_INDEX_PARTCIPANTS -> {
                btnParticipants?.isChecked = true
                containerParticipants?.visibility = View.VISIBLE
                containerOrganizations?.visibility = View.GONE

                // The comparison with false is true only when the child exists and its filters are
                // non-null and non-empty; otherwise the button stays hidden.
                menuItemFilter?.isVisible = getParticipantsFragment()?.filters?.isNullOrEmpty() == false
            }
            SELECTED_INDEX_ORGANIZATIONS -> {
                btnOrganizations?.isChecked = true
                containerOrganizations?.visibility = View.VISIBLE
                containerParticipants?.visibility = View.GONE

                menuItemFilter?.isVisible = false
            }
        }

        setSegmentedControlClickListeners()
    }

    /**
     * Looks the containers up again from the fragment's view and wires the tab listeners only when
     * both are found. Any exception is printed through Utils.printStackTrace instead of being
     * thrown.
     */
    private fun setSegmentedControlClickListeners() {
        try {
            val containerParticipants =
                view?.findViewById<FrameLayout>(R.id.container_participants)
            val containerOrganizations =
                view?.findViewById<FrameLayout>(R.id.container_organizations)


            if (containerOrganizations != null && containerParticipants != null) {

                val btnParticipants =
                    view?.findViewById<RadioButton>(R.id.test_segmented_button_participants)
                val btnOrganizations =
                    view?.findViewById<RadioButton>(R.id.test_segmented_button_organizations)
                // Check-change listeners also fire when a button is unchecked, so the isChecked
                // guard limits the work to the newly selected button: one tracking event per
                // switch.
                btnParticipants?.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        val currentEvent = CurrentEvent.load()
                        Tracker.track(
                            context,
                            "Browse page",
                            "page",
                            "Event",
                            "subpage",
                            "Participants",
                            "entityId",
                            currentEvent?.id,
                            "entityName",
                            currentEvent?.englishName,
                            "entityType",
                            "Event"
                        )
                        // Writing selectedIndex stores the index and invalidates the menu; the
                        // assignment below also updates the item that is currently shown.
                        selectedIndex = SELECTED_INDEX_PARTCIPANTS

                        menuItemFilter?.isVisible =
                            getParticipantsFragment()?.filters?.isNullOrEmpty() == false

                        containerParticipants.visibility = View.VISIBLE
                        containerOrganizations.visibility = View.GONE
                    }
                }

                btnOrganizations?.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        val currentEvent = CurrentEvent.load()
                        Tracker.track(
                            context,
                            "Browse page",
                            "page",
                            "Event",
                            "subpage",
                            "Organisations",
                            "entityId",
                            currentEvent?.id,
                            "entityName",
                            currentEvent?.englishName,
                            "entityType",
                            "Event"
                        )

                        selectedIndex = SELECTED_INDEX_ORGANIZATIONS

                        menuItemFilter?.isVisible = false
                        containerOrganizations.visibility = View.VISIBLE
                        containerParticipants.visibility = View.GONE

                    }
                }
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * Runs again after every invalidateOptionsMenu, so the filter item is added anew each time and
     * its visibility and badge are recomputed from selectedIndex and
     * participantFiltersCurrentBadgeCount.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        super.onCreateOptionsMenu(menu, inflater)


        menuItemFilter = menu.add(0, MENU_ID_PARTICIPANTS_FILTER_BUTTON, 1, "")
        menuItemFilter?.setActionView(R.layout.filter_button_custom_layout_with_badge)

        if (selectedIndex == SELECTED_INDEX_PARTCIPANTS) {
            menuItemFilter?.isVisible =
                getParticipantsFragment()?.filters?.isNullOrEmpty() == false
        } else {
            menuItemFilter?.isVisible = false
        }
        menuItemFilter?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menuItemFilter?.setOnMenuItemClickListener {
            onFilterClick()
            true
        }
        val actionView = menuItemFilter?.actionView

        // The custom action view takes the taps itself, so it needs its own listener besides the
        // menu item's.
        actionView?.setOnClickListener {
            onFilterClick()
        }
        val filterBadgeTextview =
            actionView?.findViewById<TextView>(R.id.filter_badge_textview_custom_layout)

        // For example, a count of 3 shows "3". At 0 the badge becomes INVISIBLE, not GONE, so it
        // keeps its space in the layout.
        if (participantFiltersCurrentBadgeCount > 0) {
            filterBadgeTextview?.visibility = View.VISIBLE
            filterBadgeTextview?.text = participantFiltersCurrentBadgeCount.toString()

        } else {
            filterBadgeTextview?.visibility = View.INVISIBLE
        }
    }

    /**
     * Does nothing when there is no participants child or its filters are null. Each filter whose
     * key matches one of the eight names gets a position from 1 to 8, for example expertiseName
     * gets 2, and any other key is dropped. The list keeps the incoming order, and the positions
     * are written onto the child's own filter objects.
     */
    fun onFilterClick() {
        getParticipantsFragment()?.filters?.let { items ->
            // Keeps only the known filter groups, numbered in their display order
            val sortedList = arrayListOf<Toplink.FilterModelWithEverything>()

            items.forEach {
                when (it.keyWhichIsFilterCriteria) {
                    Toplink.FilterModelWithEverything.communitiesName -> {
                        it.position = 1
                        sortedList.add(it)
                    }
                    Toplink.FilterModelWithEverything.expertiseName -> {
                        it.position = 2
                        sortedList.add(it)
                    }
                    Toplink.FilterModelWithEverything.participantNames -> {
                        it.position = 3
                        sortedList.add(it)
                    }
                    Toplink.FilterModelWithEverything.countriesName -> {
                        it.position = 4
                        sortedList.add(it)
                    }
                    Toplink.FilterModelWithEverything.memberIndustries -> {
                        it.position = 5
                        sortedList.add(it)
                    }
                    Toplink.FilterModelWithEverything.projectsName -> {
                        it.position = 6
                        sortedList.add(it)
                    }
                    Toplink.FilterModelWithEverything.regionsName -> {
                        it.position = 7
                        sortedList.add(it)
                    }
                    Toplink.FilterModelWithEverything.inPersonName -> {
                        it.position = 8
                        sortedList.add(it)
                    }
                }
            }
            val filtersFragment = BaseVerticalFiltersListFragment.newInstance(sortedList, null)
            // Setting this fragment as target with FILTER_SELECT_NEW_MULTIPLE_VALUES makes the
            // filter screen's result arrive in onActivityResult below.
            filtersFragment.setTargetFragment(this, RequestCode.FILTER_SELECT_NEW_MULTIPLE_VALUES)
            (activity as MainActivity?)?.showDetail(filtersFragment, false)
        }
    }

    /**
     * Returns the first child of that type and null when none is attached, so callers must treat
     * null as "no participants list yet".
     */
    fun getParticipantsFragment(): ParticipantsFragment? {
        childFragmentManager.fragments.forEach {
            if (it is ParticipantsFragment) {
                return it
            }
        }
        return null
    }

    /**
     * Same lookup as getParticipantsFragment, for the organizations child.
     */
    fun getOrganizationsFragment(): OrganizationListFragment? {
        childFragmentManager.fragments.forEach {
            if (it is OrganizationListFragment) {
                return it
            }
        }
        return null
    }

    /**
     * Results with no data, with another request code, or with no extras are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null)
            return

        if (requestCode == RequestCode.FILTER_SELECT_NEW_MULTIPLE_VALUES) {

           val result = data.extras?: return

            // 0: apply the selected filters, 1: clear them
            when (resultCode) {
                RequestCode.RESULT_CODE_APPLY_NEW_FILTERS -> {
                    // The apply branch runs its work through runIfStarted with 200L, while the
                    // reset branch below acts at once.
                    runIfStarted(200L) {
                        val all = result.getSerializable(BaseVerticalFiltersListFragment.ARG_ALL_SELECTED_FILTERS) as HashMap<String, String>?

                        val nCount = all?.values?.count { it != "Any" } ?: 0
                        // Counts the selected values other than "Any"; for example
                        // {country=France, region=Any} gives 1. A missing map gives 0.
                        updateBadgeNumberOnFilterButton(nCount)
                        getParticipantsFragment()?.setActiveFilters(all)
                    }
                }
                // Clearing sets the badge to 0, which hides it on the next menu build, and tells
                // the participants child to drop its filters.
                RequestCode.RESULT_CODE_RESET_FILTERS -> {
                    updateBadgeNumberOnFilterButton(0)
                    getParticipantsFragment()?.resetActiveFilters()
                }
            }
        }
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu redraw the badge from the stored count.
     */
    fun updateBadgeNumberOnFilterButton(badgeCount: Int) {
        participantFiltersCurrentBadgeCount = badgeCount
        activity?.invalidateOptionsMenu()
    }

    /**
     * Receives a filter bundle but only logs it; nothing on screen changes.
     */
    override fun refresh(filters: Bundle) {
        Utils.logInfo("Filters $filters")
    }

    /**
     * Each access fetches the same SelectionViewModel from a provider owned by this fragment, so
     * the index survives view recreation. An unset value reads as 0, the participants tab. Setting
     * it invalidates the options menu.
     */
    private var selectedIndex: Int
        get() {
            return ViewModelProvider(this).get(SelectionViewModel::class.java).ldSelectedIndex.value
                ?: 0
        }
        set(index) {
            ViewModelProvider(this).get(SelectionViewModel::class.java)?.ldSelectedIndex?.value =
                index

            activity?.invalidateOptionsMenu()
        }

    /**
     * Holds only the selected tab index as LiveData; nothing in this fragment observes it, and it
     * is read directly through selectedIndex.
     */
    class SelectionViewModel : BaseLiveViewModel() {
        val ldSelectedIndex = MutableLiveData<Int>()
    }
}
