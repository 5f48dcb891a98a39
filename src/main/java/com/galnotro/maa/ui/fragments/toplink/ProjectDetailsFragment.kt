/*
 * Shows the detail screen for one project. It reads the project id, name and image URL from the
 * fragment arguments, asks ProjectsViewModel to load the project and its related lists, and
 * redraws sections as each load reports back. initViewModel registers observers that call either
 * updateUI or a single section updater. onViewCreated must first run setupCollapsingBar and give
 * each RecyclerView its layout manager, because the updaters only reuse those fields. Each section
 * updater hides its container when its data is null or empty and otherwise fills it, creating a
 * list adapter the first time and calling setData after that. Click handlers open follow-up
 * fragments through MainActivity.showDetail and send tracking events.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.skyhope.showmoretextview.SaveState
import com.skyhope.showmoretextview.ShowMoreTextView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.ParticipantsListAdapter
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.data.toplink.Toplink.Organization
import com.galnotro.maa.data.toplink.Toplink.Project
import com.galnotro.maa.data.toplink.Toplink.ProjectEngagement
import com.galnotro.maa.data.toplink.Toplink.ProjectNeed
import com.galnotro.maa.data.toplink.Toplink.Session
import com.galnotro.maa.data.toplink.Toplink.Topic
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment
import com.galnotro.maa.ui.widgets.ProjectDetailsCustomCollapsingToolbarLayout

/**
 * A Fragment with no constructor arguments. Build it through newInstance so the argument bundle
 * carries the project id, name and image URL that every section and click handler reads back.
 */
class ProjectDetailsFragment : Fragment() {

    /**
     * Set in setupCollapsingBar. The scroll listener uses it to toggle the title and follow
     * button, updateHeader sets its title, and handleFollowButtons reads its follow button. Every
     * use is a safe call, so nothing happens before setup.
     */
    private var mCollapsingToolbarLayout: ProjectDetailsCustomCollapsingToolbarLayout? = null
    private var mRelatedProjectsList: RecyclerView? = null
    private var mImpactAreasList: RecyclerView? = null
    private var mContactList: RecyclerView? = null
    private var mProjectNeedsList: RecyclerView? = null
    private var mProjectEngagementOffersList: RecyclerView? = null
    /**
     * Created in initViewModel and null until then. Every load and read goes through a safe call,
     * so calls made earlier are skipped rather than failing.
     */
    internal var mViewModel: ProjectsViewModel? = null
    /**
     * Returns null only when the fragment is detached. The cast expects the host to be an
     * AppCompatActivity.
     */
    private val supportActionBar: ActionBar?
        get() {
            val appCompatActivity = (activity as AppCompatActivity?)
            return appCompatActivity?.supportActionBar
        }

    /**
     * Looks up views in the fragment's inflated view, so it must run after onCreateView. That is
     * why onViewCreated calls it first. Only under ToplinkActivity does it install the layout's
     * toolbar as the action bar with no title; other hosts keep their own bar.
     */
    private fun setupCollapsingBar() {
        mCollapsingToolbarLayout =
            view?.findViewById(R.id.collapsing_toolbar_layout)
        val toolbar = view?.findViewById<Toolbar>(R.id.main_toolbar)
        val isToplinkActivity = activity is ToplinkActivity
        if (isToplinkActivity) {
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setTitle(null)
        }
        // These are pixel thresholds from dimension resources. The title appears only after the
        // content scrolls strictly past the first value, and the follow button only after it
        // scrolls past the second. For example, with a threshold of 300 px, scrollY 310 shows the
        // title and scrollY 300 does not.
        val hideCollapsingToolbarLayoutTitleOffset: Int =
            resources.getDimensionPixelSize(R.dimen.hide_project_details_header_title_offset)
        val showCollapsingToolbarLayoutTitleOffset: Int =
            resources.getDimensionPixelSize(R.dimen.show_project_details_header_follow_button)
        val nestedScrollView = view?.findViewById<NestedScrollView>(R.id.project_details_nested_scrollview)
        // Falls back to 0 when the scroll view is missing. With non-negative thresholds, the title
        // and follow button then start hidden.
        val initScrollY = nestedScrollView?.computeVerticalScrollOffset() ?: 0
        mCollapsingToolbarLayout?.showTitle(initScrollY > hideCollapsingToolbarLayoutTitleOffset)
        mCollapsingToolbarLayout?.showFollowButton(initScrollY > showCollapsingToolbarLayoutTitleOffset)
        mCollapsingToolbarLayout?.updateLp()
        // The title and follow-button state above uses the scroll offset at this moment.
        // scrollToTop is then scheduled through runIfStarted 200 ms later.
        this.runIfStarted(delay = 200, block = { scrollToTop(nestedScrollView) })
        // Repeats the same strict comparisons on every scroll change, using scrollY, the new
        // vertical offset, so both items follow the user's scrolling after the initial state is
        // set.
        nestedScrollView?.setOnScrollChangeListener(View.OnScrollChangeListener { _, _, scrollY, _, _ ->
            mCollapsingToolbarLayout?.showTitle(scrollY > hideCollapsingToolbarLayoutTitleOffset)
            mCollapsingToolbarLayout?.updateLp()
            mCollapsingToolbarLayout?.showFollowButton(scrollY > showCollapsingToolbarLayoutTitleOffset)
        })
    }

