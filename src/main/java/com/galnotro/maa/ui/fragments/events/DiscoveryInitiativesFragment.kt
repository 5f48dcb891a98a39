/*
 * Shows a searchable list of projects sorted by name and opens a sessions detail screen for the
 * tapped project. The list comes from the field set by newInstance, or from a ViewModel scoped to
 * this fragment when that field is null. The adapter gets a sorted copy and takes its filter text
 * from the search box. It reports the current items back, so the fragment can switch between the
 * list and the empty view.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.OnTextChangedListener
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class DiscoveryInitiativesFragment : Fragment() {

    /**
     * Only newInstance sets this, and it is never put in the arguments bundle, so it is null in a
     * fragment the system recreates.
     */
    var initiatives: ArrayList<Toplink.Project>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.discovery_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        toolbar.visibility = View.VISIBLE
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.app_name)

        val dataViewModel = ViewModelProvider(this)[InitiativesViewModel::class.java]
        // A null field means the fragment was recreated or got no list, so the ViewModel's copy is
        // used, and that copy may also be null; otherwise the given list is stored so it survives
        // configuration changes.
        if (initiatives == null) {
            initiatives = dataViewModel.initiatives
        } else {
            dataViewModel.initiatives = initiatives
        }

        val recyclerView: RecyclerView = view.findViewById(R.id.list)
        val emptyView: View = view.findViewById(R.id.test_empty_content_view)

        recyclerView.layoutManager = LinearLayoutManager(context)
        val list = ArrayList<Toplink.Project>()
        // The list is sorted into a new list, so the caller's order stays unchanged; for example,
        // names Beta and Alpha show as Alpha then Beta, and a null source leaves the list empty.
        initiatives?.let { list.addAll(it.sortedBy { item -> item.name }) }
        // The first callback opens the detail screen and passes 0 when the session count is null;
        // the second receives the items the adapter currently holds.
        val adapter = DiscoveryInitiativesAdapter(list, { initiative ->
            val fragment = InitiativeRelatedSessionsFragment.newInstance(
                initiative.id,
                initiative.photoUrlToLoadIfAny,
                initiative.name,
                initiative.nrOfSessions ?: 0
            )
            (activity as? MainActivity)?.showDetail(fragment)
        }, { items ->
            if (!items.isNullOrEmpty()) {
                // A non-empty list shows the recycler, while a null or empty one hides it and
                // shows the empty-content view.
                recyclerView.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
            } else {
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            }
        })

        recyclerView.adapter = adapter

        val inputSearch: TextView = view.findViewById(R.id.search)
        // Every edit sends the whole current text as the filter; how items match is decided by the
        // adapter.
        inputSearch.addTextChangedListener(OnTextChangedListener {
            adapter.filter = it.toString()
        })
    }

    companion object {
        fun newInstance(initiatives: ArrayList<Toplink.Project>? = null) = DiscoveryInitiativesFragment().apply {
            this.initiatives = initiatives
        }
    }

    /**
     * ViewModelProvider keeps this for the fragment across configuration changes; it holds only
     * the list reference.
     */
    class InitiativesViewModel : ViewModel() {
        var initiatives: ArrayList<Toplink.Project>? = null
    }
}
