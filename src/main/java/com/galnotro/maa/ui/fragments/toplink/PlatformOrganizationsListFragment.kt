/*
 * Shows the organizations of one platform in a list under a toolbar. onViewCreated reads the
 * platform id from the arguments, gets a fragment-scoped PlatformOrganizationsViewModel and
 * registers a callback. The ViewModel loads the list through EventsServiceManager and posts it to
 * LiveData, and its observer passes the list to the callback, which builds or refreshes an
 * OrganizationsAdapter.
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
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.events.OrganizationListFragment

class PlatformOrganizationsListFragment : Fragment() {

    companion object {
        private val CLASS = ProjectOrganizationsListFragment::class.java.name
        private val ARG_PLATFORM_ID = CLASS + ".platformId"

        fun newInstance(platformId: String?): PlatformOrganizationsListFragment {
            val fragment = PlatformOrganizationsListFragment()
            val args = Bundle()
            args.putString(ARG_PLATFORM_ID, platformId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.list_with_toolbar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The non-null cast requires the host to be an AppCompatActivity.
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(toolbar)

        // Stays null if the layout has no list view, and the callbacks below then do nothing.
        var recyclerView: RecyclerView? = null
        view.findViewById<RecyclerView>(R.id.list)?.let {
            recyclerView = it
            it.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        // Without arguments or an id, no load starts and the list stays empty.
        if (arguments != null) {
            val platformId = arguments!!.getString(ARG_PLATFORM_ID)
            if (platformId != null) {
                val viewModel = ViewModelProvider(this).get(PlatformOrganizationsViewModel::class.java)
                viewModel.getOrganizations(this, platformId) {
                    // The first delivery creates the adapter, and later deliveries update it
                    // through setData.
                    if (recyclerView?.adapter == null) {
                        recyclerView?.adapter = OrganizationListFragment.OrganizationsAdapter(it)
                    } else {
                        (recyclerView?.adapter as OrganizationListFragment.OrganizationsAdapter?)?.setData(it)
                    }
                }
            }
        }
    }

    class PlatformOrganizationsViewModel : BaseLiveViewModel() {

        val ldOrganizations = MutableLiveData<ArrayList<Toplink.Organization>>()

        fun getOrganizations(owner: LifecycleOwner, platformId: String, observer: (organizations: ArrayList<Toplink.Organization>) -> Unit) {
            // Dropping this owner's earlier observers keeps repeated calls from stacking callbacks
            // that would each run on every update.
            ldOrganizations.removeObservers(owner)
            // LiveData replays its last value to a new observer, so a list kept in the retained
            // ViewModel appears before the new fetch returns.
            ldOrganizations.observe(owner, Observer {
                observer.invoke(it)
            })
            executeAsync {
                try {
                    val organizations = EventsServiceManager.instance.getPlatformOrganizations(platformId, false)
                    // postValue may be called off the main thread, and observers still receive the
                    // value on the main thread.
                    ldOrganizations.postValue(organizations)
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
            }
        }
    }
}