    /**
     * Inflates without attaching; the container only supplies layout parameters, and the fragment
     * manager adds the view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.project_details, container, false)
    }

    /**
     * The order matters. The toolbar and lists are prepared first, the view model is created and
     * loads are started next, and updateUI finally draws whatever data is already available.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupCollapsingBar()
        mRelatedProjectsList = view.findViewById(R.id.related_projects_list)
        mRelatedProjectsList?.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )
        mContactList = view.findViewById(R.id.contact_list)
        mContactList?.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )
        mProjectNeedsList = view.findViewById(R.id.project_needs_list)
        mProjectNeedsList?.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )
        // Impact areas scroll horizontally as a row of topics; every other list here is vertical.
        mImpactAreasList = view.findViewById(R.id.impact_areas_list)
        mImpactAreasList?.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL, false
        )
        mProjectEngagementOffersList = view.findViewById(R.id.project_engagement_offers_recyclerview)
        mProjectEngagementOffersList?.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )
        // Must come before the load calls. Until the view model exists, every mViewModel call
        // below is skipped by its safe call.
        initViewModel()
        // Loads start only when a project id was passed. Without one, the header falls back to the
        // argument name and image, and every data-driven section stays hidden.
        arguments?.let { args ->
            if (args.getString(ARG_COMMUNITY_ID) != null) {
                val projectId = args.getString(ARG_COMMUNITY_ID)
                projectId?.let {
                    mViewModel?.loadProjectDetails(it)
                    mViewModel?.loadProjectFollowing(it)
                    mViewModel?.loadContactPersonsForProject(it)
                    mViewModel?.loadProjectOwners(it)
                    mViewModel?.getPermissionsAllowedForLibraryAndGroupsAndFeed(it)
                    mViewModel?.loadImpactAreas(it)
                    mViewModel?.loadProjectOwners(it)
                    mViewModel?.loadSuggestedProjects(it)
                    mViewModel?.loadProjectNeeds(it)
                    // Sessions are requested only when the host is EventsActivity. The results go
                    // to a SessionsListConsumer bound to this root view.
                    if (activity is EventsActivity) {
                        mViewModel?.loadSessions(
                            this,
                            it,
                            SessionsListConsumer(view)
                        )
                    }
                }
            }
        }
        // Draws immediately from whatever the view model already holds. Because
        // ViewModelProvider(this) returns the same instance across configuration changes, earlier
        // results can appear before any new callback arrives.
        updateUI()
        // This screen adds no items to the options menu.
        setHasOptionsMenu(false)
    }

    /**
     * Each observe call receives this fragment as the lifecycle owner, a first callback and, in
     * most cases, a second one. Most list callbacks ignore their argument and re-read the current
     * value from the view model. Where the second callback is empty, that section keeps its
     * previous state.
     */
    private fun initViewModel() {
        mViewModel =
            ((ViewModelProvider(this).get(ProjectsViewModel::class.java)))
        // Engagement offers are requested only when the loaded project reports isManager as
        // exactly true, so a null or false value never triggers that load.
        mViewModel?.observeProject(this, { project ->
            if (project?.isManager == true) {
                project.id?.let { projectId -> mViewModel?.loadProjectEngagementOffers(projectId) }
            }
            updateUI()
        }, { _ -> updateUI() })
        mViewModel?.observeContactPersonsForProject(this, { updateContactSection(mViewModel?.getContactPersonsForAProject()) }) { }
        mViewModel?.observeImpactAreas(this, { updateImpactAreasSection(mViewModel?.impactAreas) }) { }
        mViewModel?.observeProjectOwners(this, { updateProjectBySection(mViewModel?.projectOwners) }) { }
        mViewModel?.observeSuggestedProjects(this, { updateSimilarProjectsSection(mViewModel?.suggestedProjects) }) { }
        mViewModel?.observeProjectNeeds(this, { updateProjectNeedsSection(mViewModel?.projectNeeds) }) { }
        // Both callbacks refresh the follow buttons. That also hides the progress bar that
        // onFavClick shows while a follow request runs.
        mViewModel?.observeIsFollowing(this, { handleFollowButtons() }) { handleFollowButtons() }
        // A null or empty result, and the second callback, are replaced by a single
        // NO_PENDING_OFFERS entry. The section then stays visible with its header but without the
        // view-all button. For example, a manager with zero offers sees the plain offers header
        // over that one entry.
        mViewModel?.observeProjectEngagementOffers(this, {
            val offers = mViewModel?.projectEngagementOffers
            updateProjectEngagementOffersSection(
                if (offers.isNullOrEmpty()) arrayOf(
                    ProjectEngagement.NO_PENDING_OFFERS
                ) else offers
            )
        }) { updateProjectEngagementOffersSection(arrayOf(ProjectEngagement.NO_PENDING_OFFERS)) }
        // These two observers take only one callback, so the library and groups entries change
        // only when a permission result arrives or during a full updateBody.
        mViewModel?.observeLibraryAllowed(this, { updateLibrarySection() })
        mViewModel?.observeGroupsAllowed(this, { updateGroupsSection() })
    }

