/*
 * Shows a session's contributors as a list, and opening a contributor leads to the member detail
 * screen. newInstance stores the contributor array in a plain field and puts the event id and name
 * in the argument Bundle. On the first onViewCreated, the array is copied into a fragment-scoped
 * ViewModel. refreshContent then builds the RecyclerView from the ViewModel's copy. The adapter
 * shows a contribution-type label only where the type changes from the row before. A tap goes
 * through a permission check before the detail fragment is shown.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.setTextOrHide
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

class ContributorsArrayListFragment : Fragment() {

    companion object {
        /**
         * The argument keys are prefixed with the class name so they stay distinct from keys used
         * by other fragments.
         */
        private val CLASS: String = ContributorsArrayListFragment::class.java.name
        val TAG: String = "$CLASS.thisTag"
        val ARG_EVENT_ID: String = "$CLASS.eventId"
        val ARG_EVENT_NAME: String = "$CLASS.eventName"
        /**
         * Only eventId and eventName go into the Bundle, so the contributors array exists only in
         * this instance's field.
         */
        fun newInstance(contributors: Array<Toplink.Session.Contributor>?, eventId: String?, eventName: String?): ContributorsArrayListFragment {
            val contributorsArrayListFragment = ContributorsArrayListFragment()
            val args = Bundle()
            args.putString(ARG_EVENT_ID, eventId)
            args.putString(ARG_EVENT_NAME, eventName)
            contributorsArrayListFragment.arguments = args
            contributorsArrayListFragment.contributors = contributors
            return contributorsArrayListFragment
        }
    }

    /**
     * This is set only by newInstance, so it is null when the fragment is created any other way.
     */
    private var contributors: Array<Toplink.Session.Contributor>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_list_fragment_wrap_height, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val contributorsArrayViewModel = ViewModelProvider(this).get(ContributorsArrayViewModel::class.java)
        // The ViewModel is seeded only while it is empty, so an array it already holds is not
        // replaced by this instance's field, which may be null.
        if (contributorsArrayViewModel.contributors == null) {
            contributorsArrayViewModel.contributors = contributors
        }
        refreshContent(contributorsArrayViewModel.contributors)
    }

    /**
     * This does nothing while there is no view. Each call hides the list header and attaches a new
     * adapter built from the given array.
     */
    fun refreshContent(contributors: Array<Toplink.Session.Contributor>?) {
        view?.findViewById<TextView>(R.id.list_header)?.visibility = View.GONE
        val recyclerView = view?.findViewById<RecyclerView>(R.id.list)
        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(context)
            // Nested scrolling is off and the size is not fixed, so the list sizes itself inside
            // its wrap-height layout instead of scrolling on its own.
            it.isNestedScrollingEnabled = false
            it.setHasFixedSize(false)
            it.adapter = ContributorsArrayListAdapter(contributors) {
                // The navigation block runs only if checkUserPermissionAndAccessFeature invokes it
                // for "people:access".
                activity.checkUserPermissionAndAccessFeature("people:access", "User") {
                    val eventId = arguments?.getString(ARG_EVENT_ID)
                    val eventName = arguments?.getString(ARG_EVENT_NAME)
                    // The detail screen receives a Member built from the contributor that was
                    // tapped, with only its id and name filled in.
                    val participant = Toplink.Member()
                    participant.id = it.participantId
                    participant.name = it.participantName
                    val contributorFragment = MemberDetailFragment.newInstance(participant, eventId, eventName)
                    (activity as MainActivity?)?.showDetail(contributorFragment, false)
                }
            }
        }
    }

    private class ContributorsArrayListAdapter(private val contributors: Array<Toplink.Session.Contributor>?,
                                               private val clickListener: (c: Toplink.Session.Contributor) -> Unit
                                               ) : RecyclerView.Adapter<ContributorsArrayListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorsArrayListAdapter.ViewHolder {
            return ViewHolder(with(ToplinkUtils) { parent.inflate(R.layout.contributor_list_item) })
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            contributors?.let {
                val item = it[position]
                item?.let {
                    with(ImageUtils) {
                        holder.avatar.loadImage(it.photoURL, R.drawable.john_doe, R.drawable.john_doe)
                    }
                    holder.name.text = it.participantName
                    holder.positionOrganisation.text = "${it.position}, ${it.organizationName}"

                    // The contribution type is shown only on the first item of each type group
                    val type = it.type
                    // The label shows only when the type differs from the row above. For the types
                    // [A, A, B], rows 0 and 2 show a label and row 1 hides it. For [A, B, A],
                    // every row shows one.
                    val previousType = contributors.getOrNull(position -1)?.type
                    if(type != null && (previousType == null || type != previousType)){
                        holder.type.setTextOrHide(type)
                    } else {
                        // Views are recycled, so a label shown for an earlier item must be hidden
                        // explicitly here.
                        holder.type.visibility = View.GONE
                    }

                    // The listener is replaced on every bind so that a recycled row reports the
                    // item it currently shows.
                    holder.itemView.setOnClickListener { _ ->
                        clickListener.invoke(it)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            // A null array shows as an empty list.
            return contributors?.size ?: 0
        }

        /**
         * Each child view is looked up once when the holder is created, not on every bind.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var avatar: ImageView = view.findViewById(R.id.participant_list_avatar)
            var name: TextView = view.findViewById(R.id.participant_list_name)
            var positionOrganisation: TextView = view.findViewById(R.id.participant_list_position_organisation)
            var type: TextView = view.findViewById(R.id.participant_list_contribution_type)
        }
    }

    /**
     * This keeps the contributor array for refreshContent once the ViewModel has been seeded in
     * onViewCreated.
     */
    class ContributorsArrayViewModel : BaseLiveViewModel() {
        var contributors: Array<Toplink.Session.Contributor>? = null
    }
}
