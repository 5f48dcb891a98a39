/*
 * Renders a project's overview as a stack of optional sections: lifetime, locations, summary,
 * impact areas, owners, suggested projects, needs and engagement offers. It gets its data from a
 * ProjectsViewModel that it shares with its parent fragment when it has one. onActivityCreated
 * first finds the lists, then registers observers in initViewModel, then starts the loads for the
 * project id in the arguments, and last calls updateUI to draw the current state. Each update
 * method hides its container when it has no data. Otherwise it creates the list adapter on first
 * use and later only swaps in new data. Item clicks open detail fragments through
 * MainActivity.showDetail.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.displayAlertNoAccessForDigitalMembers
import com.galnotro.maa.connection.ToplinkConnectionManager
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink.Organization
import com.galnotro.maa.data.toplink.Toplink.Project
import com.galnotro.maa.data.toplink.Toplink.ProjectEngagement
import com.galnotro.maa.data.toplink.Toplink.ProjectNeed
import com.galnotro.maa.data.toplink.Toplink.Topic
import com.galnotro.maa.data.toplink.Toplink.UserDigitalMemberPermission
import com.galnotro.maa.ui.CustomLinkMovementMethod
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.widgets.textview.HeavyFontTextView

class ProjectOverviewFragment : Fragment() {

    /**
     * Set in initViewModel. Every use before that is a safe call, so it does nothing while this is
     * still null.
     */
    private var mViewModel: ProjectsViewModel? = null

    /**
     * Found in onActivityCreated. Each list gets its adapter only the first time its section
     * receives non-empty data, and later updates reuse that adapter through setData.
     */
    private var mImpactAreasList: RecyclerView? = null
    private var mRelatedProjectsList: RecyclerView? = null
    private var mProjectNeedsList: RecyclerView? = null
    private var mProjectEngagementOffersList: RecyclerView? = null

    /**
     * Toggled by the matching read-more button. They are plain fields, so re-rendering a section
     * keeps the current expanded or collapsed state instead of resetting it.
     */
    private var mLocationIsExpanded = false
    private var mSummaryIsExpanded = false
    private var mOwnersIsExpanded = false

    //for project offers
    val comparatorOffers: Comparator<ProjectEngagement> = object: Comparator<ProjectEngagement> {
        // Orders offers as follows. Pending offers come first, newest first. Non-pending offers
        // that are not Declined come next, and Declined ones come last, each group newest first.
        // For example, Pending(Jan), Accepted(Mar), Declined(Apr) and Pending(Feb) sort to
        // Pending(Feb), Pending(Jan), Accepted(Mar), Declined(Apr). createdAt must be non-null on
        // any two offers that are compared by date.
        override fun compare(p1: ProjectEngagement, p2: ProjectEngagement): Int {
            return if(TextUtils.equals(p1.status,"Pending") && TextUtils.equals(p2.status,"Pending")) {
                //If we have 2 items that are pending, sort them by the newer one
                p2.createdAt!!.compareTo(p1.createdAt!!)
            } else if(TextUtils.equals(p1.status,"Pending") && !TextUtils.equals(p2.status,"Pending")) {
                //Pending offers come before the others
                -1
            } else if(TextUtils.equals(p2.status,"Pending") && !TextUtils.equals(p1.status,"Pending")) {
                1
            } else {
                //If we have 2 items that are not pending, sort them by newer date
                //And a Declined p1 goes after the other one.
                val p1Declined = TextUtils.equals(p1.status,"Declined")
                val p2Declined = TextUtils.equals(p2.status,"Declined")
                // Exactly one of the two is Declined, so that one sorts after the other whatever
                // their dates.
                if(p1Declined != p2Declined) {
                    if(p1Declined) 1 else -1
                } else {
                    p2.createdAt!!.compareTo(p1.createdAt!!)
                }
            }
        }
    }

    /**
     * Only inflates the layout. The views are looked up later, in onActivityCreated, once the view
     * exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.project_overview, container, false)
    }

    /**
     * The lists must be found and given layout managers before initViewModel. The observers it
     * registers draw into those lists, and the offers section dereferences
     * mProjectEngagementOffersList with !!.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mRelatedProjectsList = view?.findViewById(R.id.related_projects_list)
        mRelatedProjectsList?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        mProjectNeedsList = view?.findViewById(R.id.project_needs_list)
        mProjectNeedsList?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        mImpactAreasList = view?.findViewById(R.id.impact_areas_list)
        // Impact areas scroll horizontally, unlike the other three vertical lists.
        mImpactAreasList?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        mProjectEngagementOffersList = view?.findViewById(R.id.project_engagement_offers_recyclerview)
        // Unlike the other lists this one is required: the layout must contain this id, or the !!
        // throws.
        mProjectEngagementOffersList!!.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        initViewModel()
        // Without this argument nothing is loaded, and updateUI only shows whatever the shared
        // view model already holds.
        val projectId: String? = arguments?.getString(ARG_COMMUNITY_ID)
        projectId?.let {
            mViewModel?.loadImpactAreas(projectId)
            mViewModel?.loadProjectOwners(projectId)
            mViewModel?.loadSuggestedProjects(projectId)
            mViewModel?.loadProjectNeeds(projectId)

            // The project is read from the view model at this moment. If it is not loaded yet, or
            // the user is not a manager, offers are never requested here, and the offers section
            // then hides in updateUI.
            val project = mViewModel?.project
            if(project != null && project.isManager) {
                mViewModel?.loadProjectEngagementOffers(projectId)
            }
        }

        // Draws every section once from the current view model state, whether or not the loads
        // above have finished.
        updateUI()
    }

    private fun initViewModel() {

        // Scoping to the parent fragment lets sibling fragments under the same parent share one
        // view model and its loaded project. A fragment with no parent falls back to its own
        // scope.
        val viewModelOwningFragment: Fragment = parentFragment ?: this
        mViewModel = ViewModelProvider(viewModelOwningFragment).get(ProjectsViewModel::class.java)
        // A project change redraws every section. The error observers here and below do nothing,
        // so a failed load leaves the section as it was.
        mViewModel?.observeProject(
                viewModelOwningFragment,
                Observer {
                    updateUI()
                },
                Observer { _: Exception? ->
                })
        mViewModel?.observeImpactAreas(
                viewModelOwningFragment,
                Observer {
                    val impactAreas = mViewModel?.impactAreas
                    updateImpactAreasSection(impactAreas)
                },
                Observer { _: Exception? ->
                })
        mViewModel?.observeProjectOwners(
                viewModelOwningFragment,
                Observer {
                    val projectOwners = mViewModel?.projectOwners
                    updateProjectOwnersSection(projectOwners)
                },
                Observer { _: Exception? ->
                })
        mViewModel?.observeSuggestedProjects(
                viewModelOwningFragment,
                Observer {
                    val suggestedProjects = mViewModel?.suggestedProjects
                    updateSuggestedProjectsSection(suggestedProjects)
                },
                Observer { _: Exception? ->
                })
        mViewModel?.observeProjectNeeds(
                viewModelOwningFragment,
                Observer {
                    val projectNeeds = mViewModel?.projectNeeds
                    updateProjectNeedsSection(projectNeeds)
                },
                Observer { _: Exception? ->
                })
        mViewModel?.observeProjectEngagementOffers(
                viewModelOwningFragment,
                Observer {
                    var projectOffers = mViewModel?.projectEngagementOffers
                    // A null or empty result is replaced by the single NO_PENDING_OFFERS
                    // placeholder, so the section stays visible with a "no pending" row instead of
                    // being hidden. A load error is handled the same way below.
                    if(projectOffers == null || projectOffers.isEmpty()) {
                        val offersList: Array<ProjectEngagement> = arrayOf(ProjectEngagement.NO_PENDING_OFFERS)
                        projectOffers = offersList
                    }
                    updateProjectEngagementOffersSection(projectOffers)
                },
                Observer { _: Exception? ->
                    val offersList: Array<ProjectEngagement> = arrayOf(ProjectEngagement.NO_PENDING_OFFERS)
                    updateProjectEngagementOffersSection(offersList)
                })
    }

    /**
     * Ignored while the view model has no project, because the details fragment needs both the
     * offer and its project. It assumes the host activity is a MainActivity.
     */
    fun onProjectEngagementOfferClick(projectEngagementOffer: ProjectEngagement) {
        mViewModel?.project?.let {
            val projectEngagementOfferDetailsFragment = ProjectEngagementOfferDetailsFragment.newInstance(projectEngagementOffer, it)
            (activity as MainActivity).showDetail(projectEngagementOfferDetailsFragment, false)
        }
    }

    fun onProjectClick(project: Project) {

        // Digital members get an alert and no navigation.
        if(UserDigitalMemberPermission.isDigitalMember()) {
            displayAlertNoAccessForDigitalMembers(activity, "Initiatives")
            return
        }

        val projectDetailsFragment = ProjectDetailsFragmentNew.newInstance(project.id, project.name, null,
            project.photoUrlToLoadIfAny)
        (activity as MainActivity).showDetail(projectDetailsFragment,false)
    }

    fun onTopicClick(topic: Topic) {
        val topicDetailsFragment = TopicDetailsFragment.newInstance(topic.id, topic.name, topic.imageUrl, false)
        (activity as MainActivity).showDetail(topicDetailsFragment, false)
    }

    /**
     * Passes the raw offers array, with no placeholder substitution. Here a null or empty offers
     * array hides the offers container, whereas the offers observer shows the placeholder row
     * instead.
     */
    private fun updateUI() {
        updateLifetimeSection(mViewModel?.project)
        updateLocationSection(mViewModel?.project)
        updateSummarySection(mViewModel?.project)
        updateImpactAreasSection(mViewModel?.impactAreas)
        updateProjectOwnersSection(mViewModel?.projectOwners)
        updateSuggestedProjectsSection(mViewModel?.suggestedProjects)
        updateProjectNeedsSection(mViewModel?.projectNeeds)
        updateProjectEngagementOffersSection(mViewModel?.projectEngagementOffers)
    }

    private fun updateProjectEngagementOffersSection(projectOffers: Array<ProjectEngagement>?) {
        val mainContainer: View? = view?.findViewById(R.id.project_engagement_offers_container)
        val viewAllBtn: View? = view?.findViewById(R.id.view_all_project_offers)
        if (projectOffers != null && projectOffers.isNotEmpty()) {
            // The header counts pending offers across the whole array, not just the three shown.
            view?.findViewById<HeavyFontTextView>(R.id.project_engagement_offers_header)?.text = getHeaderTextForEngagementOffers(projectOffers )
            mainContainer?.visibility = View.VISIBLE
            //If we have only the empty offer, no need to show the View All button
            if(projectOffers.size == 1 && projectOffers[0] == ProjectEngagement.NO_PENDING_OFFERS) {
                viewAllBtn?.visibility = View.GONE
            } else {
                viewAllBtn?.visibility = View.VISIBLE
            }
            // View All opens the full list from the view model, not the trimmed three. It needs
            // the project to be loaded, because of the !!.
            viewAllBtn?.setOnClickListener {
                if (mViewModel?.projectEngagementOffers != null) {
                    val offers: Array<ProjectEngagement> = mViewModel!!.projectEngagementOffers!!
                    val fragProjectOffers = ProjectEngagementsListFragment.newInstance(offers, mViewModel!!.project!!)
                    (activity as MainActivity).showDetail(fragProjectOffers, false)
                }
            }
            // The adapter is created on the first non-empty update. After that only its data is
            // replaced, so the RecyclerView keeps the same adapter.
            val adapter: RecyclerViewArrayListAdapter<ProjectEngagement, RecyclerView.ViewHolder>? = mProjectEngagementOffersList!!.adapter as RecyclerViewArrayListAdapter<ProjectEngagement, RecyclerView.ViewHolder>?
            val offersToDisplay: ArrayList<ProjectEngagement> = getTheSuitable3OffersAtMost(projectOffers)
            if(adapter == null) {
                val projectEngagementOffersAdapter = object: ProjectEngagementOffersAdapter(offersToDisplay) {
                    // The placeholder is drawn with its own "no pending offers" layout, and every
                    // real offer uses the small layout.
                    override fun getItemViewType(position: Int): Int {
                        val projectEngagementOffer = data?.get(position)
                        return if(projectEngagementOffer == ProjectEngagement.NO_PENDING_OFFERS) {
                            TYPE_PROJECT_ENGAGEMENT_OFFER_NO_PENDING_OFFERS
                        } else {
                            TYPE_PROJECT_ENGAGEMENT_OFFER_SMALL_SIZE
                        }
                    }
                    override fun onProjectEngagementOfferClick(projectEngagementOffer: ProjectEngagement) {
                        this@ProjectOverviewFragment.onProjectEngagementOfferClick(projectEngagementOffer)
                    }
                    override fun onReviewOfferClick(projectEngagementOffer: ProjectEngagement) {
                        //Not used here
                    }
                    // Converts 12dp of elevation and 4dp of margin to pixels for the current
                    // display. For example, at a density of 2.0 that gives 24f px and 8 px.
                    override fun getElevationAndMarginForPendingItemView(): Pair<Float, Int> {
                        val displayMetrics = DisplayMetrics()
                        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
                        val elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, displayMetrics)
                        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, displayMetrics).toInt()
                        return Pair(elevation, margin)
                    }
                }
                mProjectEngagementOffersList!!.adapter = projectEngagementOffersAdapter
            } else {
                adapter.setData(offersToDisplay)
            }

        } else {
            mainContainer?.visibility = View.GONE
        }
    }

    /**
     * The needs list is read-only here: the click and edit callbacks are empty overrides.
     */
    private fun updateProjectNeedsSection(projectNeeds: Array<ProjectNeed>?) {
        val container: View? = view?.findViewById(R.id.project_needs_container)
        if (projectNeeds != null && projectNeeds.isNotEmpty()) {
            container?.visibility = View.VISIBLE
            val projectNeedsAdapter = mProjectNeedsList?.adapter as RecyclerViewArrayListAdapter<ProjectNeed, RecyclerView.ViewHolder>?
            if (projectNeedsAdapter == null) {
                // Copies the array into a new ArrayList, so the adapter gets its own list rather
                // than a view over the view model's array.
                val adapter = object : ProjectNeedsAdapter(ArrayList(projectNeeds.asList())) {
                    override fun onProjectNeedClick(projectNeed: ProjectNeed, editText: EditText?) {
                    }
                    override fun onEditBegin(projectNeed: ProjectNeed, editText: EditText) {
                    }
                    override fun onEditFinished(projectNeed: ProjectNeed) {
                    }
                    override val itemType: Int  get() {
                        return ProjectNeedsAdapter.TYPE_PROJECT_NEEDS
                    }
                }
                mProjectNeedsList?.adapter = adapter
            } else {
                projectNeedsAdapter.setData(ArrayList(projectNeeds.asList()))
            }
        } else {
            container?.visibility = View.GONE
        }
    }

    private fun updateSuggestedProjectsSection(projects: Array<Project>?) {
        val container: View? = view?.findViewById(R.id.related_projects_container)
        if (projects != null && projects.isNotEmpty()) {
            container?.visibility = View.VISIBLE
            // The button is shown only when more than 4 projects arrive, since at most 4 are
            // listed inline.
            val viewAllButton = view?.findViewById<View?>(R.id.view_all_forum_projects)
            if(projects.size > 4) { //Only display view all button if the items to display are more than 4 items.
                viewAllButton?.visibility = View.VISIBLE
                viewAllButton?.setOnClickListener {
                    // The full list is copied at click time. Nothing happens if the project has
                    // not loaded yet.
                    val suggestedProject = ArrayList(projects.asList())
                    mViewModel?.project?.let {
                        val suggestedProjectsFragment = SuggestedProjectsListFragment.newInstance(suggestedProject, it)
                        (activity as MainActivity).showDetail(suggestedProjectsFragment, false)
                    }
                }
            } else {
                viewAllButton?.visibility = View.GONE
            }
            val projectsAdapter = mRelatedProjectsList?.adapter as RecyclerViewArrayListAdapter<Project, RecyclerView.ViewHolder>?
            if (projectsAdapter == null) {
                // Only the first four projects are shown inline, both on creation and on later
                // updates.
                val adapter = object : ProjectsBaseAdapter(getFirst4ProjectsAtMost(projects)) {
                    override fun onProjectClick(project: Project) {
                        this@ProjectOverviewFragment.onProjectClick(project)
                    }
                    override fun getItemType(): Int { return ProjectsBaseAdapter.TYPE_FORUM_PROJECTS }
                }
                mRelatedProjectsList?.adapter = adapter
            } else {
                projectsAdapter.setData(getFirst4ProjectsAtMost(projects))
            }
        } else {
            container?.visibility = View.GONE
        }
    }
    /**
     * For example, 2 pending offers give the offers string followed by " (2 pending)". With none
     * pending, only the plain offers string is returned.
     */
    private fun getHeaderTextForEngagementOffers(offers: Array<ProjectEngagement>): String {
        val pendingOnes = offers.count { projectOffer -> TextUtils.equals(projectOffer.status,"Pending") }
        if(pendingOnes > 0) {
            return "${resources.getString(R.string.offers)} ($pendingOnes pending)"
        }
        return resources.getString(R.string.offers)
    }
    /**
     * Sorts a copy with comparatorOffers and keeps the first three. So five offers yield the three
     * best-ranked ones, and a single placeholder passes through unchanged.
     */
    private fun getTheSuitable3OffersAtMost(projects: Array<ProjectEngagement>): ArrayList<ProjectEngagement> {
        val result = ArrayList<ProjectEngagement>(projects.asList())
        result.sortWith(comparatorOffers)
        return ArrayList(result.take(3))
    }

    /**
     * For example, 6 projects: items at indices 0 to 3 are added, and at index 3 the check 3+1 >=
     * 4 stops the loop, giving 4. Fewer than 4 are all returned, and an empty array gives an empty
     * list.
     */
    private fun getFirst4ProjectsAtMost(projects: Array<Project>): ArrayList<Project> {
        val result = ArrayList<Project>()
        for ((index, item) in projects.withIndex()) {
            result.add(item)
            if (index + 1 >= 4) {
                break
            }
        }
        return result
    }

    /**
     * Same show/hide and adapter-reuse pattern as the other list sections, backed by
     * SimpleTopicsAdapter.
     */
    private fun updateImpactAreasSection(topics:  Array<Topic>?) {
        val container: View? = view?.findViewById(R.id.impact_areas_container)
        if (topics != null && topics.isNotEmpty()) {
            container?.visibility = View.VISIBLE
            val topicsAdapter = mImpactAreasList?.adapter as RecyclerViewArrayListAdapter<Topic, RecyclerView.ViewHolder>?
            if (topicsAdapter == null) {
                val adapter = object : SimpleTopicsAdapter(ArrayList(topics.asList())) {
                    override fun onTopicClick(topic: Topic) {
                        this@ProjectOverviewFragment.onTopicClick(topic)
                    }
                }
                mImpactAreasList?.adapter = adapter
            } else {
                topicsAdapter.setData(ArrayList(topics.asList()))
            }
        } else {
            container?.visibility = View.GONE
        }
    }

    private fun updateProjectOwnersSection(organisations: Array<Organization>?) {
        val container: View? = view?.findViewById(R.id.project_by_container)
        if (organisations != null && organisations.isNotEmpty()) {
            container?.visibility = View.VISIBLE
            val expandButton: Button? = view?.findViewById(R.id.read_more_owners)
            val textView: TextView? = view?.findViewById(R.id.project_by_textview)
            val orgsList = ArrayList<String?>()
            for (orgs in organisations) {
                orgsList.add(orgs.name)
            }
            // joinToString uses its default ", " separator, so the names show as one
            // comma-separated line.
            val textToDisplay = orgsList.joinToString()
            // The listener is set again on every render. It flips the owners flag and redraws with
            // the same arguments as the initial call below.
            expandButton?.setOnClickListener {
                mOwnersIsExpanded = !mOwnersIsExpanded
                ProjectNeedsAdapter.updateExpandableTextview(textView, textToDisplay, expandButton, mOwnersIsExpanded, 2)
            }
            ProjectNeedsAdapter.updateExpandableTextview(textView, textToDisplay, expandButton, mOwnersIsExpanded, 2)
        } else {
            container?.visibility = View.GONE
        }
    }

    private fun updateSummarySection(project: Project?) {
        val container: View? = view?.findViewById(R.id.project_summary_container)
        // TextUtils.isEmpty is true for a null project or a null summary too, so both hide the
        // section.
        if (!TextUtils.isEmpty(project?.executiveSummary)) {
            container?.visibility = View.VISIBLE

            // The HTML summary is converted to a plain string before it is given to the expandable
            // text view.
            val executiveSummary : String? = Html.fromHtml((project?.executiveSummary) ).toString()
            val expandButton: Button? = view?.findViewById(R.id.read_more_summary)
            val textView: TextView? = view?.findViewById(R.id.project_summary_textview)

            expandButton?.setOnClickListener {
                mSummaryIsExpanded = !mSummaryIsExpanded
                ProjectNeedsAdapter.updateExpandableTextview(textView, executiveSummary, expandButton, mSummaryIsExpanded, 5)

            }
            ProjectNeedsAdapter.updateExpandableTextview(textView, executiveSummary, expandButton, mSummaryIsExpanded, 5)
            val movementMethod = CustomLinkMovementMethod.getInstance()
            // Link taps in the summary are passed to ToplinkConnectionManager.parseNavigationUrl.
            // It returns false when the fragment is no longer attached to an activity.
            movementMethod?.addActionListener(object : CustomLinkMovementMethod.OnActionListener {
                override fun onAction(url: String): Boolean {
                    val mainFragmentHeadlinesActivity = activity as MainActivity?
                    if (mainFragmentHeadlinesActivity != null) {
                        val uri = Uri.parse(url)
                        return ToplinkConnectionManager.parseNavigationUrl(mainFragmentHeadlinesActivity, uri)
                    }
                    return false
                }
            })
            textView?.movementMethod = movementMethod
        } else {
            container?.visibility = View.GONE
        }
    }

    /**
     * The countries are joined with ", " into one expandable line. A missing project, a null list
     * or an empty list hides the section.
     */
    private fun updateLocationSection(project: Project?) {
        val container: View? = view?.findViewById(R.id.geographical_locations_container)
        val countries = project?.countries
        if (countries != null && countries.isNotEmpty()) {
            container?.visibility = View.VISIBLE

            val locationString = countries.joinToString()
            val expandButton: Button? = view?.findViewById(R.id.read_more_location)
            val textView: TextView? = view?.findViewById(R.id.geographical_locations_textview)
            expandButton?.setOnClickListener {
                mLocationIsExpanded = !mLocationIsExpanded
                ProjectNeedsAdapter.updateExpandableTextview(textView, locationString, expandButton, mLocationIsExpanded, 2)
            }
            ProjectNeedsAdapter.updateExpandableTextview(textView, locationString, expandButton, mLocationIsExpanded, 2)
        } else {
            container?.visibility = View.GONE
        }
    }

    private fun updateLifetimeSection(project: Project?) {
        val container: View? = view?.findViewById(R.id.project_lifetime_container)
        // Both dates are required. The non-null checks also smart-cast the dates for
        // getEventPeriod below.
        if (project?.startDate != null && project.endDate != null) {
            container?.visibility = View.VISIBLE
            val textView: TextView? = container?.findViewById(R.id.project_lifetime_textview)
            textView?.text = EventDetailsFragment.getEventPeriod(project.startDate, project.endDate)
        } else {
            container?.visibility = View.GONE
        }
    }

    /**
     * A minimal topic list: it binds each topic name to one text view. Subclasses only supply
     * onTopicClick.
     */
    abstract class SimpleTopicsAdapter(arrayList: ArrayList<Topic>) : RecyclerViewArrayListAdapter<Topic, RecyclerView.ViewHolder>(arrayList) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.article_topic, parent, false)
            return TopicHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val textView = (holder as TopicHolder).textView
            val item: Topic = data?.get(position) as Topic
            textView.text = item.name
        }

        inner class TopicHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var textView: TextView = itemView.findViewById(R.id.text)

            init {
                itemView.setOnClickListener {
                    // adapterPosition is read at click time, so the click maps to the item now in
                    // that row even after setData.
                    val element = data?.get(adapterPosition) as Topic
                    onTopicClick(element)
                }
            }
        }

        protected abstract fun onTopicClick(topic: Topic)
    }

    /**
     * The argument keys are prefixed with this class's name, so they do not clash with other
     * bundle keys.
     */
    companion object {
        private val CLASS: String = ProjectOverviewFragment::class.java.name
        val ARG_COMMUNITY_ID = "$CLASS.communityId"
        val ARG_MIXPANNEL_TYPE = "${CLASS}.mixpannelType"
    }
}
