/*
 * Lets the user pick a location for a meeting request, either from the available rooms held by the
 * view model of the fragment tagged MeetingRequestCreateFragment.TAG, or by using the typed search
 * text itself as a free-text location. onViewCreated finds that view model, subscribes to its room
 * results, sets up the toolbar and search box, then asks it to load rooms. Each load result and
 * each search change goes through refreshAdapter to setupRoomsAdapterAndUI, which redraws the
 * list, the free-text row and the error text. Any choice is written to the shared view model's
 * selectedRoom before the back stack is popped, so the creating fragment reads it from there.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.OnSearchListener
import com.galnotro.maa.data.toplink.Toplink.BilateralRoom
import java.util.Hashtable

class MeetingRequestFreeLocationFragment : Fragment() {

   /**
    * Stays null if no fragment with that tag exists; every use goes through ?. so the screen then
    * shows nothing and loads nothing.
    */
   private var parentViewModel: MeetingRequestViewModel? = null
   companion object {
        private val CLASS = MeetingRequestFreeLocationFragment::class.java.name

       /**
        * The screen takes no parameters, so the arguments bundle is left empty.
        */
       fun newInstance() = MeetingRequestFreeLocationFragment().apply {
           arguments = Bundle()
       }
    }

    // **** LIFECYCLE METHODS ****


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        return inflater.inflate(R.layout.meeting_request_free_location_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(false)

        // The view model is scoped to the parent fragment, not this one, so selectedRoom written
        // here is still there after this fragment is popped.
        activity?.supportFragmentManager?.findFragmentByTag(MeetingRequestCreateFragment.TAG)?.let { parentFragment ->

            parentViewModel = ViewModelProvider(parentFragment).get(MeetingRequestViewModel::class.java)
        }

        // Recycler view
        val recyclerView: RecyclerView? = view.findViewById(R.id.meetiong_rooms_recyclerview)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.setHasFixedSize(true)

        // The first callback renders rooms with errorGetRooms false and the second shows the error
        // state; both reuse the current query so a late result stays filtered by what was already
        // typed.
        parentViewModel?.observeAvailableRooms(this, {
            refreshAdapter(view.findViewById<SearchView>(R.id.search_view)?.query.toString(), false)
        }, {
            refreshAdapter(view.findViewById<SearchView>(R.id.search_view)?.query.toString(), true)
        })

        setupTopToolbar()
        setupSearchView()
        // Runs after the observers above are registered, so the result of this request is not
        // missed.
        loadAvailableRooms()
    }


    private fun setupTopToolbar() {

        // Get the toolbar set it as the action bar. Then
        // activate the action bar for enabling its custom view.
        val toolbar = view?.findViewById(R.id.main_toolbar) as Toolbar?
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowCustomEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowTitleEnabled(false)

        // Inflate the layout which will be shown as the action bar content. Then
        // set it as the new custom view.
        val actionBarContent = LayoutInflater.from(context).inflate(
            R.layout.toolbar_custom_view_meeting_request_choose_date, null)

        val titleView = actionBarContent.findViewById<TextView>(R.id.titleForToolbar)
        titleView.text = getString(R.string.location)

        val sendButtonView  = actionBarContent.findViewById<TextView>(R.id.sendButtonForToolbar)
        // Hidden because picking a row or the free-text entry closes the screen on its own.
        sendButtonView?.visibility = View.GONE

        (activity as AppCompatActivity?)?.supportActionBar?.customView = actionBarContent
    }

    private fun setupSearchView() {

        view?.let { view ->

            view.findViewById<SearchView>(R.id.search_view)?.run {

                visibility = View.VISIBLE

                // Together with requestFocus below, this brings up the soft keyboard as soon as
                // the screen opens.
                setOnQueryTextFocusChangeListener { _, hasFocus ->

                    if(hasFocus) {
                        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
                            ?.showSoftInput(activity?.currentFocus, 0)
                    }
                }

                // Each query reaching onSearch only re-filters the rooms already in the view
                // model; nothing is reloaded.
                setOnQueryTextListener(object : OnSearchListener(5) {
                    override fun onSearch(query: String?) {

                        refreshAdapter(query, false)
                    }
                })
                requestFocus()
            }
        }
    }

    private fun loadAvailableRooms() {

        // Hidden again at the start of setupRoomsAdapterAndUI, on success and on error alike.
        view?.findViewById<View>(R.id.progressBar)?.isVisible = true

        parentViewModel?.getAvailableMeetingRoomsFreeLocation()

    }

    private fun refreshAdapter(searchTerm: String?, errorGetRooms: Boolean) {

        // Case-insensitive substring match on the name: "conf" matches "Small Conference Room";
        // rooms with a null name never match. A null or empty term passes the full array through
        // unfiltered.
        val roomsMatchSearch = if(!searchTerm.isNullOrEmpty()) {
            parentViewModel?.availableRooms?.filter {
                it.name?.lowercase()
                    ?.contains(searchTerm.lowercase()) == true
            }?.toTypedArray()
        }
        else {
            parentViewModel?.availableRooms
        }

        setupRoomsAdapterAndUI(searchTerm, roomsMatchSearch, errorGetRooms)
    }

    fun setupRoomsAdapterAndUI(
        searchTerm: String?, filteredRooms: Array<BilateralRoom>?, errorGetRooms: Boolean) {

        view?.findViewById<View>(R.id.progressBar)?.isVisible = false

        val room_eligibility_info_view = view?.findViewById<TextView>(R.id.room_eligibility_info_view)

        val meeting_rooms_full_container = view?.findViewById<View>(R.id.meeting_rooms_full_container)

        // On error the list and free-text row are hidden and nothing else is updated.
        if(errorGetRooms) {
            room_eligibility_info_view?.isVisible = true
            room_eligibility_info_view?.text = getString(R.string.error_retrieving_rooms_meeting_request)
            meeting_rooms_full_container?.isVisible = false
            return
        }

        meeting_rooms_full_container?.isVisible = true

        val roomsTextView = view?.findViewById<TextView>(R.id.room_name_free_text_textview)
        val separatorTextView = view?.findViewById<View>(R.id.separator_free_text_location)

        // The free-text row appears only for a non-empty term, shown in quotes: typing Lobby shows
        // "Lobby".
        if(searchTerm != null && searchTerm.isNotEmpty()) {

            roomsTextView?.isVisible = true
            separatorTextView?.isVisible = true

            roomsTextView?.text = "\"$searchTerm\""
            roomsTextView?.setOnClickListener {

                // A room built from the typed text, marked with ROOM_ID_FREE_TEXT so it can be
                // told apart from listed rooms.
                val roomFromSearchTerm = BilateralRoom()
                roomFromSearchTerm.id = BilateralRoom.ROOM_ID_FREE_TEXT
                roomFromSearchTerm.name = searchTerm

               parentViewModel?.selectedRoom = roomFromSearchTerm

                activity?.supportFragmentManager?.popBackStack()

            }
        }
        else {
            roomsTextView?.text = null
            roomsTextView?.isVisible = false
            separatorTextView?.isVisible = false
        }


        val recyclerView = view?.findViewById<RecyclerView>(R.id.meetiong_rooms_recyclerview)
        val adapter = recyclerView?.adapter
        // The adapter is created on the first call only; later calls swap its data and redraw,
        // keeping the same adapter and scroll state.
        val roomsAdapter = if (adapter is RoomsAdapter) adapter else null

        if (roomsAdapter == null) {

            // It starts with the room already chosen in the view model, so that row shows the
            // check mark.
            recyclerView?.adapter = object : RoomsAdapter(parentViewModel?.selectedRoom, filteredRooms, parentViewModel?.venues) {

                // Routes row clicks to the fragment so both selection paths end the same way.
                override fun onRoomClick(room: BilateralRoom) {
                    this@MeetingRequestFreeLocationFragment.onRoomClick(room)
                }
            }
        } else {
            roomsAdapter.data = filteredRooms
            roomsAdapter.notifyDataSetChanged()
        }

    }

    /**
     * Stores the choice in the shared view model, then returns to the previous screen.
     */
    fun onRoomClick(room: BilateralRoom) {

        parentViewModel?.selectedRoom = room
        activity?.supportFragmentManager?.popBackStack()
    }

    // *****************************************************************************************
    // ********************************** INNER CLASSES ****************************************
    // *****************************************************************************************

    abstract inner class RoomsAdapter(
        selectedRoom: BilateralRoom?, var data: Array<BilateralRoom>?,
        val venues: Hashtable<String, String>?
    )
         : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_ROOM = 1

        /**
         * Changing the selection redraws every row so the check mark moves.
         */
        var selectedRoom: BilateralRoom? = selectedRoom
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int {
            // A null array means zero rows, as when the view model has no rooms yet.
            return data?.size ?: 0
        }

        override fun getItemViewType(position: Int): Int {
            return TYPE_ROOM
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.meeting_request_location_confirmed_list_item, parent, false)
            return RoomsViewHolder(view)
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == TYPE_ROOM) {
                val holder = h as RoomsViewHolder

                // Guarded with ?. and let, so a missing array or entry leaves the row unbound
                // instead of failing.
                val room = data?.get(position)

                room?.let {

                    holder.title.text = room.name

                    holder.title.setTextColor(resources.getColor(R.color.gray_blue_most_used_new_font_color))

                    holder.locationIcon.setImageResource(R.drawable.meeting_request_free_location_list_item)

                    // The match is by id only, so a room with the same id from a fresh load still
                    // shows as chosen.
                    holder.check.visibility = if(selectedRoom?.id == room.id) View.VISIBLE else View.GONE

                    // The position is captured when the row is bound and used only to refresh that
                    // row after the click.
                    holder.itemView.setOnClickListener {
                        onRoomClick(room)
                        notifyItemChanged(position)
                    }
                }
            }
        }

        protected abstract fun onRoomClick(room: BilateralRoom)
    }

    /**
     * Views are looked up once per inflated row and reused on every rebind.
     */
    inner class RoomsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.room_name_list_item_textview)
        val check: ImageView = itemView.findViewById(R.id.check)
        val locationIcon: ImageView = itemView.findViewById(R.id.room_icon)
    }

}
