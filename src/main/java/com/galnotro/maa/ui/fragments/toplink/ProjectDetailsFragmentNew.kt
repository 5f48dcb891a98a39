/*
 * Shows the detail screen of one project: a collapsing header with cover image, title and follow
 * buttons, above a scrolling body of optional sections such as link, lifetime, locations, summary,
 * contacts, impact areas, owners, related projects, needs, engagement offers, members and
 * organisations. newInstance packs the id, name and image URL into arguments. Those arguments act
 * as fallback header data and as the key for the loads that onActivityCreated starts. A
 * ProjectsViewModel holds the loaded data, and the observers registered in initViewModel redraw
 * only their own section, while updateUI redraws everything from whatever the view model currently
 * holds. Each list section builds its adapter on its first non-empty data and afterwards only
 * swaps that adapter's data. Clicks open further fragments through MainActivity.showDetail.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.skyhope.showmoretextview.SaveState
import com.skyhope.showmoretextview.ShowMoreTextView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.displayAlertNoAccessForDigitalMembers
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.events.ParticipantDetailFragment
import com.galnotro.maa.data.ParticipantsListAdapter
import com.galnotro.maa.ui.widgets.ProjectDetailsCustomCollapsingToolbarLayout
import com.galnotro.maa.ui.widgets.textview.HeavyFontTextView
import com.galnotro.maa.ui.widgets.textview.MediumFontTextView
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Comparator

class ProjectDetailsFragmentNew : Fragment() {

    private var mCollapsingToolbarLayout: ProjectDetailsCustomCollapsingToolbarLayout? = null
    internal var mViewModel: ProjectsViewModel? = null
    /**
     * The five lists are looked up and given layout managers in onActivityCreated. The update
     * methods depend on that having run first: they create each adapter on the first data they
     * receive and afterwards only call setData on it.
     */
    private var mContactList: RecyclerView? = null
    private var mImpactAreasList: RecyclerView? = null
    private var mProjectEngagementOffersList: RecyclerView? = null
    private var mRelatedProjectsList: RecyclerView? = null
    private var mProjectNeedsList: RecyclerView? = null

    companion object {
        private val CLASS: String = ProjectDetailsFragmentNew::class.java.name
        /**
         * Each key is prefixed with the class name, so these entries cannot collide with bundle
         * keys built the same way by other fragments.
         */
        val ARG_COMMUNITY_ID = "$CLASS.id"
        val ARG_COMMUNITY_NAME = "$CLASS.name"
        private val ARG_PARENT_NAME = "$CLASS.parentName"
        private val ARG_IMG_URL = "$CLASS.imgUrl"

        /**
         * Any argument may be null. A null id means onActivityCreated starts no loads, and the
         * header then shows only the passed name and image.
         */
        fun newInstance(communityId: String?, communityName: String?,
                        parentName: String?, imgUrl: String?): ProjectDetailsFragmentNew {
            val fragment = ProjectDetailsFragmentNew()
            val args = Bundle()
            args.putString(ARG_COMMUNITY_ID, communityId)
            args.putString(ARG_COMMUNITY_NAME, communityName)
            args.putString(ARG_PARENT_NAME, parentName)
            args.putString(ARG_IMG_URL, imgUrl)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Returns null when the host is not an AppCompatActivity or has no action bar set, so callers
     * use safe calls.
     */
    private fun getSupportActionBar() = (activity as? AppCompatActivity)?.supportActionBar

    private fun setupCollapsingBar() {
        mCollapsingToolbarLayout = view?.findViewById(R.id.collapsing_toolbar_layout)


        val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        // Only a ToplinkActivity host has this fragment's toolbar installed as its action bar. Its
        // built-in title is blanked because the collapsing layout draws the project name itself.
        if (activity is ToplinkActivity) {
            (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
            getSupportActionBar()?.setDisplayShowTitleEnabled(false)
            getSupportActionBar()?.title = null
        }


        val hideSubtitleOffset = resources.getDimensionPixelSize(R.dimen.hide_project_details_header_title_offset)
        val showFollowButtonInHeaderOffset = resources.getDimensionPixelSize(R.dimen.show_project_details_header_follow_button)

        val scrollView = view?.findViewById<NestedScrollView>(R.id.project_details_nested_scrollview)
        // This is the offset at the moment of setup, not a live value. It falls back to 0 when the
        // scroll view is missing, so the title and header follow button then start hidden.
        val initialScrollPosition = scrollView?.computeVerticalScrollOffset() ?: 0
        // The title appears once the offset passes the dimension threshold. For example, with a
        // 120 px threshold an offset of 150 shows it and an offset of 120 does not, because the
        // comparison is strict.
        mCollapsingToolbarLayout?.showTitle(initialScrollPosition > hideSubtitleOffset)
        mCollapsingToolbarLayout?.showFollowButton(initialScrollPosition > showFollowButtonInHeaderOffset)
        mCollapsingToolbarLayout?.updateLp()
        // Handler() binds to the looper of the calling thread, which is the main thread here.
        // After 200 ms the body is scrolled back to the top, and on API 23+ the listener below
        // then re-evaluates the header for scrollY 0.
        Handler().postDelayed(Runnable {
            scrollView?.scrollTo(0, 0)
        }, 200)
        //scroll listener requires api 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 no listener is attached, so the title and follow-button visibility stay
            // at the values computed from the initial offset.
            scrollView?.setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                mCollapsingToolbarLayout?.showTitle(scrollY > hideSubtitleOffset)
                // updateLp runs between the two visibility changes. Its relative order with
                // showFollowButton differs from the initial setup above.
                mCollapsingToolbarLayout?.updateLp()
                mCollapsingToolbarLayout?.showFollowButton(scrollY > showFollowButtonInHeaderOffset)
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.project_details, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupCollapsingBar()
        mRelatedProjectsList =
                view?.findViewById(R.id.related_projects_list)
        mRelatedProjectsList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mContactList =
                view?.findViewById(R.id.contact_list)
        mContactList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mProjectNeedsList =
                view?.findViewById(R.id.projects_needs_list)
        mProjectNeedsList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mImpactAreasList =
                view?.findViewById(R.id.impact_areas_list)
        mImpactAreasList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mProjectEngagementOffersList =
                view?.findViewById(R.id.project_engagement_offers_recyclerview)
        // Unlike the other lists, this one is dereferenced with !!. The layout must therefore
        // contain it, and updateProjectEngagementOffersSection relies on it being non-null as
        // well.
        mProjectEngagementOffersList!!.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Observers must be registered before the loads below are started, so that every result
        // reaches its section.
        initViewModel()

        // Every load uses the same community id. Engagement offers are not loaded here, because
        // they depend on the loaded project, as set up in initViewModel.
        arguments?.getString(ARG_COMMUNITY_ID)?.let {
            mViewModel?.loadProjectDetails(it)
            mViewModel?.loadProjectFollowing(it)
            mViewModel?.loadContactPersonsForProject(it)
            mViewModel?.loadProjectOwners(it)
            mViewModel?.getPermissionsAllowedForLibraryAndGroupsAndFeed(it)
            mViewModel?.loadImpactAreas(it)
            mViewModel?.loadProjectOwners(it)
            mViewModel?.loadSuggestedProjects(it)
            mViewModel?.loadProjectNeeds(it)
        }
        // This first pass renders the header from the arguments and hides every section that has
        // no data yet. Later observer callbacks fill the sections in.
        updateUI()
        setHasOptionsMenu(false)

    }


    private fun initViewModel() {
        // Scoped to this fragment, so the data survives configuration changes for as long as the
        // fragment instance lives.
        mViewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)
        // Offers are requested only after a project arrives whose isManager flag is set.
        // Non-managers therefore never load them and keep the offers section hidden.
        mViewModel?.observeProject(viewLifecycleOwner, Observer {
            if (it != null && it.isManager) {
                it.id?.let { id -> mViewModel?.loadProjectEngagementOffers(id) }
            }
            updateUI()
        }, Observer {
            updateUI()
        })
        mViewModel?.observeContactPersonsForProject(viewLifecycleOwner, Observer {
            // The observed value is ignored. The section reads the current list back from the view
            // model instead.
            updateContactSection(mViewModel?.getContactPersonsForAProject())
        }, Observer { })
        mViewModel?.observeImpactAreas(viewLifecycleOwner, Observer {
            updateImpactAreasSection(mViewModel?.impactAreas)
        }, Observer { })
        mViewModel?.observeProjectOwners(viewLifecycleOwner, Observer {
            updateProjectBySection(mViewModel?.projectOwners)
        }, Observer { })
        mViewModel?.observeSuggestedProjects(viewLifecycleOwner, Observer {
            updateSimilarProjectsSection(mViewModel?.suggestedProjects)
        }, Observer { })
        mViewModel?.observeProjectNeeds(viewLifecycleOwner, Observer {
            updateProjectNeedsSection(mViewModel?.projectNeeds)
        }, Observer { })
        mViewModel?.observeIsFollowing(viewLifecycleOwner, Observer {
            handleFollowButtons()
        }, Observer {
            handleFollowButtons()
        })
        // without any offers a single placeholder entry is shown
        mViewModel?.observeProjectEngagementOffers(viewLifecycleOwner, Observer {
            val offers = mViewModel?.projectEngagementOffers
            updateProjectEngagementOffersSection(if (offers.isNullOrEmpty()) arrayOf(Toplink.ProjectEngagement.NO_PENDING_OFFERS) else offers)
        }, Observer {
            // The second callback always shows just the placeholder, whatever the view model
            // holds.
            updateProjectEngagementOffersSection(arrayOf(Toplink.ProjectEngagement.NO_PENDING_OFFERS))
        })
    }

    private fun updateHeader() {
        val project = mViewModel?.project
        // The arguments provide the name and image until the project loads. After that the
        // project's values replace them even when they are null.
        var name = arguments?.getString(ARG_COMMUNITY_NAME)
        var imageUrl = arguments?.getString(ARG_IMG_URL)

        if (project != null) {
            name = project.displayName
            imageUrl = project.photoUrlToLoadIfAny
        }
        // This is a non-null cast, so it throws if the fragment has no view. The method may only
        // run while the view exists.
        val imageView = view?.findViewById<View>(R.id.cover) as AppCompatImageView
        ImageUtils.loadImage(imageUrl, imageView, R.drawable.details_cover_placeholder, R.drawable.details_cover_placeholder, "")
        mCollapsingToolbarLayout?.setMyTitle(name)
        requireView().findViewById<HeavyFontTextView>(R.id.project_title_textview).text = name
        // The forum icon stays hidden until a loaded project reports isForumProject as true; a
        // null project counts as false.
        requireView().findViewById<CircleImageView>(R.id.project_header_forum_icon).visibility =
                if (mViewModel?.project?.isForumProject == true) View.VISIBLE else View.GONE
    }

    private fun handleFollowButtons() {
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBarProjectDetails)
        // Hiding the progress bar here ends the spinner that onFavClick shows. That happens on the
        // next follow-state callback or on any full redraw.
        progressBar.visibility = View.GONE
        val followButton = mCollapsingToolbarLayout?.getFollowButton()

        // A null view model or a null answer counts as not following. The header button then reads
        // "follow", while the main button uses the follow_plus string.
        if (mViewModel?.isFollowing() == true) {
            followButton?.text = getString(R.string.following)
            requireView().findViewById<MediumFontTextView>(R.id.project_follow_button_main).text = getString(R.string.following)
        } else {
            followButton?.text = getString(R.string.follow)
            requireView().findViewById<MediumFontTextView>(R.id.project_follow_button_main).text = getString(R.string.follow_plus)
        }
        // Listeners are replaced on every call, so repeated redraws never stack handlers.
        followButton?.setOnClickListener {
            onFavClick()
        }
        requireView().findViewById<MediumFontTextView>(R.id.project_follow_button_main).setOnClickListener {
            onFavClick()
        }

    }

    private fun onFavClick() {
        val projectId = arguments?.getString(ARG_COMMUNITY_ID)
        val projectName = arguments?.getString(ARG_COMMUNITY_NAME)
        // The event records the action about to happen: created is true when the user is not yet
        // following, that is, when this click follows the project.
        Tracker.track(
                context,
                "Follow",
                "entityId", projectId,
                "entityName", projectName,
                "entityType", "Project",
                "created", !(mViewModel?.isFollowing() ?: false))
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBarProjectDetails)
        progressBar.visibility = View.VISIBLE
        // Toggles the current state. With no id argument the event is still tracked but no request
        // is sent, and the spinner stays visible until the next follow-state callback or full
        // redraw.
        projectId?.let { mViewModel?.follow(it, !(mViewModel?.isFollowing() ?: false)) }
    }

    /**
     * A null subpage name records nothing. The id and name always come from the arguments, not
     * from the loaded project.
     */
    internal fun trackSubpage(subpageName: String?) {
        val projectId = arguments?.getString(ARG_COMMUNITY_ID)
        val projectName = arguments?.getString(ARG_COMMUNITY_NAME)
        subpageName?.let {
            Tracker.track(
                    context,
                    "Browse page",
                    "page", "Project",
                    "subpage", subpageName,
                    "entityId", projectId,
                    "entityType", "Project",
                    "entityName", projectName)
        }
    }

    /**
     * The header goes first. updateBody then calls every section method with the view model's
     * current data, so this can run any number of times.
     */
    private fun updateUI() {
        updateHeader()
        updateBody()
    }

    private fun updateBody() {
        // Also re-attaches the follow click listeners and hides the progress bar on every full
        // redraw.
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
        // A null offers list hides the section here. The placeholder entry is supplied only by the
        // offers observers.
        updateProjectEngagementOffersSection(mViewModel?.projectEngagementOffers)
        // The members and organisations sections only attach click listeners; they never change
        // visibility.
        updateMembersSection()
        updateOrganisationsSection()
    }

    private fun handleReadLatestNews() {
        requireView().findViewById<MediumFontTextView>(R.id.read_the_latest_news_button).setOnClickListener(HandleReadLatestNewsClickListener(this@ProjectDetailsFragmentNew))
    }

    private fun updateLinkContainer() {
        val linkContainer = view?.findViewById<View>(R.id.project_url_container)
        val project = mViewModel?.project
        // The lambda ends in an assignment, so let yields Unit and the Elvis branch runs only when
        // the project or its url is null.
        project?.url?.let { url ->
            linkContainer?.visibility = View.VISIBLE
            requireView().findViewById<MediumFontTextView>(R.id.url_textview).text = mViewModel?.project?.url
        } ?: linkContainer?.setVisibility(View.GONE)
    }

    private fun updateProjectEngagementOffersSection(projectOffers: Array<Toplink.ProjectEngagement>?) {
        val projectOffersContainer = view?.findViewById<View>(R.id.project_engagement_offers_container)
        val viewAll = view?.findViewById<View>(R.id.view_all_project_offers)
        // A null array and an empty array both hide the section and skip adapter setup.
        if(projectOffers.isNullOrEmpty()) {
            projectOffersContainer?.visibility = View.GONE
            return
        }
        val offerHeader = requireView().findViewById<HeavyFontTextView>(R.id.project_engagement_offers_header)
        offerHeader?.text = getHeaderTextForEngagementOffers(projectOffers)
        projectOffersContainer?.visibility = View.VISIBLE
        // When the placeholder is the only entry there is nothing more to list, so "view all" is
        // hidden. Any real offer shows it.
        if (projectOffers.size == 1 && projectOffers[0] == Toplink.ProjectEngagement.NO_PENDING_OFFERS) {
            viewAll?.visibility = View.GONE
        } else {
            viewAll?.visibility = View.VISIBLE
        }
        viewAll?.setOnClickListener {
            if (mViewModel?.projectEngagementOffers != null) {
                // Passes the complete offers array, not the three shown, along with the project. A
                // project that has not loaded would throw at the !!.
                val fragment = ProjectEngagementsListFragment.newInstance(mViewModel!!.projectEngagementOffers!!, mViewModel!!.project!!)
                (activity as MainActivity).showDetail(fragment, false)
            }
        }
        val adapter = mProjectEngagementOffersList!!.adapter as RecyclerViewArrayListAdapter<Toplink.ProjectEngagement, *>?
        val suitableOffers = getTheSuitable3OffersAtMost(projectOffers)
        if (adapter == null) {
            val offerAdapter = object : ProjectEngagementOffersAdapter(suitableOffers) {
                override fun getItemViewType(position: Int): Int {
                    // The placeholder is recognised by equality, and it gets its own view type.
                    // Every other offer uses the small-size layout.
                    return if (data?.get(position) == Toplink.ProjectEngagement.NO_PENDING_OFFERS) {
                        ProjectEngagementOffersAdapter.TYPE_PROJECT_ENGAGEMENT_OFFER_NO_PENDING_OFFERS
                    } else {
                        ProjectEngagementOffersAdapter.TYPE_PROJECT_ENGAGEMENT_OFFER_SMALL_SIZE
                    }
                }

                override fun onProjectEngagementOfferClick(projectEngagementOffer: Toplink.ProjectEngagement) {
                    this@ProjectDetailsFragmentNew.onProjectEngagementOfferClick(projectEngagementOffer)
                }

                // Converts 12 dp of elevation and 4 dp of margin to pixels. For example, at
                // density 2.0 this gives 24.0f and 8 px, and the margin is truncated by toInt.
                override fun getElevationAndMarginForPendingItemView(): Pair<Float, Int> {
                    val metrics = DisplayMetrics()
                    activity!!.windowManager.defaultDisplay.getMetrics(metrics)
                    return Pair(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            12f, metrics),
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, metrics).toInt())
                }

                override fun onReviewOfferClick(projectEngagementOffer: Toplink.ProjectEngagement) {

                }
            }
            mProjectEngagementOffersList!!.adapter = offerAdapter
        } else {
            // Later calls keep the existing adapter and its overridden behaviour and swap in only
            // the new top-three list.
            adapter.setData(suitableOffers)
        }
    }

    private fun updateProjectNeedsSection(projectNeeds: Array<Toplink.ProjectNeed>?) {
        val projectNeedsView = view?.findViewById<View>(R.id.project_needs_container)
        if(projectNeeds.isNullOrEmpty()) {
            projectNeedsView?.visibility = View.GONE
            return
        }
        projectNeedsView?.visibility = View.VISIBLE
        val adapter = mProjectNeedsList?.adapter as RecyclerViewArrayListAdapter<Toplink.ProjectNeed, *>?
        if (adapter == null) {
            // The adapter receives the original array and a separate list copy of it. setData
            // later replaces only the list.
            val projectsAdapter = ProjectNeedsListAdapter(projectNeeds ?: emptyArray(), ArrayList<Toplink.ProjectNeed>(projectNeeds?.toList() ?: emptyList()))
            mProjectNeedsList?.adapter = projectsAdapter
        } else {
            adapter.setData(ArrayList<Toplink.ProjectNeed>(projectNeeds?.toList() ?: emptyList()))
        }
        // projectNeeds is fixed when this method runs, while the project and its owners are read
        // from the view model at click time. Either may still be null then.
        requireView().findViewById<MediumFontTextView>(R.id.engage_button).setOnClickListener {
            val fragment = ProjectRequestToEngageFragment.newInstance(mViewModel?.project, projectNeeds, mViewModel?.projectOwners)
            (activity as MainActivity).showDetail(fragment, false)
        }
    }

    private fun updateSimilarProjectsSection(suggestedProjects: Array<Toplink.Project>?) {
        val similarProjectsView = view?.findViewById<View>(R.id.related_projects_container)
        if(suggestedProjects.isNullOrEmpty()) {
            similarProjectsView?.visibility = View.GONE
            return
        }
        similarProjectsView?.visibility = View.VISIBLE
        val viewAllRelatedProjects = view?.findViewById<View>(R.id.view_all_related_projects)
        // "View all" appears only when more than the four listed projects exist. It then passes
        // the full list, and a click is ignored while the project is unloaded.
        if (suggestedProjects.size > 4) {
            viewAllRelatedProjects?.visibility = View.VISIBLE
            viewAllRelatedProjects?.setOnClickListener {
                val project = mViewModel?.project ?: return@setOnClickListener
                val fragment = SuggestedProjectsListFragment.newInstance(ArrayList(suggestedProjects.toList()), project)
                (activity as MainActivity).showDetail(fragment, false)
            }
        } else {
            viewAllRelatedProjects?.visibility = View.GONE
        }
        val adapter = mRelatedProjectsList?.adapter as RecyclerViewArrayListAdapter<Toplink.Project, *>?
        if (adapter == null) {
            // The adapter gets the full array plus the first four. Updates go through setData with
            // a fresh first-four list.
            val projectsAdapter = SimilarProjectsAdapter(this, suggestedProjects, getFirst4ProjectsAtMost(suggestedProjects))
            mRelatedProjectsList?.adapter = projectsAdapter
        } else {
            adapter.setData(getFirst4ProjectsAtMost(suggestedProjects))
        }
    }

    private fun getHeaderTextForEngagementOffers(offers: Array<out Toplink.ProjectEngagement>): String {
        var pendingNumber = 0
        for (e in offers) {
            // TextUtils.equals handles a null status, which counts as not pending. For example,
            // three offers with two "Pending" give the offers string followed by " (2 pending)",
            // and zero pending gives the plain string.
            if (TextUtils.equals(e.status, "Pending")) {
                ++pendingNumber
            }
        }
        return if (pendingNumber > 0)  resources.getString(R.string.offers) + " (" + pendingNumber + " pending)" else resources.getString(R.string.offers)
    }

    private fun getTheSuitable3OffersAtMost(projects: Array<Toplink.ProjectEngagement>): ArrayList<Toplink.ProjectEngagement> {
        // Sorting a copy leaves the caller's array in its original order. For example, five offers
        // become the three with the latest displayable dates.
        val list = ArrayList<Toplink.ProjectEngagement>(projects.asList<Toplink.ProjectEngagement>())
        list.sortWith(comparatorOffers)
        return ArrayList(list.take(3))
    }

    /**
     * Keeps the input order without sorting. For example, six projects yield the first four, and
     * three projects yield all three.
     */
    private fun getFirst4ProjectsAtMost(projects: Array<out Toplink.Project>): ArrayList<Toplink.Project> {
        val list = ArrayList<Toplink.Project>()
        for (p in projects) {
            list.add(p)
            if (list.size >= 4) break
        }
        return list
    }

    private fun updateImpactAreasSection(impactAreas: Array<Toplink.Topic>?) {
        val impactAreasContainer = view?.findViewById<View>(R.id.impact_areas_container)
        if(impactAreas.isNullOrEmpty()) {
            impactAreasContainer?.visibility = View.GONE
            return
        }
        impactAreasContainer?.visibility = View.VISIBLE
        // A single adapter instance is kept across updates. This list uses the horizontal layout
        // manager set in onActivityCreated.
        val adapter = mImpactAreasList?.adapter as RecyclerViewArrayListAdapter<Toplink.Topic, *>?
        if (adapter == null) {
            val projectsAdapter = ImpactAreasTopicsAdapter(this, impactAreas, ArrayList<Toplink.Topic>(impactAreas.toList()))
            mImpactAreasList?.adapter = projectsAdapter
        } else {
            adapter.setData(ArrayList(impactAreas.toList()))
        }
    }

    private fun updateContactSection(contactPersonsForAProject: Array<Toplink.Member>?) {
        val contactBlockContainer = view?.findViewById<View>(R.id.contact_container)
        if(contactPersonsForAProject.isNullOrEmpty()) {
            contactBlockContainer?.visibility = View.GONE
            return
        }
        contactBlockContainer?.visibility = View.VISIBLE
        if (mContactList?.adapter == null) {
            // The adapter receives a fresh ArrayList copy of the array on each call, whether it is
            // being created or only updated.
            mContactList?.adapter = ParticipantsListAdapter(arrayListOf(*contactPersonsForAProject!!))
        } else {
            (mContactList?.adapter as ParticipantsListAdapter).setData(arrayListOf(*contactPersonsForAProject!!))
        }
        // The contact button exists only while messaging is enabled. Its listener starts a
        // conversation with the whole contact array captured by this call.
        if (SendbirdMessagesService.isMessagingEnabled()) {
            requireView().findViewById<MediumFontTextView>(R.id.contact_button).visibility=View.VISIBLE
            requireView().findViewById<MediumFontTextView>(R.id.contact_button).setOnClickListener {
                navigateToMessageForParticipantId(contactPersonsForAProject)
            }
        } else requireView().findViewById<MediumFontTextView>(R.id.contact_button)?.visibility = View.GONE
    }

    /**
     * The work runs through the view model's executeAsync. The given text is passed to the task
     * along with the host activity.
     */
    fun navigateToMessageForParticipantId(contactPersonsForAProject: Array<Toplink.Member>?) {
        val activity = activity as MainActivity?
        mViewModel?.executeAsync(NavigateToMessageTask(
                contactPersonsForAProject,
                "Cannot create conversation. Please try later",
                activity))
    }


    private fun updateProjectBySection(organisations: Array<out Toplink.Organization>?) {
        val projectByView = view?.findViewById<View>(R.id.project_by_container)
        if(organisations.isNullOrEmpty()) {
            projectByView?.visibility = View.GONE
            return
        }
        projectByView?.visibility = View.VISIBLE
        val projectByTextView = view?.findViewById<ShowMoreTextView>(R.id.projectBy_tv)
        // joinToString uses ", " by default, so owners A and B read "A, B". A null name appears as
        // the text "null".
        val names = organisations.map { it.name }.joinToString()
        // SaveState.isCollapse is a shared flag in the library. Each ShowMoreTextView section sets
        // it to true right before configuring its own view.
        SaveState.isCollapse = true
        projectByTextView?.let {
            // Shows at most three lines before the "more" link; the summary section uses five.
            it.setShowingLine(3)
            it.addShowMoreText("more")
            it.addShowLessText("less")
            it.setShowMoreColor(resources.getColor(R.color.main_blue))
            it.setShowLessTextColor(resources.getColor(R.color.main_blue))
            it.setText(names)
        }
    }

    private fun updateSummarySection(project: Toplink.Project?) {
        val summaryContainer = view?.findViewById<View>(R.id.project_summary_container)

        // TextUtils.isEmpty treats a null project, a null summary and an empty string alike and
        // hides the block.
        if (TextUtils.isEmpty(project?.executiveSummary)) {
            summaryContainer?.visibility = View.GONE
        } else {
            summaryContainer?.visibility = View.VISIBLE

            // Html.fromHtml turns the markup into styled text, and toString then keeps only its
            // plain characters for the collapsible view.
            val formattedText = Html.fromHtml(project?.executiveSummary).toString()
            val summaryTextView = view?.findViewById<ShowMoreTextView>(R.id.summary_tv)
            SaveState.isCollapse = true
            summaryTextView?.let {
                it.setShowingLine(5)
                it.addShowMoreText("more")
                it.addShowLessText("less")
                it.setShowMoreColor(resources.getColor(R.color.main_blue))
                it.setShowLessTextColor(resources.getColor(R.color.main_blue))
                it.setText(formattedText)
            }
        }
    }

    private fun updateLocationSection(project: Toplink.Project?) {
        val locationView = view?.findViewById<View>(R.id.geographical_locations_container)
        val countries = project?.countries
        if (countries.isNullOrEmpty()) {
            locationView?.visibility = View.GONE
        } else {
            locationView?.visibility = View.VISIBLE
            // Countries are joined with ", ", for example "France, Spain".
            val joinedCountries = countries.joinToString()
            val locationTextView = view?.findViewById<ShowMoreTextView>(R.id.geographical_locations_textview)
            SaveState.isCollapse = true
            locationTextView?.let {
                it.setShowingLine(3)
                it.addShowMoreText("more")
                it.addShowLessText("less")
                it.setShowMoreColor(resources.getColor(R.color.main_blue))
                it.setShowLessTextColor(resources.getColor(R.color.main_blue))
                it.setText(joinedCountries)
            }
        }
    }

    private fun updateLifetimeSection(project: Toplink.Project?) {
        val lifetimeContainer = view?.findViewById<View>(R.id.project_lifetime_container)

        // Both dates are required; a project with only one of them shows no lifetime. The !! below
        // is needed because smart casts do not apply to the project's properties.
        if (project?.startDate == null || project.endDate == null) {
            lifetimeContainer?.visibility = View.GONE
        } else {
            lifetimeContainer?.visibility = View.VISIBLE
            val lifetimeTextView = lifetimeContainer?.findViewById<TextView>(R.id.project_lifetime_textview)
            lifetimeTextView?.text = EventDetailsFragment.getEventPeriod(project.startDate!!, project.endDate!!)
        }
    }


    private fun updateOrganisationsSection() {
        requireView().findViewById<LinearLayout>(R.id.organisations_container)?.setOnClickListener {
            trackSubpage("Organisations")
            val id = arguments?.getString(ARG_COMMUNITY_ID)
            val project = mViewModel?.project
            var projectName = arguments?.getString(ARG_COMMUNITY_NAME)

            // As in the header, a loaded project's displayName replaces the argument name even
            // when it is null.
            if (project != null) {
                projectName = project.displayName
            }
            val args = Bundle()
            args.putString(ProjectOrganizationsListFragment.ARG_COMMUNITY_ID, id)
            // mixpanelType is null until the project has loaded.
            args.putString(ProjectOrganizationsListFragment.ARG_MIXPANEL_TYPE, project?.mixpanelType)
            args.putString(ProjectOrganizationsListFragment.ARG_COMMUNITY_NAME, projectName)
            // Created reflectively through its no-argument constructor, and all data is passed
            // only through the arguments set below.
            val projectsListFragment = ProjectOrganizationsListFragment::class.java.newInstance()
            projectsListFragment.arguments = args
            (activity as MainActivity).showDetail(projectsListFragment, false)
        }
    }



    private fun updateMembersSection() {
        requireView().findViewById<LinearLayout>(R.id.members_container)?.setOnClickListener {
            trackSubpage("Members")
            arguments?.let {
                val projectId = it.getString(ARG_COMMUNITY_ID)
                // Unlike the organisations section, a null displayName falls back here to the
                // argument name. A missing id makes the click do nothing beyond tracking.
                val projectName = mViewModel?.project?.displayName ?: it.getString(ARG_COMMUNITY_NAME)

                projectId?.let {
                    (activity as MainActivity?)?.showDetail(ProjectMembersListFragment.newInstance(projectId, projectName), false)
                }
            }
        }
    }

    fun onProjectEngagementOfferClick(projectEngagementOffer: Toplink.ProjectEngagement) {
        // Clicks are ignored until the project has loaded, because the details fragment needs both
        // the offer and the project.
        if (mViewModel?.project != null) {
            val fragment = ProjectEngagementOfferDetailsFragment.newInstance(projectEngagementOffer, mViewModel!!.project!!)
            (activity as MainActivity).showDetail(fragment, false)
        }
    }

    fun onProjectClick(project: Toplink.Project) {
        // Digital members get an alert instead of navigation. Everyone else opens a new instance
        // of this same screen with no parent name.
        var perm = Toplink.UserDigitalMemberPermission.isDigitalMember()
        if (perm) {
            activity.displayAlertNoAccessForDigitalMembers("Initiatives")

        } else {
            val fragment = ProjectDetailsFragmentNew.newInstance(project.id, project.name, null, project.photoUrlToLoadIfAny)
            (activity as MainActivity).showDetail(fragment, false)
        }
    }

    fun onTopicClick(topic: Toplink.Topic) {
        val fragment = TopicDetailsFragment.newInstance(topic.id, topic.name, topic.imageUrl, false)
        (activity as MainActivity).showDetail(fragment, false)
    }

    /**
     * The same digital-member check blocks opening a participant's details.
     */
    fun onMemberClick(member: Toplink.Member) {
        val perm = Toplink.UserDigitalMemberPermission.isDigitalMember()
        if (perm) {
            activity.displayAlertNoAccessForDigitalMembers("User")

        } else {
            (activity as MainActivity).showDetail(ParticipantDetailFragment.newInstance(member, null, null, null), false)
        }
    }

    /**
     * Subclasses supply onTopicClick. Each row shows only the topic's name, in the article_topic
     * layout.
     */
    abstract class SimpleTopicsAdapter(list: ArrayList<Toplink.Topic>) : RecyclerViewArrayListAdapter<Toplink.Topic, RecyclerView.ViewHolder>(list) {

        inner class TopicHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Exposes the enclosing adapter instance to code that holds only the holder.
             */
            val adapter get() = this@SimpleTopicsAdapter
            var textView: TextView

            init {
                textView = itemView.findViewById(R.id.text)
                // One listener is created per holder when the holder is built, not on each bind,
                // so it does not capture a position.
                itemView.setOnClickListener(TopicHolderClickListener(this))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            return TopicHolder(inflater.inflate(R.layout.article_topic, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val h = holder as TopicHolder
            // The row's item is cast to Topic, and a null data list throws here.
            h.textView.text = (data?.get(position) as Toplink.Topic).name
        }

        abstract fun onTopicClick(topic: Toplink.Topic)
    }


    /**
     * Orders offers with the later displayable engagement date first: compare returns 1 when item2
     * is later, which puts item1 after it. Two offers with the same date compare as equal.
     */
    val comparatorOffers: Comparator<Toplink.ProjectEngagement> = object : Comparator<Toplink.ProjectEngagement> {
        override fun compare(item1: Toplink.ProjectEngagement, item2: Toplink.ProjectEngagement): Int {
            return item2.getDisplayableEngagementDate().compareTo(item1.getDisplayableEngagementDate())
        }
    }
}
