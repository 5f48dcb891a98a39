/*
 * Shows a searchable list of members sorted by name, with no handler for taps on items. The list
 * is taken from the field set by newInstance, or from a fragment-scoped ViewModel when that field
 * is null. The adapter's callback switches between the list and the empty view as the filtered
 * items change.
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
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.OnTextChangedListener
import com.galnotro.maa.data.toplink.Toplink

class DiscoveryMembersFragment : Fragment() {

    /**
     * Set only by newInstance and kept out of the arguments bundle, so it is null after the system
     * recreates the fragment.
     */
    var members: ArrayList<Toplink.Member>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.discovery_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)

        val dataViewModel = ViewModelProvider(this)[MembersViewModel::class.java]
        // When null, the ViewModel's retained copy is used; otherwise the given list is stored
        // there for later recreations.
        if (members == null) {
            members = dataViewModel.members
        } else {
            dataViewModel.members = members
        }

        val recyclerView: RecyclerView = view.findViewById(R.id.list)
        val emptyView: View = view.findViewById(R.id.test_empty_content_view)

        val list = ArrayList<Toplink.Member>()
        // Sorts into a new list, so the source keeps its order; a null source gives an empty list.
        members?.let { list.addAll(it.sortedBy { item -> item.name }) }
        // The callback gets the adapter's current items: a null or empty list shows the empty view
        // instead of the recycler.
        val adapter = ProgrammeDiscoverySpeakersAdapter(list, { items ->
            if (!items.isNullOrEmpty()) {
                recyclerView.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
            } else {
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            }
        })


        recyclerView.adapter = adapter

        val inputSearch: TextView = view.findViewById(R.id.search)
        // Each text change replaces the adapter's filter with the full current text.
        inputSearch.addTextChangedListener(OnTextChangedListener {
            adapter.filter = it.toString()
        })
    }

    companion object {
        fun newInstance(members: ArrayList<Toplink.Member>? = null) = DiscoveryMembersFragment().apply {
            this.members = members
        }
    }

    /**
     * Holds only the list reference for this fragment across configuration changes.
     */
    class MembersViewModel : ViewModel() {
        var members: ArrayList<Toplink.Member>? = null
    }
}
