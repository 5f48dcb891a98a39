/*
 * Lets the user pick a conference room, or type a free-text location, for a bilateral meeting
 * being created, and returns the choice to the fragment that opened it. onViewCreated binds a
 * fragment-scoped BilateralContainerViewModel, seeds it with the creator and guest from
 * newInstance, then asks it for available rooms. The view model answers through observer callbacks
 * into setupRoomsAdapterAndUI, which fills the RoomsAdapter list or shows the free-text field. A
 * tapped row is stored as the selected room, and the menu's select button packs it into an Intent
 * for targetFragment.onActivityResult.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.content.Intent

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink.BilateralGuest
import com.galnotro.maa.data.toplink.Toplink.BilateralRoom
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder

import java.util.Hashtable

class BilateralCreateSelectRoomFragment : DetailFragment() {
    /**
     * Set only by newInstance and not stored in the arguments Bundle; initViewModel reads them only
     * when they have been set, so a recreated fragment keeps what its view model already holds.
     */
    private lateinit var containerForInit:BilateralCreator
    private lateinit var guestForInit:BilateralGuest
    /**
     * Obtained from ViewModelProvider(this), so it is scoped to this fragment and keeps the
     * creator, guest, rooms and selected room across configuration changes.
     */
    protected var mViewModel : BilateralContainerViewModel? = null

    companion object {
        fun newInstance(container:BilateralCreator, guest:BilateralGuest) : BilateralCreateSelectRoomFragment {
            val  args = Bundle()
            val fragment = BilateralCreateSelectRoomFragment()
            fragment.arguments = args
            fragment.containerForInit = container
            fragment.guestForInit = guest
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bilateral_accept_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.accept_details_header)?.visibility = View.GONE

        // Must run before loadAvailableRooms, which reads the creator and guest back out of the
        // view model.
        initViewModel()

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.bilateral_select_room)

        view.findViewById<RecyclerView>(R.id.rooms_list)?.layoutManager = LinearLayoutManager(context)

        loadAvailableRooms()

        // Enables the menu built in onCreateOptionsMenu, whose select button finishes the choice.
        setHasOptionsMenu(true)
    }

     /**
      * Called from the view model observers: errorGetRooms true shows only an error text and
      * returns; otherwise a non-empty array shows the selectable list, an empty array shows the
      * "full" text plus the free-text location field, and a null array without error changes
      * nothing beyond hiding add_message.
      */
     fun setupRoomsAdapterAndUI(rooms:Array<BilateralRoom>?,  errorGetRooms: Boolean) {
        val textFindingRooms = view?.findViewById<TextView>(R.id.choose_room_info)
        view?.findViewById<View>(R.id.add_message)?.visibility = View.GONE
        if (errorGetRooms) {
            textFindingRooms?.visibility = View.VISIBLE
            textFindingRooms?.text = "Error retrievind available rooms for bilateral meeting. Please try again later"
            return
        }


        val recyclerView = view?.findViewById<RecyclerView>(R.id.rooms_list)
        if (rooms?.isNotEmpty() == true) {

            textFindingRooms?.visibility = View.VISIBLE
            textFindingRooms?.setText(R.string.please_select_conference_room)

            view?.findViewById<View>(R.id.linear_selected_room)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.container_recyclerview)?.visibility = View.VISIBLE


            if (recyclerView != null) {
                // The adapter is built from the view model's availableRooms rather than the rooms
                // parameter, which here only decides which branch runs.
                val rooms = mViewModel?.availableRooms
                recyclerView.adapter =
                    object : RoomsAdapter(rooms, mViewModel?.venues) {
                        override fun onItemClick(room: BilateralRoom) {
                            this@BilateralCreateSelectRoomFragment.onItemClick(room)
                        }
                    }
            }

        } else if (rooms?.isEmpty() == true) {
            textFindingRooms?.visibility = View.VISIBLE
            textFindingRooms?.setText(R.string.bilateral_choose_room_full)

            view?.findViewById<View>(R.id.add_location)?.visibility = View.VISIBLE
        }

    }

    /**
     * Only records the choice; nothing is sent back until the select menu item is pressed, and a
     * later tap replaces the earlier room.
     */
    fun onItemClick(room:BilateralRoom) {
        mViewModel?.selectedRoom = room
        view?.findViewById<TextView>(R.id.selectedRoomText)?.text = room.name
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_select, menu)
        // Returning true marks the click as consumed.
        menu.findItem(R.id.selectButton).setOnMenuItemClickListener {

            val selectedRoom = mViewModel?.selectedRoom
            val roomId = selectedRoom?.id
            val name = selectedRoom?.name
            val location = view?.findViewById<EditText>(R.id.add_location)?.text
            val locationFreeText = location.toString()

            // Accepts either a room with both id and name or non-empty free text; when both are
            // present both are put into the Intent, so the caller may receive a room and a typed
            // location together.
            if ((roomId != null && name != null) || (!TextUtils.isEmpty(locationFreeText))) {
                val intent = Intent()
                if (!TextUtils.isEmpty(locationFreeText))
                    intent.putExtra(BilateralCreateFragment.ARG_LOCATION_FREE_TEXT, locationFreeText)
                if (roomId != null && name != null) {
                    intent.putExtra(BilateralCreateFragment.ARG_ROOM_ID, roomId)
                    intent.putExtra(BilateralCreateFragment.ARG_ROOM_NAME, name)
                }

                (activity as BaseActivity).hideKeyboard()
                // The fragment is popped before the result is delivered to targetFragment under
                // the CREATE_NEW_BILATERAL_SELECT_ROOM request code.
                activity?.supportFragmentManager?.popBackStack()
                // Hand the chosen room / free-text location back to the calling fragment
                targetFragment?.onActivityResult(RequestCode.CREATE_NEW_BILATERAL_SELECT_ROOM, 0, intent)
            } else {
                activity?.runOnUiThread {
                    displayAlertErrorWithMessage("Please choose a room")
                }

            }
            true
        }

    }

    /**
     * Shows the message as the dialog title with a single Ok button that dismisses it; does
     * nothing when the fragment has no activity.
     */
    fun displayAlertErrorWithMessage(message: String) {
        activity?.let { context ->
            val builder = AlertDialog.Builder(context)
            val dialog = builder.create()
            dialog.setTitle(message)
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok") { dialog, _ -> dialog.dismiss() }
            dialog.show()
        }

    }


    protected fun initViewModel(){
        mViewModel = ViewModelProvider(this).get(BilateralContainerViewModel::class.java)
        // The isInitialized checks keep a recreated fragment, whose fields were never set, from
        // touching values already held by the view model.
        if (::containerForInit.isInitialized) mViewModel?.bilateralCreator = containerForInit
        if (::guestForInit.isInitialized) mViewModel?.selectedGuest = guestForInit

        // Both callbacks feed setupRoomsAdapterAndUI; the error callback ignores the error value
        // and only passes the error flag.
        mViewModel?.observeAvailableRooms(this,
                { data -> setupRoomsAdapterAndUI( data, false) },
                { error -> setupRoomsAdapterAndUI( null, true) })
    }

    /**
     * Requests rooms only when the organizer id, guest participant, duration and start time are
     * all known; otherwise no request is made and the list stays empty.
     */
    protected fun loadAvailableRooms() {
        val guest = mViewModel?.selectedGuest
        val organizerId = User.current?.id
        val participants = guest?.participantId
        val duration = mViewModel?.bilateralCreator?.duration
        val start = mViewModel?.bilateralCreator?.startTimeWithTimezone
        // Turns a start such as "yyyy-MM-ddTHH:mm:ss+zone" into "yyyy-MM-dd HH:mm" by replacing
        // every T with a space and keeping the first 16 characters; a start shorter than 16
        // characters makes substring throw StringIndexOutOfBoundsException.
        val startFormatted = start?.replace("T", " ")?.substring(0, 16)

        if (organizerId != null && participants != null && duration != null && startFormatted != null) {
            mViewModel?.getAvailableBilateralRooms(organizerId, participants, duration, startFormatted)
        }

    }

    /**
     * Subclassed anonymously in setupRoomsAdapterAndUI so that row clicks reach the fragment's
     * onItemClick; a null data array gives zero rows.
     */
    abstract inner class RoomsAdapter(val data: Array<BilateralRoom>?,  val venues: Hashtable<String, String>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return  data?.size ?: 0

        }

        override fun getItemViewType(position: Int) : Int {
            return TYPE_ROOM
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Room rows use the title/subtitle item layout; any other view type gets the
            // empty-feed layout in an EmptyContentViewHolder.
            if(viewType == TYPE_ROOM) {
                return RoomsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.title_subtitle_list_item, parent, false))
            }
            val emptyContentView = LayoutInflater.from(parent.context).inflate(R.layout.empty_feed_view, parent, false)
            emptyContentView!!.setVisibility(View.VISIBLE)
            return EmptyContentViewHolder(emptyContentView)
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == TYPE_ROOM) {
                val holder = h as RoomsViewHolder
                val room = data?.get(position)
                if (room != null) {
                    holder.title.setText(room.name)

                    // The subtitle is the venue name looked up by venueId, "-" when the map has no
                    // entry for it, and empty when there is no map or no venueId.
                    if (venues != null && room.venueId != null) {
                        val venueName = venues.get(room.venueId)
                        val text = venueName ?: "-"
                        holder.subtitle.setText(text)
                    } else {
                        holder.subtitle.setText("")
                    }

                    // Forwards to the abstract onItemClick, so the click target is whatever the
                    // subclass supplies.
                    holder.itemView.setOnClickListener { v -> onItemClick(room) }
                }
            }
        }

        protected abstract fun onItemClick(room: BilateralRoom)

        private val TYPE_ROOM = 1

    }

    /**
     * Caches the title and subtitle views of one title_subtitle_list_item row so onBindViewHolder
     * can fill them without repeated lookups.
     */
    inner class RoomsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView
        var subtitle : TextView

        init {
            title = itemView.findViewById<TextView>(R.id.title)
            subtitle = itemView.findViewById<TextView>(R.id.subtitle)
        }
    }
}
