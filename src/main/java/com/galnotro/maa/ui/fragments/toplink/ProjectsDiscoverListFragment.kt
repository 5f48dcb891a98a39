/*
 * Builds a discovery screen of project sections: featured, initiative topics, lighthouse,
 * forum-owned, recommended and support-seeking. onViewCreated binds the section views, registers
 * view-model observers through initViewModel, sets the list layout managers and then starts the
 * loads. Each observer hides its section on error or when there is no data. On the first delivery
 * it creates an adapter, and on later deliveries it passes the new items to that adapter's
 * setData. Project taps go through a permission check before opening details in MainActivity,
 * while topic taps open their screen directly.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink.Project
import com.galnotro.maa.data.toplink.Toplink.RecommenededProject
import com.galnotro.maa.data.toplink.Toplink.Topic
import com.galnotro.maa.ui.MainActivity

class ProjectsDiscoverListFragment : Fragment() {

    /**
     * Scoped to this fragment through ViewModelProvider in initViewModel and null before that, so
     * every ?. call on it before initViewModel silently does nothing.
     */
    private var mViewModel: ProjectsViewModel? = null

    /**
     * Section wrappers whose visibility is switched between VISIBLE and GONE depending on whether
     * their data exists, so a whole section, header included, can disappear.
     */
    private var mFeaturedProjectsContainer: LinearLayout? = null
    private var mInitiativesProjectsContainer: LinearLayout? = null
    private var mLighthouseProjectsContainer: LinearLayout? = null
    private var mForumProjectsContainer: LinearLayout? = null
    private var mRecommendedProjectsContainer: LinearLayout? = null

    /**
     * Lists whose adapters are not created here but on the first data delivery in initViewModel.
     */
    private var mFeaturedList: RecyclerView? = null
    private var mInitiavesList: RecyclerView? = null
    private var mLighthouseList: RecyclerView? = null
    private var mForumList: RecyclerView? = null
    private var mRecomemndedList: RecyclerView? = null


    /**
     * "View all" links whose click listeners are attached only inside the observers, so before
     * data arrives tapping them has no handler from this class.
     */
    private var viewAllLighthouseProjects: View? = null
    private var viewAllForumProjects: View? = null
    private var viewAllRecommendedProjects: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.projects_discover_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mFeaturedProjectsContainer = view.findViewById(R.id.featured_projects_layout_container)
        mInitiativesProjectsContainer = view.findViewById(R.id.initiatives_projects_layout_container)
        mLighthouseProjectsContainer = view.findViewById(R.id.lighthouse_projects_layout_container)
        mForumProjectsContainer = view.findViewById(R.id.forum_projects_layout_container)
        mRecommendedProjectsContainer = view.findViewById(R.id.recommended_projects_layout_container)

        mFeaturedList = view.findViewById(R.id.featured_projects_list)
        mInitiavesList = view.findViewById(R.id.initiatives_projects_list)
        mLighthouseList = view.findViewById(R.id.lighthouse_projects_list)
        mForumList = view.findViewById(R.id.forum_projects_list)
        mRecomemndedList = view.findViewById(R.id.recommended_projects_list)

        viewAllLighthouseProjects = view.findViewById(R.id.view_all_lighthouse_projects)
        viewAllForumProjects = view.findViewById(R.id.view_all_forum_projects)
        viewAllRecommendedProjects = view.findViewById(R.id.view_all_recommended_projects)

        // Must run before the load calls below, because it assigns mViewModel; with the order
        // swapped every load would be skipped through the null-safe calls.
        initViewModel()

        // Featured and initiative rows scroll horizontally, while the forum, lighthouse and
        // recommended lists stack vertically.
        mFeaturedList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mInitiavesList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mForumList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mLighthouseList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mRecomemndedList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)


        // Not kept in a field: the support-seeking observer looks this list up again through
        // view?.findViewById.
        val supportSeekingProjectsList = view.findViewById<RecyclerView>(R.id.support_seeking_projects_list)
        supportSeekingProjectsList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Results come back through the observers registered in initViewModel; the support-seeking
        // load is not started here but inside initViewModel, where it takes its callback directly.
        mViewModel?.loadFeaturedProjects()
        mViewModel?.loadInitiativesTopics()
        mViewModel?.loadLighthouseProjectsProjects()
        mViewModel?.loadForumOwnedFirst4ProjectsProjects()
        mViewModel?.loadRecommendedProjects()
    }

    fun onProjectClick(project: Project) {
        // The block runs only if the check for "projects:access" with "Initiatives" lets the user
        // through; otherwise no detail screen is opened.
        checkUserPermissionAndAccessFeature(activity, "projects:access", "Initiatives") {
            val fragment = ProjectDetailsFragment.newInstance(context, project.id, project.name, null, project.photoUrlToLoadIfAny)
            // The nullable cast yields null when the fragment is detached, so showDetail is
            // skipped; an activity of another type would make the cast throw.
            val activity = activity as MainActivity?
            activity?.showDetail(fragment, false)
        }
    }

    /**
     * Unlike project taps, topic taps open their list without any permission check.
     */
    fun onTopicClick(topic: Topic) {
        val fragment = ProjectsForATopicListFragment.newInstance(topic)
        val activity = activity as MainActivity?
        activity?.showDetail(fragment, false)
    }

    private fun hideOrShowViewForProjects(v: View?, projects: ArrayList<*>?) {
        // Null and empty both count as no data: null gives GONE, an empty list gives GONE, and one
        // item gives VISIBLE. The star type lets both project and topic lists be passed.
        v?.visibility = if (projects?.isNotEmpty() == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun initViewModel() {
        // Observe featured projects
        mViewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)
        mViewModel?.apply {
            // The first lambda handles data and the second handles errors, which hide the featured
            // section.
            observeFeaturedProjects(this@ProjectsDiscoverListFragment, { projects ->
                hideOrShowViewForProjects(mFeaturedProjectsContainer, projects)
                val adapter = mFeaturedList?.adapter

                // Caps the featured row at eight: 12 projects show the first 8, 5 show all 5, and
                // null stays null.
                val subsetOfProjects = getSubsetOfProjects(projects, 8)

                // The adapter is null only on the first delivery for this view instance; a
                // recreated view has a fresh RecyclerView, so a new adapter is built again.
                if (adapter == null) {
                    val adapter = object: ProjectsBaseAdapter(subsetOfProjects) {
                        override fun getItemType(): Int  = ProjectsBaseAdapter.TYPE_FEATURED_PROJECTS

                        override fun onProjectClick(project: Project) {
                            this@ProjectsDiscoverListFragment.onProjectClick(project)
                        }
                    }

                    mFeaturedList?.adapter = adapter
                } else {
                    (adapter as ProjectsBaseAdapter).setData(subsetOfProjects)
                }
            }, {
                hideOrShowViewForProjects(mFeaturedProjectsContainer, null)
            })
        }

        mViewModel?.apply {
            observeRecommendedProjects(this@ProjectsDiscoverListFragment, { recommendedProjects ->
                viewAllRecommendedProjects?.setOnClickListener { view ->
                    val fragment = RecommendedProjectsPagerFragment.newInstance(mViewModel?.recommendedProjects)
                    val activity = activity as MainActivity?
                    activity?.showDetail(fragment, false)
                }

                // Groups are flattened before the cap, so visibility depends on actual projects:
                // groups that all have null project lists leave the section hidden.
                val subsetOfRecommendedProjects = getSubsetOfRecommendedProjects(recommendedProjects, 4)
                hideOrShowViewForProjects(mRecommendedProjectsContainer, subsetOfRecommendedProjects)
                val adapter = mRecomemndedList?.adapter

                if (adapter == null) {
                    val adapter = object: ProjectsBaseAdapter(subsetOfRecommendedProjects) {
                        override fun getItemType(): Int  = ProjectsBaseAdapter.TYPE_RECOMMENDED_PROJECTS
                        override fun onProjectClick(project: Project) {
                            this@ProjectsDiscoverListFragment.onProjectClick(project)
                        }
                    }

                    mRecomemndedList?.adapter = adapter
                } else {
                    (adapter as ProjectsBaseAdapter).setData(subsetOfRecommendedProjects)
                }
            }, {
                hideOrShowViewForProjects(mRecommendedProjectsContainer, null)
            })
        }

        // Support seeking projects: show the first four and a "view all" entry when there are more
        mViewModel?.loadSupportSeekingProjectsProjects(this@ProjectsDiscoverListFragment) { projects ->
            if (!projects.isNullOrEmpty()) {
                // view is null once the fragment's view is destroyed, so late callbacks update
                // nothing.
                view?.findViewById<View>(R.id.support_seeking_projects_layout_container)?.visibility = View.VISIBLE

                val subsetProjects = ArrayList(projects.take(4))

                view?.findViewById<View>(R.id.view_all_support_seeking_projects)?.apply {
                    if (projects.size > subsetProjects.size) {
                        visibility = View.VISIBLE

                        setOnClickListener { view ->
                            val activity = activity as MainActivity?
                            activity?.showDetail(SupportSeekingProjectsListFragment(), false)
                        }
                    } else {
                        visibility = View.GONE
                    }
                }

                // The adapter is assigned through apply on the list itself and reuses the forum
                // item type for these rows.
                view?.findViewById<RecyclerView>(R.id.support_seeking_projects_list)?.apply {
                    if (adapter == null) {
                        adapter = object: ProjectsBaseAdapter(subsetProjects) {
                            override fun getItemType(): Int  = ProjectsBaseAdapter.TYPE_FORUM_PROJECTS
                            override fun onProjectClick(project: Project) {
                                this@ProjectsDiscoverListFragment.onProjectClick(project)
                            }
                        }
                    } else {
                        (adapter as ProjectsBaseAdapter?)?.setData(subsetProjects)
                    }
                }
            } else {
                view?.findViewById<View>(R.id.support_seeking_projects_layout_container)?.visibility = View.GONE
            }
        }

        mViewModel?.apply {
            // The lighthouse list is shown in full with no subset cap. Null, empty or error
            // results hide the section.
            observeLighthouseProjects(this@ProjectsDiscoverListFragment, observer = { lighthouseProjects ->
                if (!lighthouseProjects.isNullOrEmpty()) {
                    mLighthouseProjectsContainer?.visibility = View.VISIBLE
                    // Opening the full lighthouse list has no permission check, unlike opening
                    // single projects.
                    viewAllLighthouseProjects?.setOnClickListener { view ->
                        val activity = activity as MainActivity?
                        activity?.showDetail(LighthouseListFragment(), false)
                    }
                    val adapter = mLighthouseList?.adapter
                    if (adapter == null) {
                        val adapter = object: ProjectsBaseAdapter(lighthouseProjects) {
                            override fun getItemType(): Int  = ProjectsBaseAdapter.TYPE_FORUM_PROJECTS
                            override fun onProjectClick(project: Project) {
                                this@ProjectsDiscoverListFragment.onProjectClick(project)
                            }
                        }

                        mLighthouseList?.adapter = adapter
                    } else {
                        (adapter as ProjectsBaseAdapter).setData(lighthouseProjects)
                    }

                } else {
                    mLighthouseProjectsContainer?.visibility = View.GONE
                }
            }, errorObserver = {
                mLighthouseProjectsContainer?.visibility = View.GONE
            })
        }

        mViewModel?.apply {
            // The "view all" link follows only non-null data, so an empty list keeps the link
            // visible, yet the container itself is hidden by hideOrShowViewForProjects below.
            observeForumOwnedFirst4Projects(this@ProjectsDiscoverListFragment, observer = { forumProjects ->
                if (forumProjects != null) {
                    viewAllForumProjects?.visibility = View.VISIBLE
                    viewAllForumProjects?.setOnClickListener { view ->
                        checkUserPermissionAndAccessFeature(activity, "projects:access", "Initiatives") {
                            val fragment = ForumOwnedProjectsSearchFragment.newInstance(null, null, null, false)
                            val activity = activity as MainActivity?
                            activity?.showDetail(fragment, false)
                        }
                    }
                } else {
                    viewAllForumProjects?.visibility = View.GONE
                }
                hideOrShowViewForProjects(mForumProjectsContainer, forumProjects)
                val adapter = mForumList?.adapter

                val subsetOfProjects = getSubsetOfProjects(forumProjects, 4)

                if (adapter == null) {
                    // Receives at most four forum projects from the subset helper, or null when
                    // the data was null.
                    val adapter = object: ProjectsBaseAdapter(subsetOfProjects) {
                        override fun getItemType(): Int  = ProjectsBaseAdapter.TYPE_FORUM_PROJECTS
                        override fun onProjectClick(project: Project) {
                            this@ProjectsDiscoverListFragment.onProjectClick(project)
                        }
                    }

                    mForumList?.adapter = adapter
                } else {
                    (adapter as ProjectsBaseAdapter).setData(subsetOfProjects)
                }
            }, errorObserver = {
                hideOrShowViewForProjects(mForumProjectsContainer, null)
            })
        }

        mViewModel?.apply {
            // All topics are shown, with no cap, and taps route to onTopicClick rather than
            // onProjectClick.
            observeInitiativesTopics(this@ProjectsDiscoverListFragment, observer = { topics ->
                hideOrShowViewForProjects(mInitiativesProjectsContainer, topics)
                val adapter = mInitiavesList?.adapter
                if (adapter == null) {
                    val adapter = object: TopicForProjectsAdapter(topics) {
                        override fun getItemType(): Int  = TopicForProjectsAdapter.TYPE_STANDARD_TOPIC
                        override fun onTopicClick(topic: Topic) {
                            this@ProjectsDiscoverListFragment.onTopicClick(topic)
                        }
                    }

                    mInitiavesList?.adapter = adapter
                } else {
                    (adapter as TopicForProjectsAdapter).setData(topics)
                }

            }, errorObserver = {
                hideOrShowViewForProjects(mInitiativesProjectsContainer, null)
            })
        }

    }

    /**
     * take returns the whole list when count exceeds its size, so 3 projects with a count of 4
     * give 3. A null input gives null.
     */
    private fun getSubsetOfProjects(projects: ArrayList<Project>?, count: Int): ArrayList<Project>? {
        return projects?.let { projects ->
            ArrayList(projects.take(count))
        }
    }

    /**
     * Never returns null: a null input gives an empty list. Groups [3 projects, null, 2 projects]
     * with a count of 4 give the 3 from the first group and the first from the third.
     */
    private fun getSubsetOfRecommendedProjects(recommendedProjects: ArrayList<RecommenededProject>?, count: Int): ArrayList<Project> {
        val allRecommendedProjects = mutableListOf<Project>()

        recommendedProjects?.forEach { rp ->
            rp.projects?.let { projects ->
                allRecommendedProjects.addAll(projects)
            }
        }

        return ArrayList(allRecommendedProjects.take(count))
    }

}
