/*
 * Shows the list of delegates that can be picked for a meeting request and lets the user tick or
 * untick them. On view creation it fills the activity toolbar with a custom title. It then finds
 * the meeting request creation fragment by its tag and takes that fragment's
 * MeetingRequestViewModel. It asks its own view model to load delegates in the background. Each
 * posted list gets a new adapter, and that adapter edits the request view model's delegates list
 * directly. If the creation fragment is not found by its tag, only the toolbar is set up.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.ImageUtils.loadImage
import com.galnotro.maa.common.ToplinkUtils.inflate
import com.galnotro.maa.common.print
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class MeetingDelegatesFragment: Fragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.meeting_attendees, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTopToolbar()
        // Getting the view model from the creation fragment, not from this fragment, lets both
        // screens share one delegates selection.
        activity?.supportFragmentManager?.findFragmentByTag(MeetingRequestCreateFragment.TAG)?.run {
            ViewModelProvider(this).get(MeetingRequestViewModel::class.java).run {
                val vm = ViewModelProvider(this@MeetingDelegatesFragment).get(MeetingDelegatesViewModel::class.java)
                view.findViewById<RecyclerView>(R.id.members_list)?.run {
                    // Using viewLifecycleOwner stops the observer when this fragment's view is
                    // destroyed.
                    vm.getDelegates(this@MeetingDelegatesFragment.viewLifecycleOwner, Observer { list ->
                        visibility = if( list.isNullOrEmpty() ) View.GONE else View.VISIBLE
                        // The shared delegates list is handed over by reference, so changes made
                        // by the adapter stay in the request view model.
                        adapter = DelegatesAdapter(list, delegates)
                    })
                }
            }
        }
    }

    /**
     * Reads the fragment's view, so it works only from onViewCreated onward. The toolbar is set as
     * the support action bar first, so the calls after it act on this toolbar.
     */
    private fun setupTopToolbar() {
        val toolbar: Toolbar? = view?.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        (activity as AppCompatActivity?)?.run {
            supportActionBar?.setDisplayShowCustomEnabled(true)
        }
        (activity as AppCompatActivity?)?.run {
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }
        val customTitleView = LayoutInflater.from(context).inflate(R.layout.toolbar_custom_view_meeting_request_choose_date, null)
        customTitleView.findViewById<TextView>(R.id.titleForToolbar).text = getString(R.string.delegation)
        // The send button is hidden because this screen only picks delegates.
        customTitleView.findViewById<TextView>(R.id.sendButtonForToolbar)?.visibility = View.GONE
        (activity as AppCompatActivity?)?.run {
            supportActionBar?.setCustomView(customTitleView)
        }
    }

    class MeetingDelegatesViewModel : BaseLiveViewModel() {
        private val ldDelegates = MutableLiveData<ArrayList<Member>>()
        fun getDelegates(owner: LifecycleOwner, observer: Observer<ArrayList<Member>>) {
            // Removing this owner's earlier observers first means a repeated call leaves one
            // observer, not one more each time.
            ldDelegates.removeObservers(owner)
            ldDelegates.observe(owner, observer)
            executeAsync {
                var delegates : Array<Member>? = null
                try {
                    // If the call throws, the error is printed and delegates stays null, so null
                    // is posted.
                    delegates =
                            EventsServiceManager.instance.getMeetingDelegates()
                } catch (e: Exception) { e.print()}
                // postValue is used because this runs off the main thread; the array is spread
                // into a new ArrayList.
                ldDelegates.postValue(delegates?.run { arrayListOf(*this) })
            }
        }
    }

    class DelegatesAdapter(data: ArrayList<Member>?, var delegates: ArrayList<Member>): RecyclerViewArrayListAdapter<Member, DelegatesAdapter.DelegatesViewHolder>(data) {

        override fun onBindViewHolder(holder: DelegatesViewHolder, position: Int) {
            data?.get(position)?.let { member ->
                holder.avatar.loadImage(member.photo_url, R.drawable.john_doe, R.drawable.john_doe, ImageUtils.Transformation.CIRCLE)
                holder.name.text = member.name
                holder.position.text = member.positionTitle()
                holder.organization.text = member.organizationName
                // Members are matched by id, not by object equality, so a different Member object
                // with the same id still shows as checked.
                holder.check.visibility = if (delegates.firstOrNull{ it.id == member.id} != null) View.VISIBLE else View.GONE
                // Toggle the member in the selected delegates
                holder.itemView.setOnClickListener {
                    // removeAll returns true only if something was removed. If id 7 is already
                    // selected, it is removed; otherwise the member is added.
                    if (!delegates.removeAll{ it.id == member.id}) { delegates.add(member) }

                    // Uses the position captured at bind time and rebinds that row to refresh its
                    // check mark.
                    notifyItemChanged(position)
                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DelegatesViewHolder =
                DelegatesViewHolder(parent.inflate(R.layout.meeting_attendee_list_item))

        class DelegatesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val avatar: ImageView = itemView.findViewById(R.id.participant_avatar)
            val name: TextView = itemView.findViewById(R.id.participant_name)
            val position: TextView = itemView.findViewById(R.id.participant_position)
            val organization: TextView = itemView.findViewById(R.id.participant_organization)
            val check: ImageView = itemView.findViewById(R.id.check)


        }
    }

}
