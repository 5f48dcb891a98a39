/*
 * Shows a list of bilateral meeting rooms and lets the user pick one, in one of two modes. When a
 * Toplink.AgendaItem is supplied, picking a room enables a toolbar send button that opens
 * AcceptMeetingDialogFragment. Without one, the pick is only accepted while the "already
 * confirmed" switch is on, and it is then written back to the parent screen. State is shared
 * through a MeetingRequestViewModel taken from the fragment tagged
 * MeetingRequestCreateFragment.TAG. onViewCreated registers the room callbacks before
 * loadAvailableRooms starts the request, so the results reach setupRoomsAdapterAndUI, which
 * installs a RoomsAdapter that draws a check mark on the selected room and forwards clicks to
 * onRoomClick.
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
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.displayAlertWithTitleAndAction
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder
import com.galnotro.maa.ui.fragments.dialogs.AcceptMeetingDialogFragment
import androidx.appcompat.widget.SwitchCompat
import java.util.Hashtable

class MeetingRequestConfirmedLocationFragment : Fragment() {

    companion object {
        /**
         * The meeting is kept in a plain field rather than the arguments bundle, so onViewCreated
         * copies it into ConfirmedLocationViewModel to keep it while that view model lives.
         */
        fun newInstance(meeting: Toplink.AgendaItem? = null): MeetingRequestConfirmedLocationFragment {
            return MeetingRequestConfirmedLocationFragment()
                .apply {
                    this.meeting = meeting
                }
        }
    }

    /**
     * Scoped to this fragment; its only role here is to hold the meeting between view creations.
     */
    val viewModel: ConfirmedLocationViewModel by viewModels()
    /**
     * Shared with the create screen when that fragment is found; it holds the guest, duration,
     * start time, venues, selected room and confirmed flag read and written below.
     */
    private var parentViewModel: MeetingRequestViewModel? = null
    private var meeting: Toplink.AgendaItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.meeting_request_location_confirmed_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(false)
        // If no fragment carries the create screen's tag, the view model is scoped to this
        // fragment, so selections made here are not seen by any other screen.
        parentViewModel = ViewModelProvider(activity?.supportFragmentManager?.findFragmentByTag(MeetingRequestCreateFragment.TAG) ?: this).get(MeetingRequestViewModel::class.java)
        // A null field means either the create flow or a recreated fragment; in the latter case
        // the view model still has the meeting.
        if (meeting === null) {
            this.meeting = viewModel.meeting
        } else {
            viewModel.meeting = meeting
        }
        // On failure the observer passes a null array with the error flag set, which makes
        // setupRoomsAdapterAndUI show the error text instead of a list.
        parentViewModel?.observeAvailableRooms(this@MeetingRequestConfirmedLocationFragment, { rooms ->
            setupRoomsAdapterAndUI(rooms, false)
        }, { e ->
            setupRoomsAdapterAndUI((null as Array<Toplink.BilateralRoom>?), true)
        })
        setupTopToolbar()
        setupOverlayInactive()
        setupRoomEligibilityInfo()
        setupSwitchMeetingConfirmed()
        // Runs last, after the observer is registered, so the progress bar it shows is hidden
        // again by setupRoomsAdapterAndUI.
        loadAvailableRooms()
    }

    private fun setupTopToolbar() {
        val toolbar: Toolbar? = view?.findViewById(R.id.main_toolbar)
        (activity as? AppCompatActivity?)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity?)?.supportActionBar?.setDisplayShowCustomEnabled(true)
        (activity as? AppCompatActivity?)?.supportActionBar?.setDisplayShowTitleEnabled(false)
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.toolbar_custom_view_meeting_request_choose_date, null)
        inflatedView.findViewById<TextView>(R.id.titleForToolbar).text = getString(R.string.location)
        inflatedView?.findViewById<TextView>(R.id.sendButtonForToolbar)?.let { sendButton ->
            meeting?.let {
                sendButton.visibility = View.VISIBLE
                // Enabled at once only if a room was already chosen; otherwise onRoomClick enables
                // it after the first pick.
                sendButton.isEnabled = (parentViewModel?.selectedRoom !== null)
                sendButton.setOnClickListener {
                    // Sends the meeting id and the chosen room id; success pops this screen, and
                    // failure pops it too, after the alert's action runs.
                    AcceptMeetingDialogFragment
                        .newInstance(this@MeetingRequestConfirmedLocationFragment.meeting?.id, parentViewModel?.selectedRoom?.id)
                        .show(this, listener = { success ->
                            if (success) {
                                parentFragmentManager.popBackStack()
                            } else {
                                displayAlertWithTitleAndAction(requireContext(), "An error has occurred. Please try again later") {
                                    parentFragmentManager.popBackStack()
                                }
                            }
                        })
                }
            } ?: run {
                sendButton.visibility = View.GONE
            }
        }
        (activity as? AppCompatActivity?)?.supportActionBar?.setCustomView(inflatedView)
    }

    private fun setupOverlayInactive() {
        this@MeetingRequestConfirmedLocationFragment.view?.findViewById<View>(R.id.meeting_request_overlay_inactive)?.apply {
            // In meeting mode the overlay never shows; in the create flow it is visible until the
            // confirmed switch is on.
            if (parentViewModel?.isConfirmedSelected == true || meeting != null) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
            }
        }
    }

    private fun setupRoomEligibilityInfo() {
        this@MeetingRequestConfirmedLocationFragment.view?.findViewById<TextView>(R.id.room_eligibility_info_view)?.apply {
            meeting?.let {
                text = getString(R.string.this_meeting_wasnt_preagreed)
            } ?: run {
                text = getString(R.string.meeting_is_already_confirmed_info)
            }
        }
    }

    private fun setupSwitchMeetingConfirmed() {
        // Meeting mode hides the switch container, so only the create flow wires the switch.
        meeting?.let {
            this.view?.findViewById<RecyclerView>(R.id.meetiong_rooms_recyclerview)?.apply {
                isEnabled = true
            }
            this.view?.findViewById<View>(R.id.meeting_already_confirmed_container)?.apply {
                visibility = View.GONE
            }
        } ?: run {
            view?.findViewById<SwitchCompat>(R.id.switch_meeting_already_confirmed)?.apply {
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked != parentViewModel?.isConfirmedSelected) {
                        parentViewModel?.isConfirmedSelected = isChecked
                        setupOverlayInactive()
                        if (!isChecked) {
                            // Unchecking drops any chosen room, so an unconfirmed request never
                            // carries a room back.
                            parentViewModel?.selectedRoom = null
                        }
                    }
                }
                val isChecked = (parentViewModel?.isConfirmedSelected == true)
                // The stored flag is applied through runIfStarted with 500 instead of immediately;
                // if it differs from the switch, the listener above updates the overlay as well.
                runIfStarted(this@MeetingRequestConfirmedLocationFragment, 500) {
                    setChecked(isChecked)
                }
            }
        }
    }

    private fun loadAvailableRooms() {
        val hostId: String?
        val guestId: String?
        val duration: String?
        val date: String?
        val meeting = this.meeting
        // Meeting mode takes host and guest from the roles typed exactly "Hosted by" and "With",
        // first match each; the create flow uses the current user and the parent's guest.
        if (meeting != null) {
            hostId = meeting.roles?.firstOrNull { role -> role.type == "Hosted by" }?.constituentId
            guestId = meeting.roles?.firstOrNull { role -> role.type == "With" }?.constituentId
            duration = meeting.duration
            date = meeting.startDatetime
        } else {
            hostId = User.getCurrent()?.id
            guestId = parentViewModel?.guest?.id
            duration = parentViewModel?.duration
            // Turns a value shaped like yyyy-MM-ddTHH:mm:ss plus zone into yyyy-MM-dd HH:mm by
            // swapping T for a space and keeping the first 16 characters; a shorter string throws.
            date = parentViewModel?.startTimeWithTimezone?.replace("T", " ")?.substring(0, 16)
        }
        // If any of the four inputs is missing, no request is made, and the alert's action pops
        // the back stack.
        if (hostId == null || guestId == null || duration == null || date == null) {
            displayAlertWithTitleAndAction(requireContext(), "No rooms available. Please try again later") {
                activity?.supportFragmentManager?.popBackStack()
            }
        } else {
            view?.findViewById<View>(R.id.progressBar)?.apply {
                visibility = View.VISIBLE
            }
            parentViewModel?.getAvailableBilateralRooms(hostId, guestId, duration, date)
        }
    }

    fun getMockRooms(): Array<Toplink.BilateralRoom> {
        return Toplink.BilateralRoom()
            .apply {
                id = "Something"
                name = "CEva rroom"
            }
            .let { room ->
                Toplink.BilateralRoom().apply {
                    id = "Something2"
                    name = "CEva rroom  2"
                }.let { room2 ->
                    arrayOf(room, room2)
                }
            }
    }

    private fun setupRoomsAdapterAndUI(data: Array<Toplink.BilateralRoom>?, errorGetRooms: Boolean) {
        // Called from both observer callbacks, so the spinner shown by loadAvailableRooms is
        // always cleared first.
        view?.findViewById<View>(R.id.progressBar)?.apply {
            visibility = View.GONE
        }
        val tv = view?.findViewById<TextView>(R.id.room_eligibility_info_view)
        if (errorGetRooms) {
            tv?.visibility = View.VISIBLE
            tv?.text = "Error retrievind available rooms for bilateral meeting. Please try again later"
        } else {
            val rv = view?.findViewById<RecyclerView>(R.id.meetiong_rooms_recyclerview)
            rv?.layoutManager = LinearLayoutManager(context)
            rv?.setHasFixedSize(true)
            // An empty or null list leaves the info text and any earlier adapter as they were.
            if (data?.isNotEmpty() == true) {
                tv?.visibility = View.VISIBLE
                meeting?.let {
                    tv?.text = getString(R.string.this_meeting_wasnt_preagreed)
                } ?: run {
                    tv?.setText(R.string.please_select_conference_room)
                }
                // The adapter starts with no selected room, even if the parent already holds one;
                // the anonymous subclass routes clicks to the fragment's onRoomClick.
                rv?.adapter = object : RoomsAdapter(null, data, parentViewModel?.venues) {
                    override fun onRoomClick(room: Toplink.BilateralRoom) {
                        this@MeetingRequestConfirmedLocationFragment.onRoomClick(room)
                    }
                }
            }
        }
    }

    fun onRoomClick(room: Toplink.BilateralRoom) {
        // Meeting mode records the pick, moves the check mark and enables sending; the create flow
        // only acts while the switch is on, then stores the room, marks the meeting confirmed and
        // returns to the previous screen.
        meeting?.let {
            parentViewModel?.selectedRoom = room
            ((view?.findViewById<RecyclerView>(R.id.meetiong_rooms_recyclerview)?.adapter as? RoomsAdapter))?.apply {
                this.setSelectedRoom(room)
            }
            view?.findViewById<Toolbar>(R.id.main_toolbar)?.apply {
                // The custom toolbar view is set on the support action bar built from
                // main_toolbar, so the send button is found as one of its descendants.
                findViewById<View>(R.id.sendButtonForToolbar)?.isEnabled = true
            }
        } ?: run {
            (view?.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switch_meeting_already_confirmed))?.apply {
                if (isChecked) {
                    parentViewModel?.isConfirmedSelected = true
                    parentViewModel?.selectedRoom = room
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
        }
    }

    class ConfirmedLocationViewModel : BaseLiveViewModel() {
        var meeting: Toplink.AgendaItem? = null
    }

    /**
     * Draws every room with the same row layout; the check mark follows selectedRoom, and
     * subclasses decide what a click does through onRoomClick.
     */
    abstract class RoomsAdapter(
        private var selectedRoom: Toplink.BilateralRoom?,
        val data: Array<Toplink.BilateralRoom>?,
        val venues: Hashtable<String, String>?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_ROOM = 1

        fun setSelectedRoom(newValue: Toplink.BilateralRoom?) {
            selectedRoom = newValue
            // Redraws every row, since the old and new check marks may be anywhere in the list.
            notifyDataSetChanged()
        }

        protected abstract fun onRoomClick(room: Toplink.BilateralRoom)

        override fun getItemCount(): Int {
            return (data?.size ?: 0)
        }

        /**
         * Every position reports TYPE_ROOM, so onCreateViewHolder takes the room branch for each
         * row.
         */
        override fun getItemViewType(position: Int): Int {
            return TYPE_ROOM
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == TYPE_ROOM) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.meeting_request_location_confirmed_list_item, parent, false)
                return RoomsViewHolder(view)
            }
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.empty_feed_view, parent, false)
            view.visibility = View.VISIBLE
            return EmptyContentViewHolder(view)
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == TYPE_ROOM) {
                val holder = h as RoomsViewHolder
                data?.get(position)?.let { room ->
                    holder.title.text = room.name
                    // Selection is matched by id, so a different instance with the same id still
                    // shows the check mark.
                    holder.check.visibility = if (selectedRoom?.id == room.id) View.VISIBLE else View.GONE
                    holder.itemView.setOnClickListener {
                        onRoomClick(room)
                        // Refreshes the clicked row using the position captured at bind time,
                        // after onRoomClick has run.
                        notifyItemChanged(position)
                    }
                }
            }
        }
    }

    /**
     * Holds the check image and the room name view looked up once per row.
     */
    class RoomsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val check: ImageView = itemView.findViewById(R.id.check)
        var title: TextView = itemView.findViewById<TextView>(R.id.room_name_list_item_textview)
    }
}
