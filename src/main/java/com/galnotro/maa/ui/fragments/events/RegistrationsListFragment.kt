/*
 * Shows a vertical list of registration items handed over in memory. newInstance puts the items in
 * a field rather than in the arguments. onViewCreated moves them into a fragment-scoped ViewModel
 * the first time, so they outlast configuration changes. When neither the ViewModel nor the field
 * holds items, no adapter is set.
 */
package com.galnotro.maa.ui.fragments.events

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
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import java.util.ArrayList

class RegistrationsListFragment : Fragment() {

    /**
     * Not saved in arguments, so it is null after the fragment is recreated; it is only read to
     * seed the ViewModel.
     */
    var itemsForInit: ArrayList<Toplink.RegistrationItem>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.registration_list_fragment, container, false)
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mainToolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(mainToolbar)

        // Scoped to this fragment, so the same instance comes back after a configuration change.
        val model = ViewModelProvider(this).get(RegistrationsListViewModel::class.java)
        // Seeds the ViewModel only when it is empty, so a retained list is never replaced by a
        // field that is null after recreation.
        if (model.items == null) {
            model.items = itemsForInit
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        model.items?.let {
            // Reuses UpcomingEventFragment's registration adapter with itemType fixed at 0.
            recyclerView.adapter = object : UpcomingEventFragment.RegistrationAdapter(it) {

                override val itemType: Int = 0
            }
        }
    }

    class RegistrationsListViewModel: BaseLiveViewModel() {

        var items: ArrayList<Toplink.RegistrationItem>? = null

    }

    companion object {

        /**
         * The arguments bundle stays empty; the items travel only through itemsForInit.
         */
        fun newInstance(items: ArrayList<Toplink.RegistrationItem>): RegistrationsListFragment {
            val args = Bundle()
            val fragment = RegistrationsListFragment()
            fragment.arguments = args
            fragment.itemsForInit = items
            return fragment
        }
    }

}