    /**
     * Uses the argument name and image URL until the project loads. Once the project exists, its
     * displayName and photoUrlToLoadIfAny replace them, even when those values are null.
     */
    private fun updateHeader() {
        val project = mViewModel?.project
        var name = arguments?.getString(ARG_COMMUNITY_NAME)
        var imgUrl = arguments?.getString(ARG_IMG_URL)
        if (project != null) {
            name = project.displayName
            imgUrl = project.photoUrlToLoadIfAny
        }
        // The same placeholder drawable is passed for both placeholder slots of
        // ImageUtils.loadImage.
        val imgView = view?.findViewById<ImageView>(R.id.cover)

        imgView?.let { it ->
            ImageUtils.loadImage(
                it,
                imgUrl,
                R.drawable.details_cover_placeholder,
                R.drawable.details_cover_placeholder
            )
        }
        // The name goes to both the collapsing toolbar title and the large title in the content,
        // so the two always match.
        mCollapsingToolbarLayout?.setMyTitle(name)
        val titleTextView =
            view?.findViewById<TextView>(R.id.project_title_textview)
        titleTextView?.text = name
        val forumIcon =
            view?.findViewById<View>(R.id.project_header_forum_icon)
        // A null isForumProject counts as false, so the forum icon appears only when the flag is
        // exactly true.
        forumIcon?.visibility = if (mViewModel?.project?.isForumProject == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Also runs from every updateBody, so the progress bar is hidden and both click listeners are
     * re-attached on each refresh. The toolbar button shows the plain follow text when not
     * following, while the main button uses the follow_plus string.
     */
    private fun handleFollowButtons() {
        val pb = view?.findViewById<View>(R.id.progressBarProjectDetails)
        pb?.visibility = View.GONE
        var followButtonText: String
        val followButton = mCollapsingToolbarLayout?.getFollowButton()
        var mainFollowButton: TextView? = null
        // A null result from isFollowing is treated as not following.
        if (mViewModel?.isFollowing() == true) {
            followButtonText = getString(R.string.following)
            followButton?.text = followButtonText
            mainFollowButton =
                view?.findViewById(R.id.project_follow_button_main)
            mainFollowButton?.text = followButtonText
        } else {
            followButtonText = getString(R.string.follow)
            followButton?.text = followButtonText
            mainFollowButton =
                view?.findViewById(R.id.project_follow_button_main)
            mainFollowButton?.text = getString(R.string.follow_plus)
        }
        followButton?.setOnClickListener { onFavClick() }
        mainFollowButton?.setOnClickListener { onFavClick() }
    }

    /**
     * The tracked created value is true when this click will follow and false when it will
     * unfollow. It is read from isFollowing before the request starts, so it reflects the state at
     * the moment of the click.
     */
    private fun onFavClick() {
        val projectId = arguments?.getString(ARG_COMMUNITY_ID)
        val projectName = arguments?.getString(ARG_COMMUNITY_NAME)
        Tracker.track(
            context,
            "Follow",
            "entityId",
            projectId,
            "entityName",
            projectName,
            "entityType",
            "Project",
            "created",
            mViewModel?.isFollowing() != true
        )
        // The spinner stays visible until the follow observer calls handleFollowButtons.
        val pb = view?.findViewById<View>(R.id.progressBarProjectDetails)
        pb?.visibility = View.VISIBLE
        // No follow request is sent when the arguments carry no project id.
        projectId?.let {
            mViewModel?.follow(
                it, mViewModel?.isFollowing() != true
            )
        }
    }

    /**
     * Sends nothing when subpage is null. The id and name come from the arguments, not from the
     * loaded project, so a renamed project is still tracked under its argument name.
     */
    private fun trackSubpage(
        subpage: String?
    ) {
        val communityId = arguments?.getString(ARG_COMMUNITY_ID)
        val communityName = arguments?.getString(ARG_COMMUNITY_NAME)

        subpage?.apply {
            Tracker.track(
                context,
                "Browse page",
                "page",
                "Project",
                "subpage",
                subpage,
                "entityId",
                communityId,
                "entityType",
                "Project",
                "entityName",
                communityName
            )
        }
    }

    /**
     * Runs once during view creation and again on each project callback. The header is redrawn
     * first, then every body section.
     */
    private fun updateUI() {
        updateHeader()
        updateBody()
    }

    /**
     * Redraws every section from the view model's current values, so a single load that lands
     * early leaves the other sections hidden until their own data arrives. Section listeners are
     * re-attached on every call.
     */
    private fun updateBody() {
        handleFollowButtons()
        handleReadLatestNews()
        updateLinkContainer()
        updateLifetimeSection(mViewModel?.project)
        updateLocationSection(mViewModel?.project)
        updateSummarySection(mViewModel?.project)
        updateContactSection(mViewModel?.getContactPersonsForAProject())
        updateImpactAreasSection(mViewModel?.impactAreas)
        updateProjectBySection(mViewModel?.projectOwners)
        updateSimilarProjectsSection(mViewModel?.suggestedProjects)
        updateProjectNeedsSection(mViewModel?.projectNeeds)
        updateProjectEngagementOffersSection(mViewModel?.projectEngagementOffers)
        updateMembersSection()
        updateOrganisationsSection()
        updateLibrarySection()
        updateGroupsSection()
    }

    /**
     * The feed click prefers the loaded project's displayName and falls back to the argument name
     * when the project or its name is null. It shows the progress bar, then hands the work to
     * ReadLatestNewsTask through executeAsync.
     */
    private fun handleReadLatestNews() {
        view?.findViewById<View>(R.id.read_the_latest_news_button)
            ?.setOnClickListener {
                trackSubpage("Feed")

                val communityId = arguments?.getString(ARG_COMMUNITY_ID)
                val communityName = when (val project = mViewModel?.project) {
                    null -> arguments?.getString(ARG_COMMUNITY_NAME)
                    else -> project.displayName ?: arguments?.getString(ARG_COMMUNITY_NAME)
                }
                val pb = view?.findViewById<View>(R.id.progressBarProjectDetails)
                pb?.visibility = View.VISIBLE

                mViewModel?.executeAsync(ReadLatestNewsTask(communityId, this, communityName))
            }
    }

    /**
     * The link row is shown whenever url is non-null, including an empty string, and hidden
     * otherwise.
     */
    private fun updateLinkContainer() {
        val linkContainer = view?.findViewById<View>(R.id.project_url_container)
        mViewModel?.project?.url?.apply {
            linkContainer?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.url_textview)?.text = mViewModel?.project?.url
        } ?: run {
            linkContainer?.visibility = View.GONE
        }
    }

    /**
     * The header counts pending offers, and the list shows at most three offers in
     * comparatorOffers order. The view-all button is hidden when the only entry is
     * NO_PENDING_OFFERS. Its click uses the view model's own offer list, not the padded argument,
     * and does nothing until both that list and the project are loaded.
     */
    private fun updateProjectEngagementOffersSection(projectOffers: Array<ProjectEngagement>?) {
        val offersSection = view?.findViewById<View>(R.id.project_engagement_offers_container)
        val viewAllButton = view?.findViewById<View>(R.id.view_all_project_offers)
        if (projectOffers.isNullOrEmpty()) {
            offersSection?.visibility = View.GONE
        } else {
            val offersHeader = view?.findViewById<TextView>(R.id.project_engagement_offers_header)
            offersHeader?.text = getHeaderTextForEngagementOffers(projectOffers)
            offersSection?.visibility = View.VISIBLE
            // For example, an array holding just NO_PENDING_OFFERS hides the button, while two
            // real offers show it.
            if (projectOffers.size == 1 && projectOffers[0] == ProjectEngagement.NO_PENDING_OFFERS) {
                viewAllButton?.visibility = View.GONE
            } else {
                viewAllButton?.visibility = View.VISIBLE
            }
            viewAllButton?.setOnClickListener {
                mViewModel?.projectEngagementOffers?.let { engagements ->
                    mViewModel?.project?.let { project ->
                        val fragment = ProjectEngagementsListFragment.newInstance(engagements, project)
                        (activity as MainActivity?)?.showDetail(fragment, false)
                    }
                }
            }
            // The adapter is built once with this fragment. Later updates treat it as a
            // ProjectEngagementOffersAdapter and only swap its data, which keeps the list's scroll
            // state.
            val adapter = mProjectEngagementOffersList?.adapter
            val top3Offers = getTheSuitable3OffersAtMost(projectOffers)
            if (adapter == null) {
                mProjectEngagementOffersList?.adapter =
                    EngagementOffersAdapterImpl(top3Offers, this)
            } else {
                (adapter as ProjectEngagementOffersAdapter).setData(top3Offers)
            }
        }
    }

    /**
     * Hidden for a null or empty array. Otherwise the needs are copied into a new list for the
     * adapter.
     */
    private fun updateProjectNeedsSection(projectNeeds: Array<ProjectNeed>?) {
        val projectNeedsSection = view?.findViewById<View>(R.id.project_needs_container)
        when {
            projectNeeds.isNullOrEmpty() -> projectNeedsSection?.visibility = View.GONE
            else -> {
                projectNeedsSection?.visibility = View.VISIBLE
                val adapter = mProjectNeedsList?.adapter
                if (adapter == null) {
                    mProjectNeedsList?.adapter =
                        NeedsAdapterImpl(arrayListOf(*projectNeeds))
                } else {
                    (adapter as ProjectNeedsAdapter).setData(
                        arrayListOf(*projectNeeds)
                    )
                }
                // The engage click captures the needs array from this update. It sends the current
                // project and owners, either of which may still be null, to
                // ProjectRequestToEngageFragment.
                view?.findViewById<View>(R.id.engage_button)?.setOnClickListener {
                    val fragment = ProjectRequestToEngageFragment.newInstance(
                        mViewModel?.project, projectNeeds, mViewModel?.projectOwners)
                    (activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
        }
    }

    /**
     * At most four suggested projects appear inline, and view-all appears only when there are more
     * than four. For example, six projects show four rows plus a button that opens all six, while
     * exactly four show no button.
     */
    private fun updateSimilarProjectsSection(projects: Array<Project>?) {
        val similarProjectsSection =
            view?.findViewById<View>(R.id.related_projects_container)
        when {
            projects.isNullOrEmpty() -> similarProjectsSection?.visibility = View.GONE
            else -> {
                similarProjectsSection?.visibility = View.VISIBLE
                val viewAllButton =
                    view?.findViewById<View>(R.id.view_all_related_projects)
                when {
                    projects.size > 4 -> {
                        viewAllButton?.visibility = View.VISIBLE
                        viewAllButton?.setOnClickListener {
                            // The list fragment is built only after the project loads. Before
                            // that, showDetail receives null.
                            val projectsBaseFragment =
                                mViewModel?.project?.let {
                                    SuggestedProjectsListFragment.newInstance(
                                        arrayListOf(
                                            *projects
                                        ), it
                                    )
                                }
                            (activity as MainActivity?)?.showDetail(projectsBaseFragment, false)
                        }
                    }
                    else -> {
                        viewAllButton?.visibility = View.GONE
                    }
                }
                val adapter = mRelatedProjectsList?.adapter
                when (adapter) {
                    null -> {
                        mRelatedProjectsList?.adapter = object :
                            ProjectsBaseAdapter(
                                ArrayList(projects.take(4))
                            ) {
                            override fun getItemType(): Int
                                = 8

                            // Row clicks are routed to the fragment's own onProjectClick, so they
                            // pass through the same permission check.
                            override fun onProjectClick(project: Project) {
                                this@ProjectDetailsFragment.onProjectClick(project)
                            }
                        }
                    }
                    else -> {
                        (adapter as ProjectsBaseAdapter).setData(
                            ArrayList(
                                projects.take(4)
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Counts offers whose status equals "Pending" exactly; TextUtils.equals tolerates null and is
     * case-sensitive. For example, two pending offers out of five give the offers string followed
     * by " (2 pending)", and zero pending gives the string alone.
     */
    private fun getHeaderTextForEngagementOffers(offers: Array<ProjectEngagement>): String {
        var pendingOffers = 0
        for (offer in offers) {
            if (TextUtils.equals(offer.status, "Pending")) {
                pendingOffers += 1
            }
        }
        return when {
            pendingOffers > 0 -> "${resources.getString(R.string.offers)} ($pendingOffers pending)"
            else -> resources.getString(R.string.offers)
        }
    }

    /**
     * Copies the array before sorting, so the caller's order is left alone. take(3) returns every
     * element when there are fewer than three. For example, five offers give the first three after
     * sorting.
     */
    private fun getTheSuitable3OffersAtMost(projectOffers: Array<ProjectEngagement>): ArrayList<ProjectEngagement> {
        val list = arrayListOf(*projectOffers)
        list.sortWith(ProjectEngagement.comparatorOffers)
        val offersAtMost = list.take(3)
        return ArrayList(offersAtMost)
    }

    /**
     * Hidden for a null or empty array. Otherwise it fills the horizontal list, whose anonymous
     * adapter forwards taps to onTopicClick.
     */
    private fun updateImpactAreasSection(topics: Array<Topic>?) {
        val impactAreasSection =
            view?.findViewById<View>(R.id.impact_areas_container)
        when {
            topics.isNullOrEmpty() -> impactAreasSection?.visibility = View.GONE
            else -> {
                impactAreasSection?.visibility = View.VISIBLE
                val adapter = mImpactAreasList?.adapter
                when (adapter) {
                    null -> {
                        mImpactAreasList?.adapter =
                            object : SimpleTopicsAdapter(
                                arrayListOf(
                                    *topics
                                )
                            ) {
                                override fun onTopicClick(topic: Topic) {
                                    this@ProjectDetailsFragment.onTopicClick(topic)
                                }
                            }
                    }
                    else -> {
                        (adapter as SimpleTopicsAdapter).setData(
                            arrayListOf(
                                *topics
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Hidden when there are no contacts. The contact button appears only while Sendbird messaging
     * is enabled, and its click sends the contacts array captured during this update.
     */
    private fun updateContactSection(contacts: Array<Member>?) {
        val contactsSection =
            view?.findViewById<View>(R.id.contact_container)
        when {
            contacts.isNullOrEmpty() -> contactsSection?.visibility = View.GONE
            else -> {
                contactsSection?.visibility = View.VISIBLE
                when {
                    mContactList?.adapter == null -> mContactList?.adapter =
                        ParticipantsListAdapter(arrayListOf(*contacts))
                    else -> {
                        (mContactList?.adapter as ParticipantsListAdapter).setData(
                            arrayListOf(*contacts)
                        )
                    }
                }
                if (SendbirdMessagesService.isMessagingEnabled()) {
                    view?.findViewById<View>(R.id.contact_button)?.visibility = View.VISIBLE
                    view?.findViewById<View>(R.id.contact_button)?.setOnClickListener {
                        navigateToMessageForParticipantId(contacts)
                    }
                } else {
                    view?.findViewById<View>(R.id.contact_button)?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Starts NavigateToMessageTask through the view model with all given contacts, a fixed English
     * error message and the host cast to MainActivity.
     */
    fun navigateToMessageForParticipantId(contacts: Array<Member>) {
        mViewModel?.executeAsync(
            NavigateToMessageTask(
                contacts,
                errorCannotCreateConversation = "Cannot create conversation. Please try later",
                activity = (activity as MainActivity?)
            )
        )
    }

    /**
     * Inside run, the receiver is the container, so visibility refers to it. The view it uses is
     * still the fragment's root. Owner names that are null are dropped, and the rest are joined
     * with joinToString's default separator, a comma and a space.
     */
    private fun updateProjectBySection(projectOwners: Array<Organization>?) {
        view?.findViewById<View>(R.id.project_by_container)?.run {
            projectOwners
                ?.takeIf { it.isNotEmpty() }
                ?.mapNotNull { it.name }
                ?.joinToString()?.also {
                    // Before each configuration, the library's shared SaveState flag is reset to
                    // collapsed, so the text starts folded to three lines with blue more and less
                    // links.
                    view?.findViewById<ShowMoreTextView>(R.id.project_by_textview)?.let { textView ->
                        SaveState.isCollapse = true
                        textView.setShowingLine(3)
                        textView.addShowMoreText("more")
                        textView.addShowLessText("less")
                        textView.setShowMoreColor(
                            textView.resources.getColor(
                                R.color.main_blue,
                                textView.context.theme
                            )
                        )
                        textView.setShowLessTextColor(
                            textView.resources.getColor(
                                R.color.main_blue,
                                textView.context.theme
                            )
                        )
                        textView.text = it
                    }
                    visibility = View.VISIBLE
                } ?: run {
                visibility = View.GONE
            }
        }
    }

    /**
     * A null or empty executiveSummary hides the section. Otherwise the HTML is parsed and turned
     * back into plain text, so the view shows the words without markup, folded to five lines.
     */
    private fun updateSummarySection(project: Project?) {
        val summarySection = view?.findViewById<View>(R.id.project_summary_container)
        when {
            !TextUtils.isEmpty(project?.executiveSummary) -> {
                summarySection?.visibility = View.VISIBLE
                val text =
                    Html.fromHtml(project?.executiveSummary, Html.FROM_HTML_MODE_LEGACY).toString()
                val textView = view?.findViewById<ShowMoreTextView>(R.id.summary_tv)
                SaveState.isCollapse = true
                textView?.setShowingLine(5)
                textView?.addShowMoreText("more")
                textView?.addShowLessText("less")
                textView?.setShowMoreColor(
                    resources.getColor(R.color.main_blue, context?.theme))
                textView?.setShowLessTextColor(
                    resources.getColor(R.color.main_blue, context?.theme))
                textView?.text = text
            }
            else -> {
                summarySection?.visibility = View.GONE
            }
        }
    }

    /**
     * Countries are joined with a comma and a space and shown in a three-line collapsible view. A
     * null or empty list hides the container, and inside run, visibility again refers to the
     * container.
     */
    private fun updateLocationSection(project: Project?) {
        view?.findViewById<View>(R.id.geographical_locations_container)?.run {
            project?.countries
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString()
                ?.also {
                    view?.findViewById<ShowMoreTextView>(R.id.geographical_locations_textview)?.let { textView ->
                        SaveState.isCollapse = true
                        textView.setShowingLine(3)
                        textView.addShowMoreText("more")
                        textView.addShowLessText("less")
                        textView.setShowMoreColor(
                            textView.resources.getColor(
                                R.color.main_blue,
                                textView.context.theme
                            )
                        )
                        textView.setShowLessTextColor(
                            textView.resources.getColor(
                                R.color.main_blue,
                                textView.context.theme
                            )
                        )
                        textView.text = it
                    }
                    visibility = View.VISIBLE
                } ?: run {
                visibility = View.GONE
            }
        }
    }

    /**
     * The section needs both dates. With either one missing it is hidden; otherwise
     * EventDetailsFragment.getEventPeriod formats the range.
     */
    private fun updateLifetimeSection(project: Project?) {
        val lifetimeSection = view?.findViewById<View>(R.id.project_lifetime_container)
        if (project?.startDate != null && project.endDate != null) {
            lifetimeSection?.visibility = View.VISIBLE
            val lifetimeTextView =
                lifetimeSection?.findViewById<TextView>(R.id.project_lifetime_textview)
            lifetimeTextView?.text =
                EventDetailsFragment.getEventPeriod(project.startDate, project.endDate)
        } else {
            lifetimeSection?.visibility = View.GONE
        }
    }

    /**
     * Shown only when isLibraryAllowed is exactly true. The click opens CommunityLibraryFragment
     * with the project id read at the time of this update.
     */
    private fun updateLibrarySection() {
        val container = view?.findViewById<View>(R.id.library_container)
        val communityId = arguments?.getString(ARG_COMMUNITY_ID)
        if (mViewModel?.isLibraryAllowed() == true) {
            container?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.library_container)?.setOnClickListener {
                val fragment = CommunityLibraryFragment()
                val bundle = Bundle()
                bundle.putString(CommunityLibraryFragment.ARG_COMMUNITY_ID, communityId)
                fragment.arguments = bundle
                (activity as MainActivity?)?.showDetail(fragment, false)
            }
        } else {
            container?.visibility = View.GONE
        }
    }

    /**
     * Works like the library entry, but also sets ARG_IS_PROJECT to true so the groups screen
     * opens in project mode.
     */
    private fun updateGroupsSection() {
        val container = view?.findViewById<View>(R.id.groups_container)
        val communityId = arguments?.getString(ARG_COMMUNITY_ID)
        if (mViewModel?.isGroupsAllowed() == true) {
            container?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.groups_container)?.setOnClickListener {
                val fragment = CommunityGroupsFragment()
                val bundle = Bundle()
                bundle.putString(CommunityGroupsFragment.ARG_COMMUNITY_ID, communityId)
                bundle.putBoolean(CommunityGroupsFragment.ARG_IS_PROJECT, true)
                fragment.arguments = bundle
                (activity as MainActivity?)?.showDetail(fragment, false)
            }
        } else {
            container?.visibility = View.GONE
        }
    }

    /**
     * The container is always clickable. The name comes from the loaded project's displayName,
     * which may be null, and falls back to the argument name only when no project is loaded.
     */
    private fun updateOrganisationsSection() {
        view?.findViewById<View>(R.id.organisations_container)?.setOnClickListener {
            trackSubpage("Organisations")

            val communityId = arguments?.getString(ARG_COMMUNITY_ID)
            val projectReal = mViewModel?.project
            val communityName = when (projectReal) {
                null -> arguments?.getString(ARG_COMMUNITY_NAME)
                else -> projectReal.displayName
            }
            val bundle = Bundle()
            bundle.putString(ProjectOrganizationsListFragment.ARG_COMMUNITY_ID, communityId)
            bundle.putString(ProjectOrganizationsListFragment.ARG_MIXPANEL_TYPE, projectReal?.mixpanelType)
            bundle.putString(ProjectOrganizationsListFragment.ARG_COMMUNITY_NAME, communityName)
            // The fragment is created by reflection, so it needs a public no-argument constructor.
            val fragment = ProjectOrganizationsListFragment::class.java.newInstance()
            fragment.arguments = bundle
            (activity as MainActivity?)?.showDetail(fragment, false)
        }
    }

    /**
     * The click does nothing when no project id was passed. The name prefers the loaded project's
     * displayName and falls back to the argument name.
     */
    private fun updateMembersSection() {
        view?.findViewById<View>(R.id.members_container)?.setOnClickListener {
            trackSubpage("Members")
            val communityId = arguments?.getString(ARG_COMMUNITY_ID)
            if (communityId != null) {
                val projectReal = mViewModel?.project
                val communityName = when (val project = projectReal) {
                    null -> arguments?.getString(ARG_COMMUNITY_NAME)
                    else -> project.displayName ?: arguments?.getString(ARG_COMMUNITY_NAME)
                }
                val fragment = ProjectMembersListFragment.newInstance(communityId, communityName)
                (activity as MainActivity?)?.showDetail(fragment, false)
            }
        }
    }

    /**
     * The click is ignored until the project loads, because the details fragment needs both the
     * offer and its project.
     */
    fun onProjectEngagementOfferClick(projectEngagementOffer: ProjectEngagement) {
        mViewModel?.project?.let { project ->
            val fragment =
                ProjectEngagementOfferDetailsFragment.newInstance(
                    projectEngagementOffer,
                    project
                )
            (activity as MainActivity?)?.showDetail(fragment, false)
        }
    }

    /**
     * The target project opens only after the projects:access permission check passes. It goes
     * through newInstance, which records its own browse event, with no parent name and no origin.
     */
    fun onProjectClick(project: Project) {
        activity.checkUserPermissionAndAccessFeature(
            permissionToCheck = "projects:access",
            trackerValue = "Initiatives",
            actionOnPermissionGranted = {
                val fragment = newInstance(
                    context,
                    project.id,
                    project.name,
                    null,
                    project.photoUrlToLoadIfAny
                )
                (activity as MainActivity?)?.showDetail(fragment, false)
            })
    }

    /**
     * Opens the topic screen with the topic's id, name and image URL; the last argument passed is
     * false.
     */
    fun onTopicClick(topic: Topic) {
        val fragment =
            TopicDetailsFragment.newInstance(topic.id, topic.name, topic.imageUrl, false)
        (activity as MainActivity?)?.showDetail(fragment, false)
    }

    /**
     * The member task runs only after the people:access permission check passes.
     */
    fun onMemberClick(member: Member) {
        activity.checkUserPermissionAndAccessFeature(
            permissionToCheck = "people:access",
            trackerValue = "User",
            actionOnPermissionGranted = MemberClickTask(member, this))
    }

    /**
     * Argument keys are prefixed with this class's full name, so they cannot collide with other
     * keys in the same bundle.
     */
    companion object {
        private val CLASS = ProjectDetailsFragment::class.java.name
        private val ARG_COMMUNITY_ID = CLASS + ".id"
        private val ARG_COMMUNITY_NAME = CLASS + ".name"
        private val ARG_PARENT_NAME = CLASS + ".parentName"
        private val ARG_IMG_URL = CLASS + ".imgUrl"

        /**
         * Records the browse event when the fragment is created, not when it becomes visible.
         * Every value is nullable and goes into the bundle unchanged; origin is only tracked,
         * never stored.
         */
        fun newInstance(context: Context?, projectId: String?, projectName: String? = null, parentName: String? = null, imgUrl: String? = null, origin: String? = null): ProjectDetailsFragment {
            Tracker.track(context,
                "Browse page",
                "page",
                "Project",
                "entityId",
                projectId,
                "entityName",
                projectName,
                "entityType",
                "Project",
                "origin",
                origin
            )
            val fragment = ProjectDetailsFragment()
            val bundle = Bundle()
            bundle.putString(ARG_COMMUNITY_ID, projectId)
            bundle.putString(ARG_COMMUNITY_NAME, projectName)
            bundle.putString(ARG_PARENT_NAME, parentName)
            bundle.putString(ARG_IMG_URL, imgUrl)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Binds each topic name into an article_topic row. Subclasses supply onTopicClick, as the
     * impact-areas list does.
     */
    abstract class SimpleTopicsAdapter(data: ArrayList<Topic>) :
        RecyclerViewArrayListAdapter<Topic, SimpleTopicsAdapter.TopicHolder>(data) {

        /**
         * Looks up the text view once per holder, so binding only sets text and a listener.
         */
        class TopicHolder : RecyclerView.ViewHolder {
            var textView: TextView

            constructor(itemView: View) : super(itemView) {
                this.textView = itemView.findViewById(R.id.text)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.article_topic, parent, false)
            return TopicHolder(view)
        }

        override fun onBindViewHolder(holder: TopicHolder, position: Int) {
            // A null item leaves the recycled row showing whatever it was last bound to.
            val item = data?.get(position)
            if (item != null) {
                holder.textView.text = item.name
                holder.itemView.setOnClickListener { onTopicClick(item) }
            }
        }

        protected abstract fun onTopicClick(topic: Topic)
    }

    /**
     * Session cards are sized from the screen width, which is measured once when the adapter is
     * constructed, using the window manager of App.instance.
     */
    class SessionsAdapter(data: ArrayList<Session>?) : RecyclerViewArrayListAdapter<Session, SessionsAdapter.SessionViewHolder>(data){

        val width: Int
        init {
            val displayMetrics = DisplayMetrics()
            val wm: WindowManager = App.instance.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(displayMetrics)
            width = displayMetrics.widthPixels
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
            val view = ToplinkUtils.inflate(parent, R.layout.session_card, false)
            // Each card takes 95 percent of the screen width, truncated toward zero. For example,
            // 1080 px gives 1026 px.
            view.layoutParams.width = (width * 0.95).toInt()
            return SessionViewHolder(view)
        }

        override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
            // getOrNull turns an out-of-range position into null, so such a row is skipped instead
            // of throwing.
            val session = data?.getOrNull(position)
            if (session != null) {
                // The placeholder depends on the session format and is shown for a missing or
                // empty photoUrl, as well as while loading.
                val placeholder = SessionTopDetailFragment.getPlaceholder(session.format)

                var isImageLoaded = false
                session.photoUrl
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        ImageUtils.loadImage(holder.image, it, placeholder, placeholder)
                        isImageLoaded = true
                    }
                if (!isImageLoaded) {
                    holder.image.setImageResource(placeholder)
                }
                holder.name.text = session.name
                holder.date.text = session.getDisplayDate()

                // The type is matched exactly. "Virtual" shows a fixed string, "Hybrid" shows the
                // location wrapped in the location_plus_online string, and any other type shows
                // the location alone.
                holder.location.text =
                    when (session.type) {
                        "Virtual" ->
                            App.instance.getString(R.string.virtual_session)
                        else -> {
                            val sessionLocation = session.location()
                            when (session.type) {
                                "Hybrid" ->
                                    App.instance.getString(
                                        R.string.location_plus_online,
                                        sessionLocation
                                    )
                                else ->
                                    sessionLocation
                            }
                        }
                    }
                // Opens SessionDetailFragment through the activity that owns the row's context.
                holder.itemView.setOnClickListener { view ->
                    (view.context as MainActivity?)?.showDetail(
                        SessionDetailFragment.newInstance(session)
                    )
                }
            }
        }

        /**
         * Finds the image, name, date and location views once per holder.
         */
        class SessionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.live_session_image)
            val name: TextView = itemView.findViewById(R.id.live_session_name)
            val date: TextView = itemView.findViewById(R.id.live_session_date)
            val location: TextView = itemView.findViewById(R.id.live_session_location)
        }

    }
}
