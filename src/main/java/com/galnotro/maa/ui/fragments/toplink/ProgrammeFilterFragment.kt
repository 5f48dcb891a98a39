/*
 * Shows a vertical list of programme filters, lets the user change their values, and hands the
 * result to the programme list. The list passed to newInstance is reordered by selectFilters and
 * kept in a field. The first time the view is built, that list is copied into a
 * BaseVerticalFiltersViewModel, and every later change edits the filter objects in the view
 * model's list. Tapping a filter opens ValuesVerticalFiltersListFragment with this fragment as its
 * target, and the chosen value returns through onActivityResult, while switch rows report through
 * didChangeSwitchToValue. Applying or clearing passes the list, or null, to the programme fragment
 * found under MainActivity.LIST_TAG and then pops the back stack.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.ProgrammeAndAgendaTabFragment

class ProgrammeFilterFragment : Fragment(), ChangeSwitchValueFilter {

    /**
     * Set only by newInstance and read once, in onViewCreated, to seed the view model.
     */
    private var filters: ArrayList<Toplink.FilterModelWithEverything>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.base_vertical_filters_list_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.main_toolbar)?.let { toolbar ->
            toolbar.visibility = View.VISIBLE
            (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
            toolbar.setTitle(R.string.filters)
        }

        view.findViewById<RecyclerView>(R.id.empty_list)?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(context)
        }

        val viewModel = ViewModelProvider(this).get(BaseVerticalFiltersViewModel::class.java)
        // Seeding only when the view model list is null means a view model that outlives a rebuilt
        // view keeps the user's edits instead of getting the incoming list again.
        if (viewModel.filtersParsedArray == null) {
            viewModel.filtersParsedArray = filters
        }
        // No adapter exists yet at this point, so this call creates one bound to the view model's
        // list, and the null key and value are not used.
        updateRecyclerViewData(null, null)
        setHasOptionsMenu(true)

        view.findViewById<View>(R.id.apply_button)?.setOnClickListener {
            applyButtonClicked()
        }
    }

    private fun applyButtonClicked() {
        val viewModel = ViewModelProvider(this).get(BaseVerticalFiltersViewModel::class.java)
        (fragmentManager?.findFragmentByTag(MainActivity.LIST_TAG) as? ProgrammeAndAgendaTabFragment)?.let { searchListFragment ->
            searchListFragment.programmeFragment?.apply {
                // The same list instance that received every edit is passed on, and the pop below
                // then closes this screen.
                filter(viewModel.filtersParsedArray)
            }
        }

        activity?.let {
            it.supportFragmentManager?.let { fragmentManager ->
                fragmentManager.popBackStack()
            }
        }
    }

    /**
     * The adapter is created once; on later calls the value is rewritten on the first adapter
     * entry whose key matches, and data is assigned back to the adapter.
     */
    private fun updateRecyclerViewData(keyToIdentifyFilter: String?, newSelectedValue: String?) {
        val viewModel = ViewModelProvider(this).get(BaseVerticalFiltersViewModel::class.java)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.empty_list)

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = object : BaseVerticalFiltersListFragment.SimpleFilterAdapter(viewModel.filtersParsedArray, null, this@ProgrammeFilterFragment) {
                override fun onFilterClick(filterModelWithEverything: Toplink.FilterModelWithEverything) {
                    this@ProgrammeFilterFragment.onFilterClick(filterModelWithEverything)
                }
            }
        } else {
            (recyclerView.adapter as BaseVerticalFiltersListFragment.SimpleFilterAdapter).apply {
                val currentData = data
                // only the first entry of the adapter data is checked
                currentData?.firstOrNull()?.let { filter ->
                    if (filter.keyWhichIsFilterCriteria == keyToIdentifyFilter) {
                        // "Any" stands for no selection, so the value is cleared instead of
                        // sending that text to the server.
                        if (newSelectedValue == "Any") {
                            filter.valueToBeSentToTheServer = null
                        } else {
                            filter.valueToBeSentToTheServer = newSelectedValue
                        }
                    }
                }

                data = currentData
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_change_filter_values, menu)

        // Clear leaves the view model list untouched; it gives the programme fragment null instead
        // of a list and closes this screen.
        menu.findItem(R.id.menu_clear).setOnMenuItemClickListener {
            (fragmentManager?.findFragmentByTag(MainActivity.LIST_TAG) as? ProgrammeAndAgendaTabFragment)?.let { searchListFragment ->
                searchListFragment.programmeFragment?.apply {
                    filter(null)
                }
            }

            activity?.let {
                it.supportFragmentManager?.let { fragmentManager ->
                    fragmentManager.popBackStack()
                }
            }
            // Returning true marks the menu click as handled.
            true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Results for any other request code are ignored.
            RequestCode.FILTER_SELECT_NEW_VALUE -> refreshSearchFromIntent(data)
        }
    }

    private fun refreshSearchFromIntent(data: Intent?) {
        val backKeyPressed = data?.extras?.getString(ValuesVerticalFiltersListFragment.ARG_CURRENT_FILTER_KEY)
        val newValue = data?.extras?.getString(ValuesVerticalFiltersListFragment.ARG_CURRENT_FILTER_SELECTED_VALUE)
        // Without the extra this reads false, and without data or extras it is null; the == true
        // check below treats both as not applying directly.
        val shouldDirectlyApplyTheFilter = data?.extras?.getBoolean(ValuesVerticalFiltersListFragment.ARG_SHOULD_DIRECTLY_APPLY_THE_FILTER, false)

        val viewModel = ViewModelProvider(this).get(BaseVerticalFiltersViewModel::class.java)
        viewModel.filtersParsedArray?.let { filters ->
            for (filter in filters) {
                // A key missing from the result is null here and matches only a filter whose key
                // is also null.
                if (backKeyPressed == filter.keyWhichIsFilterCriteria) {
                    filter.valueToBeSentToTheServer = if (newValue == "Any") null else newValue

                    // A direct apply pushes the list to the programme fragment and pops this
                    // screen, while otherwise only the list row is redrawn.
                    if (shouldDirectlyApplyTheFilter == true) {
                        applyButtonClicked()
                    } else {
                        updateRecyclerViewData(backKeyPressed, newValue)
                    }
                }
            }
        }
    }

    private fun onFilterClick(filter: Toplink.FilterModelWithEverything) {
        val viewModel = ViewModelProvider(this).get(BaseVerticalFiltersViewModel::class.java)
        // A first-level filter opens the value screen only when the view model reports that it has
        // only first-level filters; in every other case a click on it does nothing.
        if (!filter.isFirstLevelFilter || viewModel.hasOnlyFirstLevelFilters()) {
            val fragment = ValuesVerticalFiltersListFragment.newInstance(
                viewModel.filtersParsedArray,
                filter,
                false,
                viewModel.currentSearchTerm,
                null,
                null
            )
            // The target and request code route the picked value back to onActivityResult with
            // FILTER_SELECT_NEW_VALUE.
            fragment.setTargetFragment(this, RequestCode.FILTER_SELECT_NEW_VALUE)
            (activity as? MainActivity)?.showDetail(fragment, false)
        }
    }

    override fun didChangeSwitchToValue(activated: Boolean, filterKey: String?) {
        val viewModel = ViewModelProvider(this).get(BaseVerticalFiltersViewModel::class.java)
        viewModel.filtersParsedArray?.let { filters ->
            for (filter in filters) {
                if (filterKey == filter.keyWhichIsFilterCriteria) {
                    // Switching on sends the string "true", and switching off clears the value so
                    // the filter is left out.
                    val value = if (activated) "true" else null
                    filter.valueToBeSentToTheServer = value
                    updateRecyclerViewData(filterKey, value)
                }
            }
        }
    }

    companion object {
        /**
         * selectFilters runs here, so the screen shows only the known keys, in their fixed order.
         */
        fun newInstance(filters: ArrayList<Toplink.FilterModelWithEverything>?): ProgrammeFilterFragment = ProgrammeFilterFragment().apply {
            this.filters = selectFilters(filters)
        }

        /**
         * Walks a fixed list of server keys in order and, for each one, adds the first filter with
         * that key, so unknown keys are dropped and duplicates shrink to the first. For example,
         * input [formats, publishedSince, foo] gives [publishedSince, formats], and null input
         * gives an empty list.
         */
        fun selectFilters(filters: ArrayList<Toplink.FilterModelWithEverything>? = null): ArrayList<Toplink.FilterModelWithEverything> {
            val selectedFilters = ArrayList<Toplink.FilterModelWithEverything>()
            selectedFilters.run {
                // add date first
                filters?.firstOrNull { it.keyToBeSentToTheServer == "publishedSince" }?.let { add(it) }
                // add affiliation second
                filters?.firstOrNull { it.keyToBeSentToTheServer == "affiliated" }?.let { add(it) }
                // add categories
                filters?.firstOrNull { it.keyToBeSentToTheServer == "sessionThemes" }?.let { add(it) }
                filters?.firstOrNull { it.keyToBeSentToTheServer == "sessionInsights" }?.let { add(it) }
                filters?.firstOrNull { it.keyToBeSentToTheServer == "programmes" }?.let { add(it) }
                // add platforms, formats and locations
                filters?.firstOrNull { it.keyToBeSentToTheServer == "platforms" }?.let { add(it) }
                filters?.firstOrNull { it.keyToBeSentToTheServer == "formats" }?.let { add(it) }
                filters?.firstOrNull { it.keyToBeSentToTheServer == "locations" }?.let { add(it) }
                // add other filters
                filters?.firstOrNull { it.keyToBeSentToTheServer == "signupRequired" }?.let { add(it) }
                filters?.firstOrNull { it.keyToBeSentToTheServer == "webcastAvailable" }?.let { add(it) }
                filters?.firstOrNull { it.keyToBeSentToTheServer == "spouseAllowed" }?.let { add(it) }
                filters?.firstOrNull { it.keyToBeSentToTheServer == "pressAllowed" }?.let { add(it) }
            }
            return selectedFilters
        }
    }
}
