/*
 * Shows a project's engagement offers as a vertical list grouped under status header rows, and
 * opens detail screens in the hosting MainActivity when items are tapped. Both factories put the
 * project id in the arguments, and one also keeps a project and offers in fields that seed a
 * fragment-scoped ProjectsViewModel the first time the view is created. onViewCreated sets the
 * toolbar, creates or reuses the view model, draws any offers it already holds, then asks it to
 * load offers; its observer redraws the list. Each redraw sorts a copy of the offers, inserts
 * header sentinels and either builds the adapter or replaces its data.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.data.toplink.Toplink.Project
import com.galnotro.maa.data.toplink.Toplink.ProjectEngagement
import com.galnotro.maa.ui.MainActivity

class ProjectEngagementsListFragment : Fragment() {

    /**
     * Assigned once in initViewModel and reused by every click handler and redraw.
     */
    private var mViewModel: ProjectsViewModel? = null
    /**
     * Set only by the second newInstance and read only when the view model is first created; these
     * plain fields are not saved, so a recreated fragment falls back to the argument id.
     */
    private var mEngagementOffersForInit: Array<Toplink.ProjectEngagement>? = null
    private var mProjectForInit: Toplink.Project? = null
    private var mProjectEngagementOffersList: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.project_engagements_list_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar?.title = "Offers"

        mProjectEngagementOffersList = view.findViewById(R.id.project_engagement_offers_recyclerview)
        mProjectEngagementOffersList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // initViewModel must run before updateUI, because updateUI reads the offers held by the
        // view model, so seeded offers show before any load finishes.
        initViewModel()
        updateUI()
        // Prefers the id of the project already in the view model and falls back to the argument;
        // when both are null no load is requested.
        val projectId = mViewModel?.project?.id ?: arguments?.getString(ARG_PROJECT_ID)
        projectId?.let {
            mViewModel?.loadProjectEngagementOffers(it)
        }
    }

    private fun initViewModel() {
        if (mViewModel == null) {
            // The provider is scoped to this fragment, so the same view model comes back after a
            // configuration change while the null check guards only this instance's field.
            mViewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)
            // A seeded project skips loadProjectDetails entirely.
            if (mProjectForInit != null) {
                mViewModel?.project = mProjectForInit
            } else {
                arguments?.getString(ARG_PROJECT_ID)?.let {
                    mViewModel?.loadProjectDetails(it)
                }
            }
            mEngagementOffersForInit?.let { mViewModel?.projectEngagementOffers = it }
        }
        // Registered on every view creation against viewLifecycleOwner; the callback ignores what
        // it receives and re-reads the view model's array, and the second lambda does nothing.
        mViewModel?.observeProjectEngagementOffers(viewLifecycleOwner, { updateProjectEngagementOffersSection(mViewModel?.projectEngagementOffers) }, {})
    }

    /**
     * Show an offer's details.
     */
    fun onProjectEngagementOfferClick(projectEngagementOffer: ProjectEngagement) {
        // Header sentinels are matched by identity, so taps on header rows are ignored; nothing
        // opens while the view model has no project.
        if (projectEngagementOffer !== ProjectEngagement.DECLINED_HEADER_ENGAGEMENT
                && projectEngagementOffer !== ProjectEngagement.CONFIRMED_HEADER_ENGAGEMENT
                && projectEngagementOffer !== ProjectEngagement.PENDING_HEADER_ENGAGEMENT) {
            mViewModel?.project?.let {
                val detailsFragment = ProjectEngagementOfferDetailsFragment.newInstance(projectEngagementOffer, it)
                (activity as MainActivity?)?.showDetail(detailsFragment, false)
            }
        }
    }

    /**
     * Show an offer's details for review.
     */
    fun onReviewOfferClick(projectEngagementOffer: ProjectEngagement) {
        // Unlike onProjectEngagementOfferClick, there is no header check here.
        mViewModel?.project?.let {
            val detailsFragment = ProjectEngagementOfferDetailsFragment.newInstance(projectEngagementOffer, it)
            (activity as MainActivity?)?.showDetail(detailsFragment, false)
        }
    }

    /**
     * Show the project details
     */
    fun onProjectClick(project: Project) {
        activity.checkUserPermissionAndAccessFeature("projects:access", "Initiatives") {
            val detailsFragment: Fragment = ProjectDetailsFragment.newInstance(context, project.id, project.name, null, project.photoUrlToLoadIfAny)
            (activity as MainActivity?)?.showDetail(detailsFragment, false)
        }
    }

    /**
     * Show the topic details.
     */
    fun onTopicClick(topic: Toplink.Topic) {
        val detailsFragment = TopicDetailsFragment.newInstance(topic.id, topic.name, topic.imageUrl, false)
        (activity as MainActivity?)?.showDetail(detailsFragment, false)
    }

    private fun updateUI() {
        mViewModel?.projectEngagementOffers?.let {
            updateProjectEngagementOffersSection(it)
        }
    }

    private fun updateProjectEngagementOffersSection(projectOffers: Array<ProjectEngagement>?) {
        // Null input leaves the current list as it is; an empty array clears the shown offers.
        if (projectOffers == null) return
        mProjectEngagementOffersList?.let {
            // The first call builds an anonymous adapter subclass; later calls keep it and only
            // replace its data.
            if (it.adapter == null) {
                val offersList = getAllSortedAsListPlusHeaders(projectOffers)
                it.adapter = object : ProjectEngagementOffersAdapter(offersList) {
                    // Row type is chosen by identity against the three header sentinels, matching
                    // the click filter above.
                    override fun getItemViewType(position: Int): Int {
                        val engagement = data?.get(position)
                        return if (engagement !== ProjectEngagement.DECLINED_HEADER_ENGAGEMENT
                                && engagement !== ProjectEngagement.CONFIRMED_HEADER_ENGAGEMENT
                                && engagement !== ProjectEngagement.PENDING_HEADER_ENGAGEMENT) TYPE_PROJECT_ENGAGEMENT_OFFER_BIG_SIZE
                        else TYPE_PROJECT_ENGAGEMENT_OFFER_HEADER
                    }


                    override fun onProjectEngagementOfferClick(projectEngagementOffer: ProjectEngagement) = this@ProjectEngagementsListFragment.onProjectEngagementOfferClick(projectEngagementOffer)
                    override fun onReviewOfferClick(projectEngagementOffer: ProjectEngagement) = this@ProjectEngagementsListFragment.onReviewOfferClick(projectEngagementOffer)
                    // Converts 12dp and 4dp to pixels with the display's metrics; at a density of
                    // 2.0 this gives an elevation of 24f and a margin of 8.
                    override fun getElevationAndMarginForPendingItemView(): Pair<Float, Int> {
                        val metrics = DisplayMetrics()
                        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
                        val elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, metrics)
                        val horizontalMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, metrics).toInt()
                        return Pair(elevation, horizontalMargin)
                    }

                }
            } else {            //update items
                val offersList = getAllSortedAsListPlusHeaders(projectOffers)
                (it.adapter as ProjectEngagementOffersAdapter).data = offersList
            }
        }
    }

    //We need to have headers in this list of offers:
    private fun getAllSortedAsListPlusHeaders(projects: Array<ProjectEngagement>): ArrayList<ProjectEngagement> {
        // Copies the array so sorting and header insertion leave the caller's array untouched.
        val projectsList = arrayListOf(*projects)
        try {
            projectsList.sortWith(ProjectEngagement.comparatorOffers)
            //add pending headers before first pending offer:
            val pendingHeaderIndex = projectsList.indexOfFirst { TextUtils.equals(it.status, "Pending") }
            if (pendingHeaderIndex >= 0) {
                projectsList.add(pendingHeaderIndex, ProjectEngagement.PENDING_HEADER_ENGAGEMENT)
            }
            //add CONFIRMED Header:
            val confirmedHeaderIndex = projectsList.indexOfFirst { TextUtils.equals(it.status, "Confirmed") }
            if (confirmedHeaderIndex >= 0) {
                projectsList.add(confirmedHeaderIndex, ProjectEngagement.CONFIRMED_HEADER_ENGAGEMENT)
            }
            //add Declined Header:
            val declinedHeaderIndex = projectsList.indexOfFirst { TextUtils.equals(it.status, "Declined") }
            if (declinedHeaderIndex >= 0) {
                projectsList.add(declinedHeaderIndex, ProjectEngagement.DECLINED_HEADER_ENGAGEMENT)
            }
        } catch (e: Throwable) {
            Utils.printStackTrace(e)
        }
        return ArrayList(projectsList)
    }


    companion object {
        private val CLASS: String = ProjectEngagementsListFragment::class.java.name
        private val ARG_PROJECT_ID = CLASS + ".projectId"
        /**
         * A null projectId is stored as is, and then onViewCreated requests no load unless the
         * view model already has a project.
         */
        fun newInstance(projectId: String?): ProjectEngagementsListFragment {
            val fragment = ProjectEngagementsListFragment()
            val bundle = Bundle()
            bundle.putString(ARG_PROJECT_ID, projectId)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Sets fields for the initial project and offers, and stores the project id as
         * ARG_PROJECT_ID so the fragment can reload them when restored.
         */
        fun newInstance(engagementOffers: Array<ProjectEngagement>, project: Toplink.Project):
                ProjectEngagementsListFragment {
            val fragment = ProjectEngagementsListFragment()

            fragment.arguments = Bundle().apply { putString(ARG_PROJECT_ID, project.id) }
            fragment.mProjectForInit = project
            fragment.mEngagementOffersForInit = engagementOffers
            return fragment
        }
    }
}
