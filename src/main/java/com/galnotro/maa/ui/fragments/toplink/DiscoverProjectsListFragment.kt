/*
 * Shows a vertical list of projects under a toolbar, with each subclass supplying the title
 * resource and a function that produces the projects. When the view is created, the fragment
 * passes that function to a ViewModel, which runs it through executeAsync and publishes a non-null
 * result through LiveData. The fragment observes that LiveData. The first result builds the
 * adapter, and later results only replace the adapter's data. Tapping a project goes through a
 * permission check before the project's detail screen is opened.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

abstract class DiscoverProjectsListFragment: Fragment() {
    abstract val titleResId: Int
    /**
     * Invoked inside the ViewModel's async block, so a thrown exception is caught there, and
     * neither an exception nor a null return changes the list.
     */
    abstract val projects: () -> ArrayList<Toplink.Project>?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.empty_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar?>(R.id.main_toolbar)
        toolbar?.visibility = View.VISIBLE
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar?.title = getString(titleResId)

        val list = view.findViewById<RecyclerView?>(R.id.empty_list)
        list?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        val viewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)
        // The callback fires for every posted value, so reloads reach the else branch and reuse
        // the existing adapter.
        viewModel.loadProjects(this, projects) {
            if (list?.adapter == null) {
                list?.adapter = object : ProjectsBaseAdapter(it) {
                    override fun getItemType() = 5

                    override fun onProjectClick(project: Toplink.Project) {
                        activity.checkUserPermissionAndAccessFeature("projects:access", "Initiatives") {
                                val fragment = ProjectDetailsFragment.newInstance(
                                    context,
                                    project.id,
                                    project.name,
                                    null,
                                    project.photoUrlToLoadIfAny
                                )
                                (activity as MainActivity?)?.showDetail(fragment, false)
                        }
                    }
                }
            }
            else {
                (list.adapter as ProjectsBaseAdapter?)?.setData(it)
            }
        }
    }

    /**
     * Obtained with ViewModelProvider(this), so it is scoped to this fragment instance.
     */
    class ProjectsViewModel : BaseLiveViewModel() {
        private val ldProjects = MutableLiveData<ArrayList<Toplink.Project>>()

        fun loadProjects(owner: LifecycleOwner,  projects: () -> ArrayList<Toplink.Project>?, observer: (ArrayList<Toplink.Project>) -> Unit) {
            // Repeated loadProjects calls with the same owner would otherwise add another observer
            // each time, so the callback would run more than once per value.
            ldProjects.removeObservers(owner)
            ldProjects.observe(owner, Observer { observer(it) } )
            executeAsync {
                var projectItems : ArrayList<Toplink.Project>? = null
                try {
                    projectItems = projects()
                }
                catch (ex: Exception) {
                    Utils.printStackTrace(ex)
                }

                // A failed or null load posts nothing, so the list keeps whatever it last showed.
                if (projectItems != null) {
                    ldProjects.postValue(projectItems)
                }
            }
        }
    }
}
