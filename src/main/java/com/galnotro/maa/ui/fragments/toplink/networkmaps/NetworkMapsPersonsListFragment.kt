/*
 * Receives the cluster's persons through newInstance, which only stores them in a plain field.
 * onViewCreated moves them into a NetworkMapsPersonsListViewModel, clears the field and reads the
 * list back from the view model, so a recreated view still finds them. The same array feeds the
 * toolbar title and a PersonsAdapter of member rows. A row tap goes through openMember, which runs
 * an access check for people before showing the member detail in the main activity.
 */
package com.galnotro.maa.ui.fragments.toplink.networkmaps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment
import com.galnotro.maa.ui.fragments.toplink.networkmaps.model.NetworkMapsPersonsListViewModel
import com.galnotro.maa.ui.fragments.toplink.networkmaps.model.Person

/**
 * The people of one map cluster, as a list; tapping one opens their profile. The persons are
 * handed over in a field and kept in the view model, so they survive recreation of the screen
 * but not of the process.
 */
class NetworkMapsPersonsListFragment : Fragment() {

    /**
     * Set only by newInstance and cleared on first use. After the view is recreated it is null,
     * and the view model's copy is used instead.
     */
    private var personsForInit: Array<Person>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.empty_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewModel = ViewModelProvider(this).get(NetworkMapsPersonsListViewModel::class.java)
        // Clearing the field after the hand-over leaves the view model as the only holder of the
        // persons. If neither was ever set, an empty array is shown and the title counts 0.
        personsForInit?.let {
            viewModel.membersForACluster = it
            personsForInit = null
        }
        val persons = viewModel.membersForACluster ?: arrayOf()

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.visibility = View.VISIBLE
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.title = "${persons.size} people"

        // All persons are present from the start, so the loading container of the shared
        // empty-list layout is hidden straight away.
        view.findViewById<View?>(R.id.progressContainer)?.visibility = View.GONE
        view.findViewById<RecyclerView>(R.id.list)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = PersonsAdapter(persons)
        }
    }

    private fun openMember(member: Toplink.Member) {
        // The detail fragment is built and shown only inside the block the check runs for
        // "people:access" with "User". Without a MainActivity, the fragment is built but not
        // shown.
        checkUserPermissionAndAccessFeature(activity, "people:access", "User") {
            val fragment = MemberDetailFragment.newInstance(member)
            (activity as MainActivity?)?.showDetail(fragment, false)
        }
    }

    private inner class PersonsAdapter(private val persons: Array<Person>) : RecyclerView.Adapter<PersonHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonHolder =
            PersonHolder(LayoutInflater.from(parent.context).inflate(R.layout.member_list_item, parent, false))

        override fun onBindViewHolder(holder: PersonHolder, position: Int) {
            val person = persons[position]
            // The thumbnail URL is preferred over the full photo. R.drawable.john_doe is handed to
            // loadImage as the fallback image.
            holder.avatar?.let { avatar ->
                ImageUtils.run { avatar.loadImage(person.thumbnail_url ?: person.photo_url, R.drawable.john_doe) }
            }
            holder.name?.text = person.name
            // The person's own organisation wins. primaryOrganisation is shown only when
            // organisation is null.
            holder.organization?.text = person.organisation ?: person.primaryOrganisation
            holder.itemView.setOnClickListener { openMember(person) }
        }

        override fun getItemCount(): Int = persons.size
    }

    private class PersonHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView? = itemView.findViewById(R.id.participant_list_avatar)
        val name: TextView? = itemView.findViewById(R.id.participant_list_name)
        val organization: TextView? = itemView.findViewById(R.id.participant_list_organization)
    }

    companion object {
        fun newInstance(persons: Array<Person>): NetworkMapsPersonsListFragment {
            val fragment = NetworkMapsPersonsListFragment()
            fragment.personsForInit = persons
            return fragment
        }
    }
}
