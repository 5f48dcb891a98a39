/*
 * Shows, inside a session detail screen, the projects related to that session, switching between
 * progress, empty and list states. newInstance puts the session id under DetailFragment.ARG_ID.
 * onCreateView places a list layout inside the base fragment's content container, and
 * onViewCreated sets up the toolbar and list before asking RelatedProjectsViewModel for the
 * projects. The view model runs the service call through executeAsync and posts the result to
 * LiveData, which calls back into the fragment. There the adapter is created once and afterwards
 * only has its data replaced. Tapping a project runs a permission check and then opens the project
 * details in MainActivity.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment
import com.galnotro.maa.ui.fragments.toplink.ProjectDetailsFragment

import java.util.ArrayList

class SessionRelatedProjectsFragment : SessionTopDetailFragment() {
    companion object {
        fun newInstance(sessionId: String?): SessionRelatedProjectsFragment {
            val fragment = SessionRelatedProjectsFragment()
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, sessionId)
            fragment.arguments = args
            return fragment
        }

        /**
         * The id still goes into the arguments. The session object is only set on an inherited
         * field, and unlike arguments, such a field is not restored when the system recreates the
         * fragment.
         */
        fun newInstance(session: Toplink.Session): SessionRelatedProjectsFragment {
            val fragment = newInstance(session.id)
            fragment.mSessionAsInitParameter = session
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        val contentContainer = v?.findViewById<ViewGroup>(R.id.content_container)
        // Adds the list, progress and empty views under the base view's content container, so the
        // later findViewById calls can reach them.
        inflater.inflate(R.layout.list_with_progress_and_empty_view, contentContainer, true)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.visibility = View.VISIBLE
        val activity = activity as AppCompatActivity?
        activity?.setSupportActionBar(toolbar)

        val empty = view.findViewById<TextView>(R.id.empty)
        empty?.setText(R.string.no_related_initiatives)

        val list = view.findViewById<RecyclerView>(R.id.list)
        list?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // If there are no arguments or no id, nothing loads and the views keep their layout
        // defaults.
        arguments?.run {
            getString(DetailFragment.ARG_ID)?.let { id ->
                show(true)

                // Scoped to this fragment, so the same view model and its LiveData survive
                // configuration changes of the fragment.
                val viewModel = ViewModelProvider(this@SessionRelatedProjectsFragment).get(RelatedProjectsViewModel::class.java)
                viewModel.loadRelatedProjects(this@SessionRelatedProjectsFragment, id) { projects ->

                    val hasData = (projects?.isNotEmpty() == true)
                    // A null result, which also covers a failed call, and an empty list both show
                    // the empty view. For example, 3 projects gives show(false, false, true).
                    show(false, !hasData, hasData)

                    if (list != null) {
                        // The first delivery creates the adapter and later deliveries swap its
                        // data. The cast relies on this adapter being the only one ever set on the
                        // list.
                        if (list.adapter == null) {
                            list.adapter = RelatedProjectsAdapter(projects)
                        } else {
                            val adapter = list.adapter as RelatedProjectsAdapter
                            adapter.data = projects
                        }
                    }
                }
            }
        }
    }

    /**
     * Each flag controls one view and all default to false, so show() with no arguments hides all
     * three.
     */
    private fun show(progress: Boolean = false, empty: Boolean = false, visible: Boolean = false) {
        view?.run {
            findViewById<View>(R.id.progress)?.visibility = if (progress) View.VISIBLE else View.GONE
            findViewById<View>(R.id.empty)?.visibility = if (empty) View.VISIBLE else View.GONE
            findViewById<View>(R.id.list)?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    class RelatedProjectsViewModel : BaseLiveViewModel() {
        /**
         * LiveData keeps the last posted list, so a newly attached observer gets it again without
         * another service call.
         */
        private val ldProjects = MutableLiveData<ArrayList<Toplink.Project>>()

        fun loadRelatedProjects(
            owner: LifecycleOwner,
            sessionId: String,
            observer : (ArrayList<Toplink.Project>?) -> Unit) {

            // Clearing this owner's earlier observers first keeps repeated calls from stacking
            // callbacks that would each fire for every result.
            ldProjects.removeObservers(owner)
            // LiveData calls the observer only while the owner is at least started, and stops on
            // its own when the owner is destroyed.
            ldProjects.observe(owner, { projects -> observer(projects) })

            executeAsync {
                // Any exception is logged and turned into null, which the fragment then shows as
                // the empty state.
                val result: ArrayList<Toplink.Project>? = try {
                    EventsServiceManager.instance.searchSessionRelatedProjects(sessionId)
                } catch (ex: Exception) {
                    Utils.printStackTrace(ex)
                    null
                }
                // postValue may be called from any thread and hands the value to observers on the
                // main thread.
                ldProjects.postValue(result)
            }
        }
    }

    private class RelatedProjectsAdapter(projects: ArrayList<Toplink.Project>?) : RecyclerViewArrayListAdapter<Toplink.Project, RelatedProjectsAdapter.ProjectViewHolder>(projects) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.project_list_item, parent, false)
            return ProjectViewHolder(v)
        }

        override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
            // Nothing is bound when the list is null or the item at this position is null.
            data?.run {
                this[position]?.run {
                    // image
                    ImageUtils.loadImage(
                        holder.image,
                        photoUrlToLoadIfAny,
                        R.drawable.project_placeholder,
                        R.drawable.project_placeholder,
                        null,
                        0f,
                        null)

                    // title
                    holder.title.text = displayName

                    // subtitle
                    holder.subtitle.text = organizers

                    // setup onClick listener
                    holder.itemView.setOnClickListener { v ->
                        val containerActivity = holder.image.context
                        // The code that opens the project details is passed as the trailing lambda
                        // to the permission check for "projects:access".
                        checkUserPermissionAndAccessFeature(containerActivity,
                            "projects:access",
                            "Initiatives") {

                            // open project fragment
                            val permissionAwareContainerActivity = v.context
                            // The project's id, title and photoUrl are passed on, while the row
                            // itself shows displayName and organizers.
                            val fragment = ProjectDetailsFragment.newInstance(
                                permissionAwareContainerActivity,
                                id,
                                title,
                                null,
                                photoUrl
                            )
                            (permissionAwareContainerActivity as MainActivity?)?.showDetail(fragment, false)
                        }
                    }
                }
            }
        }

        class ProjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.image)
            val title: TextView = itemView.findViewById(R.id.title)
            val subtitle: TextView = itemView.findViewById(R.id.subtitle_1)
        }
    }
}
