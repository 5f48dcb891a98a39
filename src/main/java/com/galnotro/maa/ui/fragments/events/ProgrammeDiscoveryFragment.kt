/*
 * Builds a programme discovery screen with five sections: discovery sessions, themes, speakers,
 * initiatives and formats. Each section is filled from a ProgrammeDiscoveryViewModel scoped to
 * this fragment. onViewCreated runs every reload method first: each one shows a skeleton or hides
 * its container, then registers an observer that calls the matching update method. Loading starts
 * only after that, and only for data the view model does not already hold. The discovery section
 * keeps the chosen filter chip in the view model, so the same list comes back when the view is
 * recreated. Each of the other sections turns its list into a grid or column of cards, and a tap
 * on a card or a "see all" control opens a detail fragment through MainActivity.showDetail.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.SkeletonLayout
import com.faltenreich.skeletonlayout.applySkeleton
import com.google.android.material.chip.Chip
import com.rd.PageIndicatorView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.ProjectsBaseAdapter
import com.galnotro.maa.ui.widgets.OnSnapPositionChangeListener
import com.galnotro.maa.ui.widgets.SnapOnScrollListener
import androidx.fragment.app.Fragment

class ProgrammeDiscoveryFragment : Fragment() {

    /**
     * The skeleton handles are kept in fields because showSkeleton is called in the reload methods
     * and showOriginal only later, in the update methods that observer callbacks trigger.
     */
    private var skeletonDiscoverySection: SkeletonLayout? = null
    private var skeletonSpeakersSection: SkeletonLayout? = null
    /**
     * The page indicators are looked up when a section's data arrives and are kept here so the
     * snap listeners created in the same update can move the selected dot later.
     */
    private var pageIndicatorDiscoverySection: PageIndicatorView? = null
    private var pageIndicatorSpeakersSection: PageIndicatorView? = null
    private var pageIndicatorInitiativesSection: PageIndicatorView? = null
    private var skeletonSpeakersRecyclerview: Skeleton? = null
    private var skeletonDiscoverySessionsRecyclerview: Skeleton? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.programme_discovery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ViewModelProvider(this) ties the view model to this fragment, so lists that are already
        // loaded are still there when the view is rebuilt and the checks below can skip reloading
        // them.
        val viewModel =
            ViewModelProvider(this)[ProgrammeDiscoveryViewModel::class.java]

        // Set up the skeletons and observers of every section before loading the data
        reloadTimezoneHeader()
        reloadDiscoverySection(viewModel)
        reloadThemesSection(viewModel)
        reloadSpeakersSection(viewModel)
        reloadInitiativesSection(viewModel)
        reloadFormatsSection(viewModel)

        // loadObjects runs if any one of the four lists is still null; the loaded data then
        // reaches the sections through the observers registered just above.
        if (viewModel.initiatives == null || viewModel.speakers == null || viewModel.themes == null || viewModel.formats == null) {
            viewModel.loadObjects()
        }

    }

    private fun reloadTimezoneHeader() {
        // view is already set here because onCreateView has returned, but the safe call keeps this
        // from failing if the method is called when no view exists.
        val tvTimezoneHeader = view?.findViewById<TextView>(R.id.timezone_header)
        tvTimezoneHeader?.text = timezoneText()
    }

    /**
     * Picks the place name for the header text: the event's own timezone for a non-virtual event
     * that has one, and the device text in every other case. For example, an event with format
     * "Virtual" always gets the device text, whatever its timezone field holds.
     */
    private fun timezoneText(): String {
        var timezoneDescription: String? = null

        val event = CurrentEvent.load()

        if (event != null) {
            if (event.format == "Virtual") {
                timezoneDescription = App.instance.getString(R.string.your_device)
            } else {
                // For a non-virtual event whose timezone is null, the elvis falls back to the same
                // device text.
                timezoneDescription = (if (event != null) event.timezone else null)
                    ?: App.instance.getString(R.string.your_device)
            }
        } else {
            timezoneDescription = App.instance.getString(R.string.your_device)
        }

        // The chosen description is placed into the timezone_header_text format string.
        val newTimezoneText = App.instance.getString(R.string.timezone_header_text, timezoneDescription)
        return newTimezoneText
    }

    ////////////////////// DISCOVERY SECTION ///////////////////////////

    private fun reloadDiscoverySection(viewModel: ProgrammeDiscoveryViewModel) {
        // Without a current event or its id, the method returns before any skeleton or observer is
        // set up, so the discovery section stays in its layout's default state.
        val event = CurrentEvent.load()
        if (event == null) return
        val eventId = event.id ?: return

        val recyclerViewSessions =
            view?.findViewById<RecyclerView>(R.id.sessions_with_filter_chips_recyclerview)
        // applySkeleton wraps the list so that rows shaped like session_card are shown as
        // placeholders until showOriginal is called.
        skeletonDiscoverySessionsRecyclerview =
            recyclerViewSessions?.applySkeleton(R.layout.session_card)
        skeletonDiscoverySection = view?.findViewById<SkeletonLayout>(R.id.skeletonDiscoverySection)
        skeletonDiscoverySection?.showSkeleton()
        skeletonDiscoverySessionsRecyclerview?.showSkeleton()

        // We avoid loading the data if it has been already loaded previously
        if (!viewModel.programmeDiscoveryDataFinishedLoaded()) {
            // These four loads all use the same event id, and the finished check in
            // updateDiscoverySectionUI waits for all four of them.
            viewModel.loadFeaturedSessions(eventId)
            viewModel.loadNewSessions(eventId)
            viewModel.loadRecommendedSessions(eventId)
            viewModel.loadTrendingSessions(eventId)
        }

        // The observer calls the update on each notification, so the update has to cope with being
        // called again while some loads are still unfinished.
        viewModel.observeProgrammeDiscoveryDataLoad(this) {
            updateDiscoverySectionUI(viewModel)
        }
    }

    /**
     * While any of the four loads is unfinished, this keeps both skeletons visible. After that it
     * shows the section only if at least one of the four lists has a session, and otherwise hides
     * the whole container.
     */
    private fun updateDiscoverySectionUI(viewModel: ProgrammeDiscoveryViewModel) {
        //All data has finished loading,
        if (viewModel.programmeDiscoveryDataFinishedLoaded()) {

            skeletonDiscoverySection?.showOriginal()
            skeletonDiscoverySessionsRecyclerview?.showOriginal()

            val atLeastOneOfTheFourArraysAreNonEmpty =
                viewModel.programmeDiscoveryDataHasAtLeastOneSessionToBeDisplayed()
            if (atLeastOneOfTheFourArraysAreNonEmpty) {
                val discoverySectionContainer =
                    view?.findViewById<View>(R.id.discovery_section_container)
                discoverySectionContainer?.visibility = View.VISIBLE

                pageIndicatorDiscoverySection = view?.findViewById(R.id.pageIndicatorDiscoverySection)

                // The count of 3 is replaced later in this same call, once
                // findFirstProgrammeDiscoverCategoryWithDataAndSelectItByDefault sets it to the
                // size of the chosen list.
                pageIndicatorDiscoverySection?.setSelected(0)
                pageIndicatorDiscoverySection?.count = 3

                val recyclerViewSessions =
                    view?.findViewById<RecyclerView>(R.id.sessions_with_filter_chips_recyclerview)

                // attachToRecyclerView sets the list's fling listener and throws if one is already
                // set, so the null check stops a second snap helper and a second scroll listener
                // from being added when this update runs again.
                if (recyclerViewSessions?.onFlingListener == null) {
                    val snapHelper: SnapHelper = PagerSnapHelper()
                    snapHelper.attachToRecyclerView(recyclerViewSessions)
                    val snapOnScrollListener =
                        SnapOnScrollListener(snapHelper,
                            SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE,
                            object : OnSnapPositionChangeListener {
                                // The snap helper pages one session card at a time, so the adapter
                                // position is used directly as the dot index.
                                override fun onSnapPositionChange(position: Int) {
                                    // when the snap position changes then we can update the selected page position
                                    pageIndicatorDiscoverySection?.setSelected(position)
                                }
                            })
                    recyclerViewSessions?.addOnScrollListener(snapOnScrollListener)
                }

                // The adapter already on the list is reused, so its data survives repeated
                // updates; a new one is made only the first time.
                val adapter =
                    (recyclerViewSessions?.adapter as ProgrammeDiscoverySessionsListAdapter?) ?: ProgrammeDiscoverySessionsListAdapter()
                recyclerViewSessions?.adapter = adapter

                // The adapter is attached on the line above this call, so the chip listeners and
                // the default selection below find and capture that same instance.
                setupSessionChipFilters(viewModel)
                findFirstProgrammeDiscoverCategoryWithDataAndSelectItByDefault(viewModel)

            } else {
                //If there aren't featured, trending, recommended or new sessions then remove entire section from view
                val discoverySectionContainer =
                    view?.findViewById<View>(R.id.discovery_section_container)
                discoverySectionContainer?.visibility = View.GONE
            }
        }
        else {
            skeletonDiscoverySection?.showSkeleton()
            skeletonDiscoverySessionsRecyclerview?.showSkeleton()
        }
    }

    /**
     * Chooses which list the discovery pager shows. It first applies the view model's remembered
     * chip, and if no chip is remembered it picks the first non-empty list. It then sets the page
     * count to the size of that list and marks the matching chip checked.
     */
    private fun findFirstProgrammeDiscoverCategoryWithDataAndSelectItByDefault(viewModel: ProgrammeDiscoveryViewModel) {
        //Select the first chip that has data. This will only happen if the user has never selected a chip before
        if (viewModel.selectedChipIfAny == null) {
            val recyclerViewSessions =
                view?.findViewById<RecyclerView>(R.id.sessions_with_filter_chips_recyclerview)
            val adapter =
                (recyclerViewSessions?.adapter as ProgrammeDiscoverySessionsListAdapter?) ?: ProgrammeDiscoverySessionsListAdapter()

            // The order new, featured, trending, recommended decides the default. For example,
            // empty new sessions with three featured sessions selects chip_featured and a count of
            // 3. If all four are empty, nothing is chosen and selectedChipIfAny stays null.
            if (viewModel.newSessions != null && viewModel.newSessions?.isNotEmpty() == true) {
                adapter.setData(viewModel.newSessions)
                pageIndicatorDiscoverySection?.count = viewModel.newSessions?.size ?: 0
                // The chip listeners are already set by setupSessionChipFilters, so checking a
                // chip here also runs its listener, which applies the same list and id again.
                view?.findViewById<Chip>(R.id.chip_new)?.isChecked = true
                viewModel.selectedChipIfAny = R.id.chip_new
            } else if (viewModel.featuredSessions != null && viewModel.featuredSessions?.isNotEmpty() == true) {
                adapter.setData(viewModel.featuredSessions)
                pageIndicatorDiscoverySection?.count = viewModel.featuredSessions?.size ?: 0
                view?.findViewById<Chip>(R.id.chip_featured)?.isChecked = true
                viewModel.selectedChipIfAny = R.id.chip_featured
            } else if (viewModel.trendingSessions != null && viewModel.trendingSessions?.isNotEmpty() == true) {
                adapter.setData(viewModel.trendingSessions)
                pageIndicatorDiscoverySection?.count = viewModel.trendingSessions?.size ?: 0
                view?.findViewById<Chip>(R.id.chip_trending)?.isChecked = true
                viewModel.selectedChipIfAny = R.id.chip_trending
            } else if (viewModel.recommendedSessions != null && viewModel.recommendedSessions?.isNotEmpty() == true) {
                adapter.setData(viewModel.recommendedSessions)
                pageIndicatorDiscoverySection?.count = viewModel.recommendedSessions?.size ?: 0
                view?.findViewById<Chip>(R.id.chip_recommendations)?.isChecked = true
                viewModel.selectedChipIfAny = R.id.chip_recommendations
            }

            recyclerViewSessions?.adapter = adapter
        } else
        //Display the sessions related to the chip that the user had previously selected
        {
            val selectedChip = viewModel.selectedChipIfAny

            // An id that matches none of the four chips yields an empty list, which gives a count
            // of 0.
            selectedChip?.let { viewIdOfSelectedChip ->
                val sessions: ArrayList<Toplink.Session>? = when (viewIdOfSelectedChip) {
                    (R.id.chip_recommendations) -> viewModel.recommendedSessions
                    (R.id.chip_trending) -> viewModel.trendingSessions
                    (R.id.chip_new) -> viewModel.newSessions
                    (R.id.chip_featured) -> viewModel.featuredSessions
                    else -> ArrayList()
                }

                val recyclerViewSessions =
                    view?.findViewById<RecyclerView>(R.id.sessions_with_filter_chips_recyclerview)
                val adapter =
                    (recyclerViewSessions?.adapter as ProgrammeDiscoverySessionsListAdapter?) ?: ProgrammeDiscoverySessionsListAdapter()
                adapter.setData(sessions)
                pageIndicatorDiscoverySection?.count = sessions?.size ?: 0
                view?.findViewById<Chip>(viewIdOfSelectedChip)?.isChecked = true
            }
        }
    }


    /**
     * Shows only the chips whose list is non-empty and hides the rest. Each visible chip gets a
     * listener that loads its list into the shared adapter, resizes the page indicator and stores
     * the chip id in the view model, so the choice survives rebuilds.
     */
    private fun setupSessionChipFilters(viewModel: ProgrammeDiscoveryViewModel) {
        val recyclerViewSessions =
            view?.findViewById<RecyclerView>(R.id.sessions_with_filter_chips_recyclerview)
        val adapter =
            (recyclerViewSessions?.adapter as ProgrammeDiscoverySessionsListAdapter?) ?: ProgrammeDiscoverySessionsListAdapter()

        if (viewModel.newSessions != null && viewModel.newSessions?.isNotEmpty() == true) {
            view?.findViewById<Chip>(R.id.chip_new)?.visibility = View.VISIBLE
            // Only checking a chip acts; unchecking it leaves the adapter and the stored id
            // unchanged.
            view?.findViewById<Chip>(R.id.chip_new)?.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    adapter.setData(viewModel.newSessions)
                    pageIndicatorDiscoverySection?.count = viewModel.newSessions?.size ?: 0
                    viewModel.selectedChipIfAny = R.id.chip_new
                }
            }
        } else
            view?.findViewById<Chip>(R.id.chip_new)?.visibility = View.GONE

        if (viewModel.recommendedSessions != null && viewModel.recommendedSessions?.isNotEmpty() == true) {
            view?.findViewById<Chip>(R.id.chip_recommendations)?.visibility = View.VISIBLE
            view?.findViewById<Chip>(R.id.chip_recommendations)
                ?.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        adapter.setData(viewModel.recommendedSessions)
                        pageIndicatorDiscoverySection?.count =
                            viewModel.recommendedSessions?.size ?: 0
                        viewModel.selectedChipIfAny = R.id.chip_recommendations
                    }
                }
        } else
            view?.findViewById<Chip>(R.id.chip_recommendations)?.visibility = View.GONE

        if (viewModel.trendingSessions != null && viewModel.trendingSessions?.isNotEmpty() == true) {
            view?.findViewById<Chip>(R.id.chip_trending)?.visibility = View.VISIBLE
            view?.findViewById<Chip>(R.id.chip_trending)?.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    adapter.setData(viewModel.trendingSessions)
                    pageIndicatorDiscoverySection?.count = viewModel.trendingSessions?.size ?: 0
                    viewModel.selectedChipIfAny = R.id.chip_trending
                }
            }
        } else
            view?.findViewById<Chip>(R.id.chip_trending)?.visibility = View.GONE

        if (viewModel.featuredSessions != null && viewModel.featuredSessions?.isNotEmpty() == true) {
            view?.findViewById<Chip>(R.id.chip_featured)?.visibility = View.VISIBLE
            view?.findViewById<Chip>(R.id.chip_featured)?.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    adapter.setData(viewModel.featuredSessions)
                    pageIndicatorDiscoverySection?.count = viewModel.featuredSessions?.size ?: 0
                    viewModel.selectedChipIfAny = R.id.chip_featured
                }
            }
        } else
            view?.findViewById<Chip>(R.id.chip_featured)?.visibility = View.GONE
    }

    ////////////////////// SPEAKERS SECTION ///////////////////////////

    private fun reloadSpeakersSection(viewModel: ProgrammeDiscoveryViewModel) {
        // Shows placeholders shaped like member_list_item until the speakers observer fires.
        val recyclerView = view?.findViewById<RecyclerView>(R.id.speakers_recyclerview)
        skeletonSpeakersRecyclerview = recyclerView?.applySkeleton(R.layout.member_list_item)
        skeletonSpeakersSection = view?.findViewById(R.id.skeletonSpeakersSection)
        skeletonSpeakersSection?.showSkeleton()
        skeletonSpeakersRecyclerview?.showSkeleton()

        viewModel.observeSpeakers(this) {
            updateSpeakersSectionUI(viewModel)
        }
    }

    /**
     * The skeletons are cleared on every notification, even when the list is empty and the
     * container is then hidden.
     */
    private fun updateSpeakersSectionUI(viewModel: ProgrammeDiscoveryViewModel) {
        skeletonSpeakersSection?.showOriginal()
        skeletonSpeakersRecyclerview?.showOriginal()

        if (viewModel.speakers?.isNotEmpty() == true) {
            view?.findViewById<View>(R.id.speakers_section_container)?.visibility = View.VISIBLE

            // Speakers are ordered by nrOfSessions from most to least. The sort is stable, so
            // speakers with equal counts keep the view model's order.
            val sortedSpeakers =
                (viewModel.speakers?.sortedWith(compareByDescending<Toplink.Member> { it.nrOfSessions }))
            // Only the top 25 go into the grid, for example 25 of 40 speakers, while "see all"
            // below gets the whole sorted list.
            val firstTwentyFiveSpeakers =
                ArrayList<Toplink.Member>(sortedSpeakers?.take(25) ?: ArrayList<Toplink.Member>())

            // The click handler captures the full sorted list and passes a copy of it to
            // DiscoveryMembersFragment.
            view?.findViewById<View>(R.id.see_all_speakers)?.setOnClickListener {
                val speakersFragment =
                    DiscoveryMembersFragment.newInstance(sortedSpeakers?.let { ArrayList<Toplink.Member>(it) })
                (activity as MainActivity?)?.showDetail(speakersFragment)
            }

            pageIndicatorSpeakersSection = view?.findViewById(R.id.pageIndicatorSpeakersSection)

            pageIndicatorSpeakersSection?.setSelected(0)
            // There is one indicator page per 5 items, rounding up. For example, 25 items give 5
            // pages and 12 give 3, so a partial last page gets its own dot and fewer than 5 items
            // give 1.
            pageIndicatorSpeakersSection?.count = (firstTwentyFiveSpeakers.size + 4) / 5

            // This value is the grid's span count, which in a horizontal grid is the number of
            // rows in each column. It is capped at 5, and fewer items give one shorter column, for
            // example 3 speakers give 3 rows. The isNotEmpty check above keeps it from being 0.
            val columns = if (firstTwentyFiveSpeakers.size < 5) firstTwentyFiveSpeakers.size else 5

            val recyclerView: RecyclerView? = view?.findViewById(R.id.speakers_recyclerview)
            recyclerView?.apply {
                // With vertical scrolling turned off and nested scrolling disabled, vertical drags
                // are not taken by this list and reach the enclosing view.
                layoutManager = object : GridLayoutManager(this@ProgrammeDiscoveryFragment.context, columns,RecyclerView.HORIZONTAL,  false) {
                    override fun canScrollVertically(): Boolean {
                        return false
                    }
                }
                isNestedScrollingEnabled = false

                // The null check has the same purpose as in the discovery section: repeated
                // observer updates must not attach a second snap helper.
                if (onFlingListener == null) {
                    val snapHelper: SnapHelper = PagerSnapHelper()
                    snapHelper.attachToRecyclerView(this)
                    val snapOnScrollListener =
                        SnapOnScrollListener(snapHelper,
                            SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE,
                            object : OnSnapPositionChangeListener {
                                // Five items fill one column and one indicator page, so dividing
                                // the item position by 5 gives the page; for example, position 12
                                // selects dot 2.
                                override fun onSnapPositionChange(position: Int) {
                                    // when the snap position changes then we can update the selected page position
                                    pageIndicatorSpeakersSection?.setSelected(position / 5)
                                }
                            })
                    addOnScrollListener(snapOnScrollListener)
                }

                // A new adapter is built on each update from the capped list.
                adapter = ProgrammeDiscoverySpeakersAdapter(firstTwentyFiveSpeakers)
            }
        } else
            view?.findViewById<View>(R.id.speakers_section_container)?.visibility = View.GONE

    }

    ////////////////////// INITIATIVES SECTION ///////////////////////////

    private fun reloadInitiativesSection(viewModel: ProgrammeDiscoveryViewModel) {
        // The section stays hidden until the initiatives observer delivers a non-empty list.
        view?.findViewById<View>(R.id.initiatives_section_container)?.visibility = View.GONE

        viewModel.observeInitiatives(this) {
            updateInitiativesSectionUI(viewModel)
        }
    }

    private fun updateInitiativesSectionUI(viewModel: ProgrammeDiscoveryViewModel) {
        // Follows the same steps as the speakers section: sort by session count, cap the grid at
        // 25, and give the full list to "see all", with 5 per column and indicator page.
        if (viewModel.initiatives?.isNotEmpty() == true) {
            view?.findViewById<View>(R.id.initiatives_section_container)?.visibility = View.VISIBLE

            val sortedInitiatives =
                viewModel.initiatives?.sortedWith(compareByDescending<Toplink.Project> { it.nrOfSessions })
            val firstTwentyFiveInitiatives =
                ArrayList<Toplink.Project>(sortedInitiatives?.take(25) ?: ArrayList<Toplink.Project>())

            view?.findViewById<View>(R.id.see_all_initiatives)?.setOnClickListener {
                // A copy of the full sorted list, not just the capped 25, goes to the detail
                // fragment.
                val initiativesFragment = DiscoveryInitiativesFragment.newInstance(sortedInitiatives?.let { ArrayList<Toplink.Project>(it) })
                (activity as MainActivity?)?.showDetail(initiativesFragment)
            }

            pageIndicatorInitiativesSection =
                view?.findViewById(R.id.pageIndicatorInitiativesSection)

            pageIndicatorInitiativesSection?.setSelected(0)
            // This uses the same 5-per-page arithmetic as the speakers section, for example 23
            // initiatives give 5 pages.
            pageIndicatorInitiativesSection?.count = (firstTwentyFiveInitiatives.size + 4) / 5

            val columns =
                if (firstTwentyFiveInitiatives.size < 5) firstTwentyFiveInitiatives.size else 5

            val recyclerView: RecyclerView? = view?.findViewById(R.id.initiatives_recyclerview)
            recyclerView?.apply {
                // A horizontal grid whose rows number min(size, 5), with vertical scrolling
                // refused so that the enclosing view handles vertical drags.
                layoutManager = object : GridLayoutManager(this@ProgrammeDiscoveryFragment.context, columns,RecyclerView.HORIZONTAL, false) {
                    override fun canScrollVertically(): Boolean {
                        return false
                    }
                }
                isNestedScrollingEnabled = false

                if (onFlingListener == null) {
                    val snapHelper: SnapHelper = PagerSnapHelper()
                    snapHelper.attachToRecyclerView(this)
                    val snapOnScrollListener =
                        SnapOnScrollListener(snapHelper,
                            SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE,
                            object : OnSnapPositionChangeListener {
                                override fun onSnapPositionChange(position: Int) {
                                    // when the snap position changes then we can update the selected page position
                                    pageIndicatorInitiativesSection?.setSelected(position / 5)
                                }
                            })
                    addOnScrollListener(snapOnScrollListener)
                }

                // The adapter receives at most 25 projects, and each tap is routed to
                // onProjectClick.
                adapter = object : ProjectsBaseAdapter(firstTwentyFiveInitiatives) {
                    override fun getItemType(): Int = 10

                    override fun onProjectClick(project: Toplink.Project) {
                        val fragment =
                            InitiativeRelatedSessionsFragment.newInstance(project.id, project.photoUrlToLoadIfAny, project.name, project.nrOfSessions ?: 0)
                        (activity as MainActivity?)?.showDetail(fragment)
                    }
                }
            }
        }
        else {
            view?.findViewById<View>(R.id.initiatives_section_container)?.visibility = View.GONE
        }
    }

    ////////////////////THEMES SECTION///////////////////////////

    private fun reloadThemesSection(viewModel: ProgrammeDiscoveryViewModel) {
        // The section stays hidden until the themes observer delivers a non-empty list.
        view?.findViewById<View>(R.id.themes_section_container)?.visibility = View.GONE

        viewModel.observeThemes(this) {
            updateThemesSectionUI(viewModel)
        }
    }

    private fun updateThemesSectionUI(viewModel: ProgrammeDiscoveryViewModel) {
      if (viewModel.themes?.isNotEmpty() == true) {
          view?.findViewById<View>(R.id.themes_section_container)?.visibility = View.VISIBLE

          // Themes are ordered by session count from most to least, and equal counts are ordered
          // by name; for example, two themes with 4 sessions named "B" and "A" come out as "A"
          // then "B". Unlike speakers and initiatives, the list is not capped.
          val sortedThemes =
              viewModel.themes?.sortedWith(compareByDescending<Toplink.Theme> { it.nrOfSessions }.thenBy { it.name })

          val recycler = view?.findViewById<RecyclerView>(R.id.themes_recyclerview)
          recycler?.apply {
              // A vertical list that refuses vertical scrolling, so all rows are laid out and the
              // enclosing view scrolls them.
              layoutManager = object : LinearLayoutManager(context) {
                  override fun canScrollVertically(): Boolean {
                      return false
                  }
              }

              isNestedScrollingEnabled = false
              adapter = object : ProgrammeDiscoveryThemesAdapter(ArrayList<Toplink.Theme>(sortedThemes ?: ArrayList<Toplink.Theme>())) {
                  override fun onItemClick(theme: Toplink.Theme) {
                      val fragment =
                          ThemeRelatedSessionsFragment.newInstance(theme.id, theme.name, theme.nrOfSessions ?: 0)
                      (activity as MainActivity?)?.showDetail(fragment)
                  }
              }
          }
      } else
          view?.findViewById<View>(R.id.themes_section_container)?.visibility = View.GONE
    }

    ////////////////////FORMATS SECTION///////////////////////////

    private fun reloadFormatsSection(viewModel: ProgrammeDiscoveryViewModel) {
        // The section stays hidden until the formats observer delivers a non-empty list.
        view?.findViewById<View>(R.id.formats_section_container)?.visibility = View.GONE

        viewModel.observeFormats(this) {
            updateFormatsSectionUI(viewModel)
        }
    }

    private fun updateFormatsSectionUI(viewModel: ProgrammeDiscoveryViewModel) {
        if (viewModel.formats?.isNotEmpty() == true) {
            view?.findViewById<View>(R.id.formats_section_container)?.visibility = View.VISIBLE

            // Formats use the same ordering as themes, by session count from most to least and
            // then by name, with no cap.
            val sortedFormats =
                viewModel.formats?.sortedWith(compareByDescending<Toplink.SessionFormat> { it.nrOfSessions }.thenBy { it.name })

            val recycler = view?.findViewById<RecyclerView>(R.id.formats_recyclerview)
            recycler?.apply {
                layoutManager = object : LinearLayoutManager(context) {
                    override fun canScrollVertically(): Boolean {
                        return false
                    }
                }

                isNestedScrollingEnabled = false
                adapter = object : ProgrammeDiscoverySessionFormatsAdapter(ArrayList<Toplink.SessionFormat>(sortedFormats ?: ArrayList<Toplink.SessionFormat>())) {
                    override fun onItemClick(format: Toplink.SessionFormat) {
                        // The detail fragment gets only the format's name and count, with 0 for a
                        // null count, so a format is identified there by its name.
                        val fragment = FormatRelatedSessionsFragment.newInstance(format.name, format.nrOfSessions ?: 0)
                        (activity as MainActivity?)?.showDetail(fragment)
                    }

                }
            }
        } else
            view?.findViewById<View>(R.id.formats_section_container)?.visibility = View.GONE
    }
}
