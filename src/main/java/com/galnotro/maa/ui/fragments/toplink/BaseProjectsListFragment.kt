/*
 * Base for fragments that list projects vertically in the shared empty_list layout. onViewCreated
 * shows or hides the toolbar as the subclass chooses, gives the list a vertical
 * LinearLayoutManager, then calls initViewModel before loadDataAndObserveResults, so subclass
 * loading code can rely on mViewModel. A tapped project reaches onProjectClick, which opens its
 * details only through the permission check.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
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
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

abstract class BaseProjectsListFragment : Fragment() {
    /**
     * Null until initViewModel runs from onViewCreated, so it must not be used before the view
     * exists.
     */
    protected var mViewModel: ProjectsViewModel? = null
    protected var mList: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.empty_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        if (shouldDisplayToolbar()) {
            toolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)

            // if undefined, we don't need to change the title
            val title = getToolbarTitle()
            if (title != null && toolbar != null) {
                toolbar.title = title
            }
        } else {
            toolbar?.visibility = View.GONE
        }

        // The list lives in the inflated empty_list layout, so this is null if that layout lacks
        // the id.
        mList = view.findViewById(R.id.empty_list)
        mList?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Order matters: subclasses load and observe data through the view model, so it has to
        // exist first.
        initViewModel()
        loadDataAndObserveResults()
    }

    protected open fun initViewModel() {
        // Scoped to this fragment, so it outlives configuration changes but is not shared with
        // other fragments; subclasses may override to pick another source.
        mViewModel = ViewModelProvider(this).get(ProjectsViewModel::class.java)
    }

    abstract fun loadDataAndObserveResults()

    abstract val projectItemType: Int

    fun onProjectClick(project: Toplink.Project) {
        // The detail fragment is built and shown only inside the callback given to the permission
        // check, through the host MainActivity.
        activity.checkUserPermissionAndAccessFeature("projects:access", "Initiatives") {
            val fragment = ProjectDetailsFragment.newInstance(context, project.id, project.name, null, project.photoUrlToLoadIfAny)
            (activity as MainActivity?)?.showDetail(fragment, false)
        }
    }

    abstract fun getToolbarTitle(): String?
    abstract fun shouldDisplayToolbar(): Boolean

}
