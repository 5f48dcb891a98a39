/*
 * Shows a screen for accepting a bilateral meeting: the user picks an available room or types a
 * location, adds a message, and confirms from a toolbar menu item. newInstance stores the
 * container in a field, and initViewModel copies it into a fragment-scoped view model when the
 * view is created. The view model then loads rooms for the session's host, guest, duration and
 * start time, and its observer callbacks fill the list adapter. Tapping a room stores it on the
 * view model. The accept action sends the request through executeAsync, refreshes the list, pops
 * the back stack and notifies the target fragment.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink.BilateralDetailsContainer
import com.galnotro.maa.data.toplink.Toplink.BilateralRoom
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.fragments.base.DetailFragment

import java.util.Hashtable

class BilateralAcceptDetailFragment : DetailFragment() {

    /**
     * Set only by newInstance and not saved in the bundle, so after the system recreates the
     * fragment it is null and initViewModel leaves the view model's existing container untouched.
     */
    private var containerForInit: BilateralDetailsContainer? = null
    var mViewModel: BilateralContainerViewModel? = null

    override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
          R.layout.bilateral_accept_detail, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before loadAvailableRooms, which reads the session from the view model rather
        // than from containerForInit.
        initViewModel()

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.bilateral_meeting)

        view.findViewById<RecyclerView>(R.id.rooms_list)?.layoutManager =
          LinearLayoutManager(context)


        // A null session or null virtual flag counts as non-virtual; a virtual session requests no
        // rooms and only shows the message field. With no containerForInit, loading is still tried
        // from the view model's container.
        val c = containerForInit
        if (c != null) {
            if (c.session?.virtual != true) {
                loadAvailableRooms()
            } else {
                view.findViewById<View>(R.id.add_message)?.visibility = View.VISIBLE
            }
        } else {
            loadAvailableRooms()
        }
        setHasOptionsMenu(true)
    }

    private fun setupRoomsAdapterAndUI(
      rooms: Array<BilateralRoom>?,
      errorGetRooms: Boolean
    ) {

        // On error only the info text is shown; the selection row, message field and list keep
        // their layout visibility.
        if (errorGetRooms) {
            view?.findViewById<TextView>(R.id.choose_room_info)?.apply {
                visibility = View.VISIBLE
                text = "Error retrievind available rooms for bilateral meeting. Please try again later"
            }
            return
        }

        val rv = view?.findViewById<RecyclerView>(R.id.rooms_list)
        // A non-empty list shows the room selection UI; an empty list means no room is free, so a
        // free-text location field is shown instead. A null list with no error changes nothing.
        if (rooms != null && rooms.isNotEmpty()) {
            view?.findViewById<TextView>(R.id.choose_room_info)?.apply {
                visibility = View.VISIBLE
                setText(R.string.bilateral_choose_room_info)
            }

            view?.findViewById<View>(R.id.linear_selected_room)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.add_message)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.container_recyclerview)?.visibility = View.VISIBLE


            // The adapter reads rooms from mViewModel.availableRooms, not from the rooms argument,
            // and forwards clicks to the fragment.
            rv?.adapter =
              object : RoomsAdapter(mViewModel?.availableRooms, mViewModel?.venues) {
                  override fun onItemClick(item: BilateralRoom) {
                      this@BilateralAcceptDetailFragment.onItemClick(item)
                  }
              }
        } else if (rooms != null && rooms.isEmpty()) {
            view?.findViewById<TextView>(R.id.choose_room_info)?.apply {
                visibility = View.VISIBLE
                setText(R.string.bilateral_choose_room_full)
            }

            view?.findViewById<View>(R.id.add_location)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.add_message)?.visibility = View.VISIBLE

        }
    }

    /**
     * Kept on the view model so the accept handler can read the room id later.
     */
    fun onItemClick(room: BilateralRoom) {
        mViewModel?.selectedRoom = room
        view?.findViewById<TextView>(R.id.selectedRoomText)?.text = room.name
    }


    /**
     * Abstract so whoever creates it supplies the click action; venues maps a room's venueId to
     * the text shown as its subtitle.
     */
    abstract class RoomsAdapter(
      val data: Array<BilateralRoom>?,
      val venues: Hashtable<String, String>?
    ) :
      RecyclerView.Adapter<RoomsAdapter.RoomsViewHolder>() {
        class RoomsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var title: TextView = itemView.findViewById(R.id.title)
            var subtitle: TextView = itemView.findViewById(R.id.subtitle)

        }

        override fun getItemCount(): Int {
            return data?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomsViewHolder {
            val view = LayoutInflater
              .from(parent.context)
              .inflate(R.layout.title_subtitle_list_item, parent, false)

            return RoomsViewHolder(view)
        }

        protected abstract fun onItemClick(item: BilateralRoom)

        override fun onBindViewHolder(holder: RoomsViewHolder, position: Int) {
            if (data != null) {
                val item = data.get(position)
                if (item != null) {
                    holder.title.text = item.name

                    // Falls back to "-" when the room has no venueId, venues is null, or venues
                    // has no entry for that id; with venueId "v1" and venues {"v1" to "Hall A"}
                    // the subtitle is "Hall A".
                    var roomName: String = "-"
                    item.venueId?.let { venueId ->
                        venues?.let { v ->
                            v.get(venueId)?.let { vId ->
                                roomName = vId
                            }
                        }
                    }

                    holder.subtitle.text = roomName

                    // Rebound on every bind so a recycled holder reports the item now at its
                    // position.
                    holder.itemView.setOnClickListener {
                        onItemClick(item)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_accept_bilateral, menu)

        // If there is no container or session the click does nothing, yet it is still reported as
        // handled.
        menu.findItem(R.id.menu_accept)
          .setOnMenuItemClickListener {
              (activity as BaseActivity).hideKeyboard()

              mViewModel?.bilateralContainer?.session?.let { session ->
                  val dialog = ProgressDialog.show(context, null, "Please wait", true, false)


                  val location = view?.findViewById<EditText>(R.id.add_location)?.text?.toString()
                  val roomId = mViewModel?.selectedRoom?.id
                  val message = view?.findViewById<EditText>(R.id.add_message)?.text.toString()

                  // Proceeds when the session is virtual, a room was picked, or the location is
                  // non-blank; a non-virtual session with no room and a location of only spaces
                  // gets "Please choose a room".
                  if (session.virtual || roomId != null || !location.isNullOrBlank()) {
                      val name = if (session.virtual) "virtual bilateral" else "bilateral"

                      val event = CurrentEvent.load()

                      Tracker.track(
                        context, "Send request", "action", "accept", "type", name,
                        "entityName", event?.englishName,
                        "eventId", event?.id,
                        "entityId", session.id, "entityName", session.name, "entityType", "Session"
                      )

                      // UI work inside this block is posted with runOnUiThread.
                      mViewModel?.executeAsync {
                          try {
                              // When session.id is null no request is sent, yet the flow still
                              // refreshes and closes the screen.
                              session.id?.let {
                                  EventsServiceManager.instance.acceptBilateralMeeting(
                                    it,
                                    location,
                                    roomId,
                                    message
                                  )
                              }

                              // A refresh failure is only logged, so an accept that was already
                              // sent still closes the screen.
                              try {
                                  mViewModel?.fullRefreshForBilateralList()
                              } catch (e: Exception) {
                                  Utils.printStackTrace(e)
                              }
                              activity?.runOnUiThread {

                                  dialog.dismiss()

                                  // The back stack is popped first, then the target fragment gets
                                  // ACCEPTED_BILATERAL_MEETING with result code 0 and no data.
                                  activity?.supportFragmentManager?.popBackStack()

                                  targetFragment?.onActivityResult(
                                    RequestCode.ACCEPTED_BILATERAL_MEETING,
                                    0,
                                    null
                                  )
                              }


                          } catch (e: Exception) {
                              // Any failure from the request lands here. The dialog
                              // is closed before the alert so the two do not stack.
                              activity?.runOnUiThread {
                                  dialog.dismiss()
                                  displayAlertErrorWithMessage("Cannot perform action. Please try again later")
                              }
                              Utils.printStackTrace(e)
                          }
                      }
                  } else {
                      // Dismisses the progress dialog shown above before the alert, so the two do
                      // not stack.
                      activity?.runOnUiThread {
                          dialog.dismiss()
                          displayAlertErrorWithMessage("Please choose a room")
                      }

                  }

              }

              true
          }
    }

    /**
     * The message is used as the dialog title and there is a single Ok button. Nothing is shown
     * when the fragment has no activity.
     */
    fun displayAlertErrorWithMessage(message: String) {
        activity?.let {
            val alert = AlertDialog.Builder(it).create()
            alert.setTitle(message)

            alert.setButton(
              AlertDialog.BUTTON_POSITIVE, "Ok"
            ) { dialog, _ -> dialog.dismiss() }
            alert.show()
        }
    }

    private fun initViewModel() {
        // Scoped to this fragment, so it is shared only with this fragment's own lookups.
        mViewModel = ViewModelProvider(this).get(BilateralContainerViewModel::class.java)

        containerForInit?.let { mViewModel?.bilateralContainer = it }

        // The first callback handles a loaded room array and the second a load failure; both go
        // through setupRoomsAdapterAndUI.
        mViewModel?.observeAvailableRooms(this, {
            setupRoomsAdapterAndUI(it, false)
        }, {
            setupRoomsAdapterAndUI(null, true)
        })
    }

    private fun loadAvailableRooms() {

        val session = mViewModel?.bilateralContainer?.session
        val host = session?.hostId
        val guest = session?.guestId
        val duration =  session?.duration
        // Turns a value shaped like "YYYY-MM-DDTHH:MM:SS" into "YYYY-MM-DD HH:MM" by replacing T
        // and keeping 16 characters; a shorter string makes substring throw.
        val startDateTime = session?.startDatetime?.replace("T", " ")?.substring(0, 16)

        // If any value is missing no request is made, and the room UI stays as the layout defines
        // it.
        if (host != null && guest != null && duration != null && startDateTime != null) {
            mViewModel?.getAvailableBilateralRooms(host, guest, duration, startDateTime)
        }
    }

    companion object {

        fun newInstance(container: BilateralDetailsContainer?): BilateralAcceptDetailFragment {
            val adf = BilateralAcceptDetailFragment()
            val bundle = Bundle()
            // Only the session id goes into the arguments; the full container is passed through
            // the field.
            bundle.putString(DetailFragment.ARG_ID, container?.session?.id)
            adf.arguments = bundle
            adf.containerForInit = container
            return adf
        }
    }
}
