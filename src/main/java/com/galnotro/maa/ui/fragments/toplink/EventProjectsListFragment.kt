/*
 * Shows a paged list of event projects with search and filter controls. The view model loads pages
 * through search(), which queries EventsServiceManager with the active filters and stores the
 * returned filter options in filtersModel. Each page is appended to the adapter, and a scroll
 * listener fetches the next page near the bottom. Filter choices travel to
 * BaseVerticalFiltersListFragment and return through onActivityResult, which updates filtersModel
 * and the badge on the options-menu filter button.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.data.toplink.Toplink.FilterModelWithEverything
import com.galnotro.maa.ui.MainActivity

class EventProjectsListFragment : Fragment() {

    private val filtersModel: FiltersViewModel by viewModels()
    /**
     * Set in onCreateOptionsMenu; it is recreated whenever the menu is invalidated.
     */
    private var menuItemFilter: MenuItem? = null
    /**
     * Number drawn on the filter badge; onCreateOptionsMenu reads it, so a change shows only after
     * the menu is rebuilt.
     */
    private var projectFiltersCurrentBadgeCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, so the filter button and its
        // badge would not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.projects_discover_fragment_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Progress indicator
        view.findViewById<View>(R.id.loading_progress_bar)?.visibility = View.VISIBLE

        // The empty-state view stays hidden until the first page arrives, so it does not flash
        // before loading finishes.
        view.findViewById<View>(R.id.test_empty_content_view)?.visibility =
            View.GONE

        val headerContainer = view.findViewById(R.id.main_toolbar) as Toolbar?
        (activity as AppCompatActivity?)?.setSupportActionBar(headerContainer)
        // Passing the toolbar as parent attaches the search header directly to it, which is why
        // search_button can be found through headerContainer.
        LayoutInflater.from(context).inflate(R.layout.search_button_details_header, headerContainer)

        val searchButton = headerContainer?.findViewById<View>(R.id.search_button)
        searchButton?.setOnClickListener {
            // The block runs only through checkUserPermissionAndAccessFeature, under the
            // "search:access" key.
            activity.checkUserPermissionAndAccessFeature(
                "search:access",
                "Search"
            ) {
                // The event id may be null and is passed to the search fragment as is.
                val currentEvent = CurrentEvent.load()
                val searchProjectsFragment = EventProjectsSearchFragment.newInstance(currentEvent?.id)
                (activity as MainActivity?)?.showDetail(searchProjectsFragment, false)
            }
        }

        val searchFilter = view.findViewById<View>(R.id.test_search_filter)
        searchFilter?.visibility = View.VISIBLE
        searchFilter?.setOnClickListener {
            onFilterClick()
        }

        // Projects list
        val projectsListView = view.findViewById<RecyclerView>(R.id.initiatives_projects_list)
        projectsListView.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        projectsListView.layoutManager = linearLayoutManager
        val baseProjectsAdapter = object : ProjectsBaseAdapter() {
            override fun getItemType(): Int  = 9

            override fun onProjectClick(project: Toplink.Project) {
                this@EventProjectsListFragment.onProjectClick(project)
            }
        }

        projectsListView?.adapter = baseProjectsAdapter

        val viewModel: ProjectsViewModel by viewModels()
        // Each new view starts from offset 0 with an empty result value, regardless of what a
        // previous view of this fragment loaded.
        viewModel.listOffset = 0
        viewModel.ldEventProjectsResult.value = null
        filtersModel.filters.observe(viewLifecycleOwner) {
            if (parentFragment is EventProjectsListFragment)
                (parentFragment as EventProjectsListFragment).updateBadgeNumberOnFilterButton(filtersModel.getActiveFiltersCount())
        }
        // Declared before the load callback so the callback can reattach it; it stays null until
        // the listener below is created and assigned by also.
        var paginationListener: RecyclerView.OnScrollListener? = null
        viewModel.loadEventProjects(this, ::search) { response ->
            val finalArray: ArrayList<Toplink.Project>? = if(response!=null) {
                // The new page is appended to the adapter's existing list, or becomes the list on
                // the first page. For example, 20 shown items plus a 20-item page give 40 items to
                // setData.
                baseProjectsAdapter.getData()?.apply {
                    addAll(response)
                } ?: response
            } else null

            // A null page leaves the progress bar visible and the empty view unchanged; a non-null
            // page, even an empty one, ends the loading state.
            finalArray?.let {
                view.findViewById<View>(R.id.loading_progress_bar)?.visibility = View.GONE
                view.findViewById<View>(R.id.test_empty_content_view)?.apply {
                    visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
                }
            }

            baseProjectsAdapter.setData(finalArray)
            // Removing before adding keeps the listener attached once, even if it was never
            // removed.
            paginationListener?.let {
                projectsListView.removeOnScrollListener(it)
                projectsListView.addOnScrollListener(it)
            }
        }

        // Pagination
        projectsListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // For example, first visible position 32 with 8 children gives 40 items shown;
                // with 50 items that is 0.8, which triggers the next page.
                val itemsShown = linearLayoutManager.findFirstVisibleItemPosition() + recyclerView.childCount
                val scrollProgress = itemsShown.toFloat() / linearLayoutManager.itemCount
                if (viewModel.listOffset >= 0 && scrollProgress >= 0.8f) {
                    // The listener removes itself before loading and is added back when the page
                    // arrives, so it requests one page at a time. A negative listOffset blocks the
                    // request.
                    projectsListView.removeOnScrollListener(this)
                    viewModel.loadEventProjects(this@EventProjectsListFragment, ::search)
                }
            }
        }.also { paginationListener = it })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Group 0, custom id, order 1 and an empty title; the item's look comes entirely from the
        // action view set next.
        menuItemFilter = menu.add(0, MENU_ID_PROJECT_FILTER_BUTTON, 1, "")
        menuItemFilter?.setActionView(R.layout.filter_button_custom_layout_with_badge)
        menuItemFilter?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menuItemFilter?.setOnMenuItemClickListener {
            onFilterClick()
            true
        }
        menuItemFilter?.isVisible = true
        //For the FilterIcon
        val viewContainerFilterIcon = menuItemFilter?.actionView
        // A custom action view takes its own clicks, so this listener is needed alongside the
        // menu-item listener.
        viewContainerFilterIcon?.setOnClickListener { onFilterClick() }
        val viewFilterBadgeTextView =
            viewContainerFilterIcon?.findViewById<TextView>(R.id.filter_badge_textview_custom_layout)
        // INVISIBLE rather than GONE keeps the badge's space in the layout when there are no
        // active filters.
        if (projectFiltersCurrentBadgeCount > 0) {
            viewFilterBadgeTextView?.visibility= View.VISIBLE
            viewFilterBadgeTextView?.text = projectFiltersCurrentBadgeCount.toString()
        } else {
            viewFilterBadgeTextView?.visibility = View.INVISIBLE
        }
    }

    // SEARCH

    fun search(offset: Int, size: Int): ArrayList<Toplink.Project>? {
        // These keys are renamed before the request: "community" becomes "communities" and
        // "country" becomes "countries"; other keys pass through unchanged.
        val activeFilters: HashMap<String, String>? = filtersModel.getActiveFilters()
        if (activeFilters != null) {
            activeFilters.remove("community")?.let { value ->
                activeFilters["communities"] = value
            }
            activeFilters.remove("country")?.let { value ->
                activeFilters["countries"] = value
            }
        }
        // Called with the offset and size that the view model supplies through the ::search
        // reference.
        val modelProjectsSearchResult = EventsServiceManager.instance.getEventProjects(
            offset, size, activeFilters)
        val filterKeysToUse = arrayOf(
            "platforms",
            "projectInsights",
            "owners",
            "organizations",
            "countries",
            "communities",
            "needs",
            "forumProjects",
            "listingCategories"
        )
        // Only filter groups whose key is in filterKeysToUse are kept, and the trimmed list
        // replaces the one in the result before it reaches filtersModel.
        val filteredFilters = modelProjectsSearchResult?.filtersParsedArray?.filterTo(ArrayList()) { filerItem ->
            filterKeysToUse.contains(filerItem.keyWhichIsFilterCriteria)
        }

        modelProjectsSearchResult?.filtersParsedArray = filteredFilters
        filtersModel.setFilters(modelProjectsSearchResult)

        // Each data item's document is cast to Project, and a different type throws. A null result
        // gives null, which the load callback treats as no page.
        return modelProjectsSearchResult?.let { search ->
            search.data?.mapTo(ArrayList()) { it.document as Toplink.Project }
        }
    }

    fun onProjectClick(project: Toplink.Project) {
        // Opening a project goes through the "projects:access" check; the block runs only from
        // within that call.
        activity.checkUserPermissionAndAccessFeature("projects:access", "Initiatives") {

            val projectDetailsFragment: ProjectDetailsFragment =
                ProjectDetailsFragment.newInstance(
                    context,
                    project.id,
                    project.name,
                    null,
                    project.photoUrlToLoadIfAny
                )
            (activity as MainActivity?)?.showDetail(projectDetailsFragment, false)
        }
    }

    /**
     * Nothing is shown when no filters have been loaded yet.
     */
    fun onFilterClick() {
        val projectFilters = getFilters()

        projectFilters?.let {
            val arrayOfFiltersToGo = ArrayList<FilterModelWithEverything>()
            // Each known key gets a fixed position from 1 to 9, and four of them get a display
            // label; any other key is left out of the list passed to the filters screen.
            for (projectFilter in it) {
                val key = projectFilter.keyWhichIsFilterCriteria
                if (key == FilterModelWithEverything.platformsName) {
                    projectFilter.position = 1
                    arrayOfFiltersToGo.add(projectFilter)
                } else if (key == FilterModelWithEverything.projectInsightsName) {
                    projectFilter.position = 2
                    projectFilter.hardcodedDisplayKey = "Impact area"
                    arrayOfFiltersToGo.add(projectFilter)
                } else if (key == FilterModelWithEverything.ownersName) {
                    projectFilter.position = 3
                    projectFilter.hardcodedDisplayKey = "Initiative Led by"
                    arrayOfFiltersToGo.add(projectFilter)
                } else if (key == FilterModelWithEverything.organizationsName) {
                    projectFilter.position = 4
                    projectFilter.hardcodedDisplayKey = "Collaborator"
                    arrayOfFiltersToGo.add(projectFilter)
                } else if (key == FilterModelWithEverything.countriesName) {
                    projectFilter.position = 5
                    projectFilter.hardcodedDisplayKey = "Geographical Location"
                    arrayOfFiltersToGo.add(projectFilter)
                } else if (key == FilterModelWithEverything.communitiesName) {
                    projectFilter.position = 6
                    arrayOfFiltersToGo.add(projectFilter)
                } else if (key == FilterModelWithEverything.needsName) {
                    projectFilter.position = 7
                    arrayOfFiltersToGo.add(projectFilter)
                } else if (key == FilterModelWithEverything.forumProjectsName) {
                    projectFilter.position = 8
                    arrayOfFiltersToGo.add(projectFilter)
                } else if (key == FilterModelWithEverything.listingCategoriesName) {
                    projectFilter.position = 9
                    arrayOfFiltersToGo.add(projectFilter)
                }
            }

            // Show filters fragment
            val baseVerticalFiltersListFragment =
                BaseVerticalFiltersListFragment.newInstance(arrayOfFiltersToGo, null)
            // The target fragment and request code route the filters screen's answer back to
            // onActivityResult below.
            baseVerticalFiltersListFragment.setTargetFragment(
                this@EventProjectsListFragment,
                RequestCode.FILTER_SELECT_NEW_MULTIPLE_VALUES
            )
            (activity as MainActivity?)?.showDetail(baseVerticalFiltersListFragment, false)
        }
    }

    /**
     * Invalidating the options menu makes onCreateOptionsMenu run again, which redraws the badge
     * with this count.
     */
    internal fun updateBadgeNumberOnFilterButton(badgeCount: Int) {
        projectFiltersCurrentBadgeCount = badgeCount
        activity?.invalidateOptionsMenu()
    }

    /**
     * May return null, which makes onFilterClick do nothing.
     */
    fun getFilters(): ArrayList<FilterModelWithEverything>? {
        return filtersModel.currentFilters
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results for FILTER_SELECT_NEW_MULTIPLE_VALUES with extras are handled; other result
        // codes are ignored.
        if (data != null && requestCode == RequestCode.FILTER_SELECT_NEW_MULTIPLE_VALUES) {
            val bundle = data.extras

            bundle?.let { bundle ->
                when (resultCode) {
                    // Filters selected
                    RequestCode.RESULT_CODE_APPLY_NEW_FILTERS -> {

                        // Applying new filters is passed to runIfStarted with 200L, while
                        // resetting filters below runs immediately.
                        runIfStarted(this, 200L) {

                            var numberOfSelectedFilters = 0
                            val filtersReturned = bundle.getSerializable(
                                BaseVerticalFiltersListFragment.ARG_ALL_SELECTED_FILTERS
                            ) as HashMap<String, String>?
                            filtersReturned?.let { filts ->
                                if (filts.values.isNotEmpty()) {
                                    // Values equal to "Any" do not count. For example, {platforms:
                                    // "Android", countries: "Any"} gives a badge of 1.
                                    for (value in filts.values) {
                                        if (value != "Any") {
                                            numberOfSelectedFilters++
                                        }
                                    }
                                }
                            }
                            updateBadgeNumberOnFilterButton(numberOfSelectedFilters)
                            // The returned map, or null when the extra is missing, becomes the
                            // active filter set that search() reads for later pages.
                            setActiveFilters(filtersReturned)
                        }
                    }
                    // Filters cleared
                    RequestCode.RESULT_CODE_RESET_FILTERS ->
                    {
                        // Clearing sets the badge to 0, which hides it on the next menu rebuild.
                        updateBadgeNumberOnFilterButton(0)
                        resetActiveFilters()
                    }
                }
            }
        }
    }

    internal fun setActiveFilters(filtersMap: HashMap<String, String>?) {
        filtersModel.setActiveFilters(filtersMap)
    }

    fun resetActiveFilters() {
        filtersModel.deleteFilters()
    }

    companion object {

        /**
         * Menu id of the filter button added in onCreateOptionsMenu.
         */
        const val MENU_ID_PROJECT_FILTER_BUTTON = 12345

        fun newInstance(): EventProjectsListFragment {
            // A tracking event is sent for each new instance, before the fragment is shown.
            Tracker.track(true, "Browse page", "page", "Initiatives")
            return EventProjectsListFragment()
        }
    }

}
