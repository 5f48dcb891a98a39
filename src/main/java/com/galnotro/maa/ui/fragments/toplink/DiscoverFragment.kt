/*
 * Builds the Discover screen: a horizontal strip of platforms headed by the synthetic FOR_YOU
 * entry, with sections below it for featured, upcoming events, recommended, lighthouse, forum,
 * related communities and experts. Data flows from DiscoverViewModel observers into the update
 * methods. Each update method shows or hides its container, creates a RecyclerView adapter on its
 * first non-empty result and calls setData on later results. A platform is selected when its row
 * is bound: onBindViewHolder calls onPlatformSelected, which stores the platform in the model and
 * calls refresh, and refresh asks the model to reload all seven sections for that platform id. The
 * model's selectedPlatform and the pending platformId field are the state shared between the
 * strip, the section loaders and outside callers.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment

class DiscoverFragment : Fragment() {
    /**
     * Adapter for the platform strip that tracks a single selected position. Subclasses choose the
     * row layout through getItemViewType and react to clicks and to selection. Selection is
     * reported while binding, not on click. So onPlatformSelected fires whenever the selected row
     * is bound, including the first layout and any later rebind of that row.
     */
    abstract class PlatformsAdapter(platforms: ArrayList<Toplink.Platform>, initialSelectionPosition: Int) : RecyclerViewArrayListAdapter<Toplink.Platform, PlatformsAdapter.PlatformViewHolder>(platforms) {
        /**
         * Caches the title and thumbnail views. Both ids must exist in each of the two row layouts
         * inflated below, because the properties are non-null.
         */
        class PlatformViewHolder(itemVIew: View) : RecyclerView.ViewHolder(itemVIew) {
            val title: TextView = itemVIew.findViewById(R.id.platform_title)
            val image: ImageView = itemVIew.findViewById(R.id.platform_image)
        }

        /**
         * TYPE_PLATFORMS_DISCOVER_STYLE (0) inflates the Discover card; any other value, including
         * TYPE_PLATFORMS_LIST_STYLE, gets the plain list row. RecyclerView's default
         * getItemViewType returns 0, so a subclass that does not override it also gets the
         * Discover card.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlatformViewHolder {
            val holder: PlatformViewHolder
            if (viewType == TYPE_PLATFORMS_DISCOVER_STYLE) {
                val listItemView = LayoutInflater.from(parent.context).inflate(R.layout.discover_platform_list_item, parent, false)
                holder = PlatformViewHolder(listItemView)
            } else {
                val listItemView = LayoutInflater.from(parent.context).inflate(R.layout.platform_list_item, parent, false)
                holder = PlatformViewHolder(listItemView)
            }
            return holder
        }

        /**
         * Index of the highlighted platform. The setter redraws only the old and new rows, and
         * only when the index really changes, so assigning the same value triggers no rebind and
         * no repeated onPlatformSelected. Example: moving from 2 to 5 calls notifyItemChanged(2)
         * and notifyItemChanged(5), and rebinding row 5 then reports the selection.
         */
        var selectedPosition: Int = initialSelectionPosition
            set(position) {
                // The old index is kept before the backing field is overwritten, because both rows
                // must be redrawn to move the highlight.
                val previousPosition = field
                field = position
                if (previousPosition != position) {
                    notifyItemChanged(previousPosition)
                    notifyItemChanged(field)
                }
            }

        /**
         * Reads the platform from getData(), so a null list or a null entry leaves the recycled
         * row untouched. The click listener captures the position it was bound with.
         */
        override fun onBindViewHolder(holder: PlatformViewHolder, position: Int) {
            val platform = getData()?.get(position)
            if (platform != null) {
                // The FOR_YOU entry is compared with equals and drawn from a bundled drawable;
                // real platforms load thumbnailUrl through ImageUtils with rounded corners.
                if (platform == DiscoverViewModel.FOR_YOU) {
                    holder.image.setImageResource(R.drawable.top_updates)
                } else {
                    ImageUtils.loadImage(holder.image, platform.thumbnailUrl, R.drawable.insight_placeholder, R.drawable.insight_placeholder, ImageUtils.Transformation.ROUNDED_CORNERS, 25.0f)
                }
                holder.title.text = platform.shortNameToDisplay
                // Every bind of the selected row calls onPlatformSelected, which in this fragment
                // runs a full refresh. A selected row that rebinds after scrolling back into view
                // therefore reloads the sections again.
                if (position == selectedPosition) {
                    holder.itemView.isSelected = true
                    onPlatformSelected(platform, position)
                } else {
                    holder.itemView.isSelected = false
                }
                // selectedPosition is set first, so the rows are invalidated, then
                // onPlatformClicked lets the subclass react; this fragment uses it to scroll to
                // the row.
                holder.itemView.setOnClickListener { v ->
                    selectedPosition = position
                    onPlatformClicked(platform, position)
                }
            }
        }

        /**
         * View type constants that subclasses return from getItemViewType.
         */
        companion object {
            const val TYPE_PLATFORMS_DISCOVER_STYLE: Int = 0
            const val TYPE_PLATFORMS_LIST_STYLE: Int = 1
        }

        /**
         * Called from the click listener after the selection has already moved.
         */
        abstract fun onPlatformClicked(platform: Toplink.Platform, position: Int)
        /**
         * Called during binding for the row at selectedPosition; it may run several times for the
         * same platform.
         */
        abstract fun onPlatformSelected(platform: Toplink.Platform, position: Int)
    }

    // Platform to preselect the next time the platforms list is loaded
    var platformId: String? = null

    /**
     * Only inflates the layout; all wiring is done in onViewCreated once the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.discover, container, false)
    }

    /**
     * Wires the screen in a fixed order: consume a pending affiliated-event argument, set up the
     * toolbar, give each list a layout manager, register the model observers, then start loading
     * platforms and wire the navigation buttons. Observers are bound to the view lifecycle owner,
     * so they stop with the view and are registered again on the next onViewCreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        if (args != null) {
            // An affiliated event id in the arguments opens that event's detail screen right away.
            val affiliatedEventId = args.getString(AffiliatedEventDetailsFragment.ARG_AFFILIATED_EVENT_ID)
            if (affiliatedEventId != null) {
                val newFragment =
                    AffiliatedEventDetailsFragment.newInstance(affiliatedEventId)
                val activity = getActivity() as MainActivity?
                activity?.showDetail(newFragment, false)
                // The key is removed once it has been used, so recreating the view does not open
                // the same detail a second time.
                arguments?.remove(AffiliatedEventDetailsFragment.ARG_AFFILIATED_EVENT_ID)
            }
        }


        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        val activity = getActivity() as MainActivity?
        if (activity != null) {
            // The activity shows its notification item tinted white; with no activity attached,
            // this is skipped.
            activity.showNotificationMenuItem(R.color.white)
        }

        // The search button layout is inflated straight into the toolbar, and the button is then
        // looked up within the toolbar.
        LayoutInflater.from(context).inflate(R.layout.search_button, toolbar)
        val searchButton = toolbar?.findViewById<View>(R.id.search_button)
        searchButton?.setOnClickListener {
            // Search opens only after the "search:access" check passes; the feed fragment is
            // started with null filters and "Home" as the origin.
            checkUserPermissionAndAccessFeature(getActivity(), "search:access", "Search") {
                val newFragment =
                    SearchFeedFragment.newInstance(null, null, null, "Home", true)
                val activity = getActivity() as MainActivity?
                activity?.showDetail(newFragment, false)
            }
        }


        val titleView = toolbar.findViewById<TextView>(R.id.toolbar_title_textview)
        titleView?.text = getString(R.string.discover)
        // The toolbar becomes the activity's action bar only after its title is set and the search
        // button has been added.
        val appCompatActivity = getActivity() as AppCompatActivity?
        appCompatActivity?.setSupportActionBar(toolbar)

        // Each section list gets its own LinearLayoutManager. The platforms, featured, upcoming,
        // recommended and experts lists scroll horizontally; the forum, lighthouse and related
        // communities lists stack vertically.
        val platformsList = view.findViewById<RecyclerView>(R.id.platforms_list)
        platformsList?.setLayoutManager(LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false))
        val featuredList = view.findViewById<RecyclerView>(R.id.featured_projects_list)
        featuredList?.setLayoutManager(LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false))
        // Snap helpers settle the featured, upcoming and recommended carousels on a card after a
        // fling; the platform strip and the experts list scroll freely.
        LinearSnapHelper().attachToRecyclerView(featuredList)

        val upcomingList = view.findViewById<RecyclerView>(R.id.upcoming_events_list)
        upcomingList?.setLayoutManager(LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false))
        LinearSnapHelper().attachToRecyclerView(upcomingList)

        val recommendedList = view.findViewById<RecyclerView>(R.id.recommended_projects_list)
        recommendedList?.setLayoutManager(LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false))
        LinearSnapHelper().attachToRecyclerView(recommendedList)

        val forumList = view.findViewById<RecyclerView>(R.id.forum_projects_list)
        forumList?.setLayoutManager(LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false))
        val lighthouseList = view.findViewById<RecyclerView>(R.id.lighthouse_projects_list)
        lighthouseList?.setLayoutManager(LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false))

        val communitiesList = view.findViewById<RecyclerView>(R.id.related_communities_list)
        communitiesList?.setLayoutManager(LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false))

        val expertsList = view.findViewById<RecyclerView>(R.id.experts_list)
        expertsList?.setLayoutManager(LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false))

        // ViewModelProvider(this) scopes the model to this fragment. The same instance is
        // therefore returned here, in refresh's callers and in the update methods below, and it
        // survives configuration changes.
        val model = ViewModelProvider(this).get(
            DiscoverViewModel::class.java
        )

        // Each emission rebuilds the strip. The list is copied, with null becoming empty, and
        // FOR_YOU is inserted at index 0, which shifts the real platforms by one. A pending
        // platformId takes priority over the model's remembered selection. Example: platforms [A,
        // B] with platformId equal to B.id give [FOR_YOU, A, B] and index 2.
        model.observePlatforms(getViewLifecycleOwner()) { platforms ->
            val updatedPlatforms: ArrayList<Toplink.Platform> =
                platforms?.toCollection(ArrayList()) ?: ArrayList()
            updatedPlatforms.add(0, DiscoverViewModel.FOR_YOU)
            var selectedPlatformPositionIndex: Int
            if (platformId != null) {
                val platformToSelect: Toplink.Platform? =
                    updatedPlatforms.firstOrNull { platform ->
                        platform.id == platformId
                    }
                // Cleared even when no platform matches, so it applies to one load only; an
                // unmatched id falls back to index 0 (FOR_YOU).
                platformId = null
                selectedPlatformPositionIndex = getSelectedPositionIndex(
                    platformToSelect,
                    updatedPlatforms
                )
            } else {
                selectedPlatformPositionIndex = getSelectedPositionIndex(
                    model.selectedPlatform,
                    updatedPlatforms
                )
            }
            // The adapter is created once. Later emissions replace its data and move the
            // selection, and through the setter this rebinds the rows and reports the selection.
            val adapter = platformsList.adapter as PlatformsAdapter?
            if (adapter == null) {
                val newAdapter: PlatformsAdapter =
                    object : PlatformsAdapter(updatedPlatforms, selectedPlatformPositionIndex) {
                        // A click only scrolls; loading happens in onPlatformSelected when the
                        // newly selected row rebinds.
                        override fun onPlatformClicked(platform: Toplink.Platform, position: Int) {
                            platformsList.scrollToPosition(position)
                        }

                        override fun onPlatformSelected(
                            platform: Toplink.Platform,
                            position: Int
                        ) {
                            // Stored in the model, so a later platforms emission with no pending
                            // platformId keeps this selection.
                            model.selectedPlatform = platform
                            refresh(platform, model)
                        }

                        // Forces the Discover card layout for every row.
                        override fun getItemViewType(position: Int): Int {
                            return TYPE_PLATFORMS_DISCOVER_STYLE
                        }
                    }
                platformsList.adapter = newAdapter
                val seeAll = view.findViewById<View>(R.id.discover_platforms_see_all)
                // selectedPosition is read when the button is clicked, not when the listener is
                // created, so it reflects the current selection. Example: selected index 3 passes
                // 2, and with FOR_YOU selected the value passed is -1.
                seeAll?.setOnClickListener { v ->
                    // The "For you" entry at index 0 is not part of the platforms screen
                    val fragment = DiscoverPlatformsFragment.newInstance(newAdapter.selectedPosition - 1)
                    // The target fragment link lets the opened platforms screen reach this
                    // fragment.
                    fragment.setTargetFragment(this, 0)
                    val activity = getActivity() as MainActivity?
                    activity?.showDetail(fragment, false)
                }
            } else {
                adapter.setData(updatedPlatforms)
                adapter.selectedPosition = selectedPlatformPositionIndex
            }
            // Scrolls the strip to the chosen row on every emission, including the first.
            platformsList?.smoothScrollToPosition(selectedPlatformPositionIndex)
        }

        // A null value, or any value other than 0 and 4, leaves both views as they were.
        model.observeProgress(getViewLifecycleOwner()) { progress ->
            val progressView = view.findViewById<View>(R.id.discover_progress)
            val contentView = view.findViewById<View>(R.id.discover_content_container)
            // 0 shows the progress indicator, 4 shows the content
            if (progress != null && progress == 0) {
                progressView.visibility = View.VISIBLE
                contentView.visibility = View.GONE
            } else if (progress != null && progress == 4) {
                progressView.visibility = View.GONE
                contentView.visibility = View.VISIBLE
            }
        }

        // Each section observer is a DiscoverObserver bound to the model. The fragment supplies
        // only onFinished, which forwards the result to the matching update method.
        model.observeUpcomingEvents(getViewLifecycleOwner(), object : DiscoverViewModel.DiscoverObserver<ArrayList<Toplink.BaseEvent>?>(model) {
                override fun onFinished(data: ArrayList<Toplink.BaseEvent>?) {
                    updateUpcomingEvents(data)
                }
            })


        model.observeFeaturedProjects(getViewLifecycleOwner(), object : DiscoverViewModel.DiscoverObserver<ArrayList<Toplink.Project>?>(model) {
                override fun onFinished(data: ArrayList<Toplink.Project>?) {
                    updateFeaturedProjects(data)
                }
            })


        model.observeRecommendedProjects(getViewLifecycleOwner(), object : DiscoverViewModel.DiscoverObserver<ArrayList<Toplink.Project>?>(model) {
                override fun onFinished(data: ArrayList<Toplink.Project>?) {
                    updateRecommendedProjects(data)
                }
            })


        model.observeRelatedCommunities(getViewLifecycleOwner(), object : DiscoverViewModel.DiscoverObserver<ArrayList<Toplink.Community>?>(model) {
                override fun onFinished(data: ArrayList<Toplink.Community>?) {
                    updateRelatedCommunities(data)
                }
            })


        model.observeLighthouseProjects(getViewLifecycleOwner(), object :
            DiscoverViewModel.DiscoverObserver<ArrayList<Toplink.Project>?>(model) {
                override fun onFinished(data: ArrayList<Toplink.Project>?) {
                    updateLighthouseProjects(data)
                }
            })

        // Forum results arrive as a pair of the projects and a recommended flag.
        model.observeForumPlatformProjects(getViewLifecycleOwner(), object : DiscoverViewModel.DiscoverObserver<Pair<ArrayList<Toplink.Project>?, Boolean>?>(model) {
                override fun onFinished(data: Pair<ArrayList<Toplink.Project>?, Boolean>?) {
                    updateForumPlatformProjects(data)
                }
            })

        // Expert results arrive as the members, a list of strings handed to the adapter, and a
        // recommended flag.
        model.observeExperts(getViewLifecycleOwner(), object : DiscoverViewModel.DiscoverObserver<Triple<ArrayList<Toplink.Member>?, ArrayList<String>?, Boolean>>(model) {
                override fun onFinished(data: Triple<ArrayList<Toplink.Member>?, ArrayList<String>?, Boolean>) {
                    updateExperts(data)
                }
            })

        // Loading platforms leads to an emission that selects a row. That row's bind triggers
        // refresh, and refresh loads every section.
        model.loadPlatforms()
        view.findViewById<View>(R.id.events_button).setOnClickListener { v ->
            val fragment = EventsWithChipFiltersListFragment()
            val callerActivity = getActivity() as MainActivity?
            callerActivity?.showDetail(fragment, false)
        }

        // These buttons are looked up as nullable views and wired only when the layout contains
        // them.
        val intelligenceButton = view.findViewById<View?>(R.id.intelligence_button)
        intelligenceButton?.setOnClickListener(View.OnClickListener { v ->
            val newFragment =
                TransformationMapsTopicsListFragment.newInstance()
            val callerActivity = getActivity() as MainActivity?
            callerActivity?.showDetail(newFragment, false)
        })

        val projectsButton = view.findViewById<View?>(R.id.projects_button)
        projectsButton?.setOnClickListener(View.OnClickListener { v ->
            val newFragment =
                ProjectsViewPagerFragment.newInstance()
            val callerActivity = getActivity() as MainActivity?
            callerActivity?.showDetail(newFragment, false)
        })

        val communitiesButton = view.findViewById<View?>(R.id.communities_button)
        communitiesButton?.setOnClickListener(View.OnClickListener { v ->
            checkUserPermissionAndAccessFeature(getActivity(), "communities:access", "Communities") {
                val newFragment =
                    BrowseCommunitiesFragment()
                val callerActivity = getActivity() as MainActivity?
                callerActivity?.showDetail(newFragment, false)
            }
        })

        val peopleButton = view.findViewById<View?>(R.id.people_button)
        peopleButton?.setOnClickListener(View.OnClickListener { v ->
            val callerActivity = getActivity() as ToplinkActivity?
            callerActivity?.navigateToPeopleFragmentAndSelectTab()
        })

    }

    /**
     * Matches by id rather than by instance, so a selection survives a fresh list from the model.
     * A null platform, or an id that is not in the list, gives 0 (FOR_YOU). Example: selected B in
     * [FOR_YOU, A, B] gives 2.
     */
    private fun getSelectedPositionIndex(selectedPlatform: Toplink.Platform?, inListOfPlatforms: ArrayList<Toplink.Platform>): Int {
        if (selectedPlatform == null) {
            return 0
        }
        for (i in 0 until inListOfPlatforms.size) {
            val platform = inListOfPlatforms[i]
            if (selectedPlatform.id == platform.id) {
                return i
            }
        }
        return 0
    }

    /**
     * Sets the selection that the next platforms emission uses when no platformId is pending. The
     * adapter is not touched, so the strip changes only on that emission.
     */
    fun setSelectedPlatformInViewModel(newSelectedPlatform: Toplink.Platform) {
        val model = ViewModelProvider(this).get(
            DiscoverViewModel::class.java
        )
        model.selectedPlatform = newSelectedPlatform
    }

    /**
     * Switches to the progress state, then sets up the platform-only panels and asks the model to
     * reload all seven sections for platform.id. FOR_YOU hides the details and contributors panels
     * and shows the navigation buttons; a real platform does the reverse. The details listeners
     * are replaced on each call, so they always capture the latest platform.
     */
    fun refresh(platform: Toplink.Platform, viewModel: DiscoverViewModel) {
        // 0 switches to the progress indicator until the model reports content.
        viewModel.setProgress(0)
        val containerView = getView()?.findViewById<View>(R.id.platform_details_container)
        if (platform != DiscoverViewModel.FOR_YOU) {
            containerView?.visibility = View.VISIBLE
            val title = getView()?.findViewById<TextView>(R.id.platform_details_title)
            title?.text = platform.name

            val feed = getView()?.findViewById<View>(R.id.platform_details_feed)
            feed?.setOnClickListener(View.OnClickListener { v ->
                viewModel.executeAsync {
                    try {
                        var community: Toplink.Community? = null
                        val platformId = platform.id
                        if (platformId != null) {
                            community = ToplinkServiceManager.instance.getCommunity(platformId)
                        }
                        // The feed opens in member mode if the user is a member or manager, or if
                        // the community has an open feed. A null id leaves only the first two
                        // checks.
                        val member = platform.isMember || platform.isManager || (community != null && community.open_feed)
                        val activity = getActivity()
                        activity?.runOnUiThread {
                            val fragment = PlatformNewsFeedFragment.newInstance(platform.id, platform.shortNameToDisplay, member)
                            val callerActivity = getActivity() as MainActivity?
                            callerActivity?.showDetail(fragment, false)
                        }
                    } catch (e: ConnectionException) {
                        // A connection failure shows a toast on the UI thread using the
                        // application instance as context and prints the stack trace; other
                        // exceptions are not caught here.
                        getActivity()?.runOnUiThread {
                            Toast.makeText(App.instance, "Cannot perform action. Please try again later", Toast.LENGTH_LONG).show()
                        }
                        Utils.printStackTrace(e)
                    }
                }
            })

            val more = getView()?.findViewById<View>(R.id.platform_details_more)
            more?.setOnClickListener(View.OnClickListener { v ->
                val detailFragment = PlatformDetailFragment.newInstance(platform)
                val activity = getActivity() as MainActivity?
                activity?.showDetail(detailFragment, false)
            })

            // The contributors preview is a child fragment with this id; when it is present, it is
            // handed the new platform.
            val fragment = getChildFragmentManager().findFragmentById(R.id.platform_contributors)
            if (fragment != null) {
                (fragment as PlatformContributorsPreviewFragment).setPlatform(platform)
            }
            getView()?.findViewById<View?>(R.id.platform_contributors_container)?.setVisibility(View.VISIBLE)
        } else {
            containerView?.visibility = View.GONE
            getView()?.findViewById<View?>(R.id.platform_contributors_container)?.setVisibility(View.GONE)
        }
        // Each load uses platform.id, including the id of FOR_YOU; results come back through the
        // observers registered in onViewCreated.
        viewModel.loadFeaturedProjects(platform.id)
        viewModel.loadUpcomingEvents(platform.id)
        viewModel.loadLighthouseProjects(platform.id)
        viewModel.loadForumPlatformProjects(platform.id)
        viewModel.loadRecommendedProjects(platform.id)
        viewModel.loadRelatedCommunities(platform.id)
        viewModel.loadExperts(platform.id)
        // The category navigation buttons are visible only while FOR_YOU is selected.
        getView()?.findViewById<View?>(R.id.navigation_container)
            ?.setVisibility(if (platform == DiscoverViewModel.FOR_YOU) View.VISIBLE else View.GONE)
    }

    /**
     * A non-empty list shows the section and anything else hides the whole container. The adapter,
     * with its click handler, is created on the first non-empty result; later results only swap in
     * the new data.
     */
    fun updateFeaturedProjects(projects: ArrayList<Toplink.Project>?) {
        if (projects != null && !projects.isEmpty()) {
            getView()?.findViewById<View?>(R.id.featured_projects_container)?.setVisibility(View.VISIBLE)
            val list = getView()?.findViewById<RecyclerView>(R.id.featured_projects_list)
            val adapter = list?.adapter
            if (adapter == null) {
                val newAdapter: ProjectsBaseAdapter =
                    object : ProjectsBaseAdapter(projects) {
                        override fun getItemType(): Int {
                            return ProjectsBaseAdapter.TYPE_FEATURED_PROJECTS_DISCOVER_STYLE
                        }

                        override fun onProjectClick(project: Toplink.Project) {
                            // Opening a project requires "projects:access"; the same details
                            // screen is used by every project section.
                            checkUserPermissionAndAccessFeature(getActivity(), "projects:access", "Initiatives") {
                                val detailsFragment = ProjectDetailsFragment.newInstance(getContext(), project.id, project.name, null, project.photoUrlToLoadIfAny)
                                val activity = getActivity() as MainActivity?
                                activity?.showDetail(detailsFragment, false)
                            }
                        }
                    }
                list?.adapter = newAdapter
            } else {
                (adapter as ProjectsBaseAdapter).setData(projects)
            }
        } else {
            getView()?.findViewById<View?>(R.id.featured_projects_container)?.setVisibility(View.GONE)
        }
    }

    /**
     * The strip shows at most the first five projects, while See all receives the full list. Its
     * listener is replaced on every call, so it always holds the latest result. Example: 8
     * recommendations show 5 cards and pass all 8 to See all.
     */
    fun updateRecommendedProjects(projects: ArrayList<Toplink.Project>?) {
        if (projects != null && !projects.isEmpty()) {
            getView()?.findViewById<View?>(R.id.recommended_projects_container)?.setVisibility(View.VISIBLE)
            val seeAllRecommended = getView()?.findViewById<View?>(R.id.see_all_recommended_projects)
            seeAllRecommended?.setVisibility(View.VISIBLE)
            seeAllRecommended?.setOnClickListener(View.OnClickListener { v ->
                val fragment = RecommendedProjectsListFragment.newInstance(projects)
                val activity = getActivity() as MainActivity?
                activity?.showDetail(fragment, false)
            })

            val updatedProjectsList = ArrayList(projects.take(5))
            val list = getView()?.findViewById<RecyclerView>(R.id.recommended_projects_list)
            val adapter = list?.adapter
            if (adapter == null) {
                val newAdapter: ProjectsBaseAdapter =
                    object : ProjectsBaseAdapter(updatedProjectsList) {
                        override fun getItemType(): Int {
                            return ProjectsBaseAdapter.TYPE_RECOMMENDED_PROJECTS_DISCOVER_STYLE
                        }

                        override fun onProjectClick(project: Toplink.Project) {
                            checkUserPermissionAndAccessFeature(getActivity(), "projects:access", "Initiatives") {
                                val detailsFragment = ProjectDetailsFragment.newInstance(getContext(), project.id, project.name, null, project.photoUrlToLoadIfAny)
                                val activity = getActivity() as MainActivity?
                                activity?.showDetail(detailsFragment, false)
                            }
                        }
                    }
                list?.adapter = newAdapter
            } else {
                (adapter as ProjectsBaseAdapter).setData(updatedProjectsList)
            }
        } else {
            getView()?.findViewById<View?>(R.id.recommended_projects_container)?.setVisibility(View.GONE)
        }
    }

    /**
     * Only the first three communities are listed. See all appears only when there are more than
     * three and opens the full list. Example: 3 communities hide See all; 4 show 3 rows plus See
     * all.
     */
    fun updateRelatedCommunities(communities: ArrayList<Toplink.Community>?) {
        if (communities != null && !communities.isEmpty()) {
            getView()?.findViewById<View?>(R.id.related_communities_container)?.setVisibility(View.VISIBLE)
            val seeAllRelated = getView()?.findViewById<View?>(R.id.see_all_related_communities)
            if (seeAllRelated != null) {
                if (communities.size > 3) {
                    seeAllRelated.visibility = View.VISIBLE
                    seeAllRelated.setOnClickListener(View.OnClickListener { v ->
                        val fragment = PlatformRelatedCommunitiesFragment.newInstance(communities)
                        val activity = getActivity() as MainActivity?
                        activity?.showDetail(fragment, false)
                    })
                } else {
                    seeAllRelated.setVisibility(View.GONE)
                }
            }
            val communitiesList = getView()?.findViewById<RecyclerView>(R.id.related_communities_list)
            // Cast as nullable, so the first result, with no adapter yet, creates one.
            val adapter = communitiesList?.adapter as PlatformRelatedCommunitiesAdapter?
            val topCommunities = ArrayList(communities.take(3))
            if (adapter == null) {
                communitiesList?.adapter =
                    object : PlatformRelatedCommunitiesAdapter(topCommunities) {
                        override fun onCommunityClick(community: Toplink.Community) {
                            checkUserPermissionAndAccessFeature(getActivity(), "communities:access", "Community") {
                                val fragment = CommunityDetailsFragment.newInstance(community.id, community.name, null, community.image_url)
                                val activity = getActivity() as MainActivity?
                                activity?.showDetail(fragment, false)
                            }
                        }
                    }
            } else {
                adapter.setData(topCommunities)
            }
        } else {
            getView()?.findViewById<View?>(R.id.related_communities_container)?.setVisibility(View.GONE)
        }
    }

    /**
     * Every project is listed, with no truncation, in the forum-style row. See all opens the
     * lighthouse list without being handed this data.
     */
    fun updateLighthouseProjects(projects: ArrayList<Toplink.Project>?) {
        if (projects != null && !projects.isEmpty()) {
            getView()?.findViewById<View?>(R.id.lighthouse_projects_container)?.setVisibility(View.VISIBLE)
            val seeAllLighthouse = getView()?.findViewById<View?>(R.id.see_all_lighthouse_projects)
            if (seeAllLighthouse != null) {
                seeAllLighthouse.visibility = View.VISIBLE
                seeAllLighthouse.setOnClickListener(View.OnClickListener { v ->
                    val fragment = LighthouseListFragment()
                    val activity = getActivity() as MainActivity?
                    activity?.showDetail(fragment, false)
                })
            }
            val list = getView()?.findViewById<RecyclerView>(R.id.lighthouse_projects_list)
            val adapter = list?.adapter
            if (adapter == null) {
                list?.adapter = object : ProjectsBaseAdapter(projects) {
                    override fun getItemType(): Int {
                        return ProjectsBaseAdapter.TYPE_FORUM_PROJECTS_DISCOVER_STYLE
                    }

                    override fun onProjectClick(project: Toplink.Project) {
                        checkUserPermissionAndAccessFeature(getActivity(), "projects:access", "Initiatives") {
                            val detailsFragment = ProjectDetailsFragment.newInstance(getContext(), project.id, project.name, null, project.photoUrlToLoadIfAny)
                            val activity = getActivity() as MainActivity?
                            activity?.showDetail(detailsFragment, false)
                        }
                    }
                }
            } else {
                (adapter as ProjectsBaseAdapter).setData(projects)
            }
        } else {
            getView()?.findViewById<View?>(R.id.lighthouse_projects_container)?.setVisibility(View.GONE)
        }
    }

    /**
     * A null pair gives a null flag, so the section is hidden, just as for a true flag or an empty
     * list. At most four projects are shown. See all gets the full list and the flag, which is
     * always false inside this branch.
     */
    fun updateForumPlatformProjects(data: Pair<ArrayList<Toplink.Project>?, Boolean>?) {
        val projects: ArrayList<Toplink.Project>? = data?.first
        val recommended: Boolean? = data?.second
        // Forum projects are only shown when they are not recommendations
        if (recommended == false && projects != null && !projects.isEmpty()) {
            getView()?.findViewById<View?>(R.id.forum_projects_container)?.setVisibility(View.VISIBLE)
            val list = getView()?.findViewById<RecyclerView>(R.id.forum_projects_list)
            val adapter = list?.adapter
            val seeAllForumPlatformProjects = getView()?.findViewById<View?>(R.id.see_all_forum_projects)
            seeAllForumPlatformProjects?.setVisibility(View.VISIBLE)
            seeAllForumPlatformProjects?.setOnClickListener(View.OnClickListener { v ->
                val fragment = ForumProjectsListFragment.newInstance(projects, recommended)
                val activity = getActivity() as MainActivity?
                activity?.showDetail(fragment, false)
            })
            val firstFour = ArrayList(projects.take(4))
            if (adapter == null) {
                list?.adapter = object : ProjectsBaseAdapter(firstFour) {
                    override fun getItemType(): Int {
                        return ProjectsBaseAdapter.TYPE_FORUM_PROJECTS_DISCOVER_STYLE
                    }

                    override fun onProjectClick(project: Toplink.Project) {
                        checkUserPermissionAndAccessFeature(getActivity(), "projects:access", "Initiatives") {
                            val detailsFragment = ProjectDetailsFragment.newInstance(getContext(), project.id, project.name, null, project.photoUrlToLoadIfAny)
                            val activity = getActivity() as MainActivity?
                            activity?.showDetail(detailsFragment, false)
                        }
                    }
                }
            } else {
                (adapter as ProjectsBaseAdapter).setData(firstFour)
            }
        } else {
            getView()?.findViewById<View?>(R.id.forum_projects_container)?.setVisibility(View.GONE)
        }
    }

    /**
     * The model is fetched first so event clicks can read its selectedPlatform. At most three
     * events are shown, and See all opens the same filtered list as the Events button.
     */
    fun updateUpcomingEvents(upcomingEvents: ArrayList<Toplink.BaseEvent>?) {
        val model = ViewModelProvider(this).get(
            DiscoverViewModel::class.java
        )
        if (upcomingEvents != null && !upcomingEvents.isEmpty()) {
            getView()?.findViewById<View?>(R.id.upcoming_events_container)?.setVisibility(View.VISIBLE)
            val seeAllUpcoming = getView()?.findViewById<View?>(R.id.see_all_upcoming_events)
            if (seeAllUpcoming != null) {
                seeAllUpcoming.setOnClickListener(View.OnClickListener { v ->
                    val fragment = EventsWithChipFiltersListFragment()
                    val activity = getActivity() as MainActivity?
                    activity?.showDetail(fragment, false)
                })
            }
            val list = getView()?.findViewById<RecyclerView>(R.id.upcoming_events_list)
            val adapter = list?.adapter

            val firstThree = ArrayList(upcomingEvents.take(3))
            if (adapter != null) {
                (adapter as DiscoverEventsAdapter).setData(firstThree)
            } else {
                list?.adapter = object : DiscoverEventsAdapter(firstThree) {
                    override fun onEventClick(item: Toplink.BaseEvent) {
                        // Events are routed by their type string: affiliated events get affiliated
                        // details with the computed period, community meetings open as sessions by
                        // id and name, and other types open generic event details. Sessions open
                        // directly; any other BaseEvent subtype is ignored.
                        if (item is Toplink.Event) {
                            val event = item
                            when (event.type) {
                                "Affiliated Event" -> {
                                    val period = EventDetailsFragment.getEventPeriod(event)
                                    // selectedPlatform is read at click time, so it is the
                                    // platform selected at that moment.
                                    val newFragment = AffiliatedEventDetailsFragment.newInstance(event, period, model.selectedPlatform)
                                    val activity = getActivity() as MainActivity?
                                    activity?.showDetail(newFragment, false)
                                }
                                "Community Meeting" -> {
                                    val sessionFragment = SessionDetailFragment.newInstance(event.id, event.name)
                                    val activity = getActivity() as MainActivity?
                                    activity?.showDetail(sessionFragment, false)
                                }
                                else -> {
                                    val detailsFragment = EventDetailsFragment.newInstance(event)
                                    val activity = getActivity() as MainActivity?
                                    activity?.showDetail(detailsFragment, false)
                                }
                            }
                        } else if (item is Toplink.Session) {
                            val sessionFragment = SessionDetailFragment.newInstance(item)
                            val activity = getActivity() as MainActivity?
                            activity?.showDetail(sessionFragment, false)
                        }
                    }
                }
            }
        } else {
            getView()?.findViewById<View?>(R.id.upcoming_events_container)?.setVisibility(View.GONE)
        }
    }

    /**
     * The label depends on the third value; a null triple or a null flag counts as not
     * recommended. Later results pass only the members to setData, so the string list is used only
     * when the adapter is created.
     */
    fun updateExperts(data: Triple<ArrayList<Toplink.Member>?, ArrayList<String>?, Boolean>?) {
        val experts: ArrayList<Toplink.Member>? = data?.first
        val recommended: Boolean? = data?.third
        if (experts != null && !experts.isEmpty()) {
            getView()?.findViewById<View?>(R.id.experts_container)?.setVisibility(View.VISIBLE)

            val expertsLabel = getView()?.findViewById<TextView?>(R.id.experts_label)
            expertsLabel?.text = getString(if (recommended == true) R.string.recommended_experts else R.string.platform_members)

            val seeAllExperts = getView()?.findViewById<View?>(R.id.see_all_experts)
            seeAllExperts?.setVisibility(View.VISIBLE)
            seeAllExperts?.setOnClickListener(View.OnClickListener { v ->
                val fragment = DiscoverExpertsFragment.newInstance(null)
                val activity = getActivity() as MainActivity?
                activity?.showDetail(fragment, false)
            })

            val list = getView()?.findViewById<RecyclerView>(R.id.experts_list)
            val adapter = list?.adapter
            if (adapter != null) {
                (adapter as ExpertsAdapter).setData(experts)
            } else {
                // Captured so the follow and unfollow requests can run through executeAsync.
                val viewModel = ViewModelProvider(this).get(DiscoverViewModel::class.java)
                list?.adapter = object : ExpertsAdapter(experts, data!!.second, R.layout.experts_discover_style_list_item) {
                    override fun getItemType(position: Int): Int {
                        return ExpertsAdapter.TYPE_EXPERT_LIST_ITEM_DISCOVER_STYLE
                    }

                    override fun onExpertClicked(expert: Toplink.Member) {
                        checkUserPermissionAndAccessFeature(getActivity(), "people:access", "User") {
                            val fragment = MemberDetailFragment.newInstance(expert.id)
                            val activity = getActivity() as MainActivity?
                            activity?.showDetail(fragment, false)
                        }
                    }

                    // Follow and unfollow call the events service off the main thread, then update
                    // the adapter's followed ids on the UI thread. A member without an id is
                    // ignored, and a connection failure only prints the stack trace, leaving the
                    // ids unchanged.
                    override fun onFollowClick(expert: Toplink.Member) {
                        val expertId: String? = expert.id
                        if (expertId != null) {
                            viewModel.executeAsync {
                                try {
                                    EventsServiceManager.instance
                                        .followParticipant(expertId)
                                    val activity = getActivity()
                                    activity?.runOnUiThread {
                                        addFollowedParticipantIdToTheList(
                                            expertId
                                        )
                                    }
                                } catch (e: ConnectionException) {
                                    Utils.printStackTrace(e)
                                }
                            }
                        }
                    }

                    override fun onUnfollowClick(expert: Toplink.Member) {
                        val expertId: String? = expert.id
                        if (expertId != null) {
                            viewModel.executeAsync {
                                try {
                                    EventsServiceManager.instance
                                        .unfollowParticipant(expertId)
                                    val activity = getActivity()
                                    activity?.runOnUiThread(Runnable { removeFollowedParticipantIdToTheList(expertId) })
                                } catch (e: ConnectionException) {
                                    Utils.printStackTrace(e)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // A null or empty member list hides the whole experts section, including its label and
            // See all.
            getView()?.findViewById<View?>(R.id.experts_container)?.setVisibility(View.GONE)
        }
    }
}
