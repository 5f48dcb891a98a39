/*
 * Shows three horizontal lists on one screen (featured projects, initiative topics and strategic
 * intelligence topics), each fed by a shared ProjectsViewModel. onActivityCreated binds the views
 * and registers the observers through initViewModel. It then sets the layout managers and starts
 * the three loads. Each success observer shows or hides its section and creates the list's adapter
 * on the first delivery; later deliveries pass the new data to that same adapter. Header taps,
 * item taps and the launch button lead elsewhere: taps open detail screens through
 * MainActivity.showDetail, and the launch button opens a browser URL that may carry a single
 * sign-on token fetched off the main thread.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.BaseConnectionManager
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

import java.util.ArrayList

class TLDiscoverFragment : Fragment() {

    /**
     * Outer section layouts whose visibility tracks whether the matching list has any items; the
     * observers toggle them through hideOrShowViewForProjects.
     */
    private var mFeaturedProjectsContainer: LinearLayout? = null
    private var mInitiativesProjectsContainer: LinearLayout? = null
    private var mStrategicIntelligenceTopicsContainer: LinearLayout? = null

    private var mFeaturedList: RecyclerView? = null
    private var mInitiativesList: RecyclerView? = null
    private var mStrategicIntelligenceTopicsList: RecyclerView? = null

    /**
     * Obtained in initViewModel with the fragment as ViewModelStoreOwner, so it is kept across
     * configuration changes for as long as this fragment lives.
     */
    private var mViewModel: ProjectsViewModel? = null


    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tl_discover_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view!! calls depend on onCreateView having returned the inflated layout, which it
        // does for every call here.
        mFeaturedProjectsContainer = view!!.findViewById(R.id.featured_projects_layout_container)
        mInitiativesProjectsContainer = view!!.findViewById(R.id.initiatives_projects_layout_container)
        mStrategicIntelligenceTopicsContainer = view!!.findViewById(R.id.strategic_intelligence_layout_container)

        mFeaturedList = view!!.findViewById(R.id.featured_projects_list)
        mInitiativesList = view!!.findViewById(R.id.initiatives_projects_list)
        mStrategicIntelligenceTopicsList = view!!.findViewById(R.id.strategic_intelligence_list)

        // Must come after onCreateView, because initViewModel uses viewLifecycleOwner, which only
        // exists once the fragment's view has been created.
        initViewModel()

        mFeaturedList!!.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        mInitiativesList!!.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        mStrategicIntelligenceTopicsList!!.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        // Results are not returned here; each one reaches the observers registered in
        // initViewModel.
        mViewModel?.loadFeaturedProjects()
        mViewModel?.loadInitiativesTopics()
        mViewModel?.loadStrategicIntelligenceTopics()

        view!!.findViewById<LinearLayout>(R.id.strategic_intelligence_header).setOnClickListener {
            (activity as MainActivity).apply {
                showDetail(TransformationMapsTopicsListFragment.newInstance(), false)
            }
        }
        view!!.findViewById<LinearLayout>(R.id.featured_projects_header).setOnClickListener {
            // Navigates only once featured projects have been delivered; the pager fragment is
            // created without arguments.
            mViewModel?.featuredProjects?.let {
                (activity as MainActivity).apply {
                    showDetail(ProjectsViewPagerFragment.newInstance(), false)
                }
            }
        }
        view!!.findViewById<LinearLayout>(R.id.launch_strategic_intelligence_button_container).setOnClickListener {
            // The token lookup runs through executeAsync, off the main thread, so the browser is
            // started by posting back with runOnUiThread. The launch is skipped when the fragment is
            // no longer attached.
            mViewModel?.executeAsync {
                try {
                    // A null or empty token is allowed: the URL is then opened without a token
                    // parameter.
                    val token: String? = EventsServiceManager.instance.getSingleSignOnToken()
                    val url = BaseConnectionManager.Url.from("https://deeplink.app.example/open")
                    if (token != null && token.isNotEmpty()) {
                        url.addEncodedQueryParameter("token", token)
                    }
                    // Added whether or not a token was found, so the URL always carries a
                    // destination.
                    url.addQueryParameter("destination", "/")
                    activity?.runOnUiThread {
                        if (isAdded) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
                    }
                } catch (e: ConnectionException) {
                    Utils.printStackTrace(e)
                }
            }
        }
    }

    /**
     * Opens the project detail screen with the project's id, name and photo URL; the third
     * argument is passed as null.
     */
    fun onProjectClick(project: Toplink.Project) {
        (activity as MainActivity).apply {
            showDetail(ProjectDetailsFragmentNew.newInstance(
                    project.id,
                    project.name,
                    null,
                    project.photoUrlToLoadIfAny), false
            )
        }
    }

    fun onTopicClick(topic: Toplink.Topic) {
        (activity as MainActivity).apply {
            showDetail(TopicDetailsFragment.newInstance(topic.id, topic.name, topic.image_url, false), false)
        }
    }

    /**
     * Initiative taps differ from topic taps: they open the list of projects for that topic, not
     * the topic detail screen.
     */
    fun onInitiativeClick(topic:Toplink.Topic) {
        (activity as MainActivity).apply {
            showDetail(ProjectsForATopicListFragment.newInstance(topic), false)
        }
    }

    /**
     * Null and empty lists both give GONE, so the section takes no space; any non-empty list gives
     * VISIBLE. v must be non-null.
     */
    internal fun hideOrShowViewForProjects(v: View?, projects: ArrayList<*>?) {
        if (projects == null || projects.size == 0) {
            v!!.visibility = View.GONE
        } else {
            v!!.visibility = View.VISIBLE
        }
    }

    private fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)
        // Observers are registered with the fragment's view as lifecycle owner, before the loads below
        // are started.
        mViewModel?.observeFeaturedProjects(viewLifecycleOwner, Observer<ArrayList<Toplink.Project>?> { featuredProjects ->
            hideOrShowViewForProjects(mFeaturedProjectsContainer, featuredProjects);
            // A null adapter marks the first delivery; the adapter is built then and reused
            // afterwards through setData.
            val adapter = mFeaturedList?.adapter
            // Caps the featured row at eight items; for example, 12 loaded projects show the first
            // 8 in their original order.
            val fp = getSubsetOfProjects(featuredProjects!!,8)
            if (adapter == null) {
                mFeaturedList!!.adapter = object : ProjectsBaseAdapter(fp) {
                    override fun getItemType(): Int
                        = ProjectsBaseAdapter.TYPE_FEATURED_PROJECTS

                    override fun onProjectClick(project: Toplink.Project) {
                        this@TLDiscoverFragment.onProjectClick(project)
                    }
                }
            } else {
                (adapter as ProjectsBaseAdapter).setData(fp)
            }
        }, Observer {
            // The second observer receives failures; passing null hides the featured section.
            hideOrShowViewForProjects(mFeaturedProjectsContainer, null)
        })

        mViewModel?.observeInitiativesTopics(viewLifecycleOwner, Observer<ArrayList<Toplink.Topic>?> { initiatives ->
            hideOrShowViewForProjects(mInitiativesProjectsContainer, initiatives)
            val adapter = mInitiativesList?.adapter
            if (adapter == null) {
                // Standard topic items; taps go to onInitiativeClick.
                mInitiativesList!!.adapter = object:TopicForProjectsAdapter(initiatives) {
                    override fun getItemType(): Int
                        = TopicForProjectsAdapter.TYPE_STANDARD_TOPIC

                    override fun onTopicClick(topic: Toplink.Topic) {
                        this@TLDiscoverFragment.onInitiativeClick(topic)
                    }
                }
            } else {
                (adapter as TopicForProjectsAdapter).setData(initiatives)
            }
        }, Observer {
            hideOrShowViewForProjects(mInitiativesProjectsContainer, null)
        })

        mViewModel?.observeStrategicIntelligence(viewLifecycleOwner, Observer<ArrayList<Toplink.Topic>?> { topics ->
            hideOrShowViewForProjects(mStrategicIntelligenceTopicsContainer, topics)
            val adapter = mStrategicIntelligenceTopicsList?.adapter
            if (adapter == null) {
                // Highlighted topic items; taps go to onTopicClick, which opens the topic detail
                // screen.
                mStrategicIntelligenceTopicsList!!.adapter = object : TopicForProjectsAdapter(topics) {
                    override fun getItemType(): Int
                        = TopicForProjectsAdapter.TYPE_HIGHLIGHTED_TOPIC

                    override fun onTopicClick(topic: Toplink.Topic) {
                        this@TLDiscoverFragment.onTopicClick(topic)
                    }

                }
            } else {
                (adapter as TopicForProjectsAdapter).setData(topics)
            }
        }, Observer {
            // A failed strategic intelligence load hides that whole section.
            hideOrShowViewForProjects(mStrategicIntelligenceTopicsContainer, null)
        })
    }

    /**
     * Copies elements in order and checks the size only after each add. With length 8, a list of 3
     * returns all 3 and an empty list returns an empty result. With length 0, a non-empty list
     * still returns its first element.
     */
    internal fun getSubsetOfProjects(projects: ArrayList<Toplink.Project>, length :Int) : ArrayList<Toplink.Project>{
        var result = ArrayList<Toplink.Project>()

        for (p in projects){
            result.add(p)
            if (result.size >= length) break
        }

        return result
    }
}
