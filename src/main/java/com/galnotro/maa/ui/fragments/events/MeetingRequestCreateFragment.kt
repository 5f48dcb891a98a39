/*
 * Builds the screen where the user composes a bilateral meeting request by choosing a guest,
 * optional delegates, a duration, a date slot, and a booked room or free-text location, then sends
 * it. Every choice is kept in MeetingRequestViewModel, and each setup method redraws its section
 * from that model, so onViewCreated can rebuild the whole form whenever the view is recreated.
 * Choosing a guest or a duration calls getBilateralInfo, and each result reaches the observer
 * registered in onViewCreated, which recalculates slots and redraws the date and room-switch
 * sections. Sending checks the required fields and calls createPhysicalBilateralMeeting inside
 * viewModel.executeAsync. On success it stores the returned session as a local agendaItem row,
 * pops this screen and opens MeetingDetailFragment for it.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.ProgressDialog
import android.content.ContentValues
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.Gson
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.displayAlertWithTitleAndAction
import com.galnotro.maa.common.displayAlertWithTitleMessageAndAction
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.TLLikesListFragment
import androidx.appcompat.widget.SwitchCompat

class MeetingRequestCreateFragment : Fragment() {
    /**
     * Scoped to this fragment by viewModels(), so choices outlive view recreation while this
     * fragment instance lives; all section setup methods read from and write to it.
     */
    val viewModel: MeetingRequestViewModel by viewModels()
    companion object {
        private val CLASS = MeetingRequestCreateFragment::class.java.name
        val TAG = CLASS + ".tag"
        // Holds the preselected guest as Gson JSON; onViewCreated reads it once and then removes
        // it from the arguments.
        val ARG_GUEST = CLASS + ".guest_preselected"
        // Written as true once the guest has been read from ARG_GUEST; while it is set, the
        // meeting-with row gets no click listener, so the guest cannot be changed.
        private val ARG_GUEST_LOCKED = CLASS + ".guest_locked"

        // Starts with no guest; the user picks one through the meeting-with row, which opens
        // MeetingAttendeesFragment.
        fun newInstance(): MeetingRequestCreateFragment {
            val fragment = MeetingRequestCreateFragment()
            fragment.arguments = Bundle()
            return fragment
        }

        // The member is serialized with Gson here and rebuilt with Gson.fromJson in onViewCreated,
        // so only fields Gson writes out survive the round trip.
        fun newInstance(guest: Toplink.Member): MeetingRequestCreateFragment {
            val fragment = MeetingRequestCreateFragment()
            val args = Bundle()

            val gson = Gson()
            val guestJson = gson.toJson(guest)

            args.putString(ARG_GUEST, guestJson)

            fragment.arguments = args

            return fragment
        }

    }

    /**
     * Values come from viewModel.getMeetingRequestTypeAtThisMoment and are sent as requestType;
     * checkLocationIsNotEmptyString demands a location only for meetingRequest.
     */
    enum class MeetingRequestType{
        bilateralMeeting, bilateralRequest, meetingRequest
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.meeting_request_create_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity?)?.hideNotificationMenuItem()
        // On the first pass this is always false, because ARG_GUEST_LOCKED is only written inside
        // the block below; later passes on the same instance read true.
        var isGuestPreselected = arguments?.getBoolean(ARG_GUEST_LOCKED) == true
        setHasOptionsMenu(false)

        arguments?.let { args ->
            args.getString(ARG_GUEST)?.let {
                val member = Gson().fromJson(it, Toplink.Member::class.java)
                viewModel.guest = member
                // Runs before guestHasChanged so a default duration from the event settings is
                // already stored; setupDuration runs again at the end of this method to bind the
                // full section.
                setupDuration()
                viewModel.guestHasChanged(true)
                val currentArguments = this.arguments
                // Dropping the guest argument means a later onViewCreated on this same instance
                // won't parse the guest again or repeat guestHasChanged(true) over choices kept in
                // the view model. On those later passes isGuestPreselected is read from a kept flag.
                currentArguments?.remove(ARG_GUEST)
                currentArguments?.putBoolean(ARG_GUEST_LOCKED, true)
                this.arguments = currentArguments
                isGuestPreselected = true
            }
        }

        // Every bilateral info result recomputes the slots per day, then redraws the date text,
        // the send button state and the room switch; the error callback does nothing here.
        viewModel.observeBilateralDetailsContainer(
            owner = this,
            observer = {
                viewModel.calculateSlotsPerDay()
                setupDateAndTime()
                setupSwitchToBookAMeetingRoom()
            },
            errorObserver = {

            }
        )

        // The toolbar is set up before the other sections so the send button exists in the view
        // tree when setupDateAndTime later updates its enabled state.
        setupTopToolbar()
        setupLabelColorsIfGuestIsSelectedOrNot()
        setupMeetingWithContainer(isGuestPreselected)
        setupDateAndTimeContainer()
        setupSwitchToBookAMeetingRoom()
        setupDuration()
        setupLocation()
    }

    /**
     * Makes main_toolbar the activity's action bar and swaps its title for a custom view with
     * cancel and send buttons.
     */
    private fun setupTopToolbar(){
        val toolbarTmp = view?.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbarTmp)

        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowCustomEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowTitleEnabled(false)


        val titleView: View ?=
        LayoutInflater.from(context).inflate(R.layout.toolbar_custom_view_create_meeting_request, null)

        titleView?.findViewById<TextView>(R.id.cancelButtonForToolbar)?.let { cancelBtn ->
            cancelBtn.setOnClickListener {
                // Cancel only pops the back stack; the choices stay in the view model.
                activity?.supportFragmentManager?.popBackStack()
            }
        }

        titleView?.findViewById<TextView>(R.id.sendButtonForToolbar)?.let { sendButton ->
            sendButton.isEnabled = minFieldsCompletedToAllowMeetingRequestCreation(shouldDisplayPopupAlert = false)


            sendButton.setOnClickListener {
                // A tap shows an alert naming the first missing field; only after all fields pass
                // is the location checked, and only then is the request sent.
                if(minFieldsCompletedToAllowMeetingRequestCreation(shouldDisplayPopupAlert = true)){
                    if(checkLocationIsNotEmptyString()){
                        createMeetingRequest()
                    }
                    else{
                        displayAlertWithTitleMessageAndAction(requireContext(), getString(R.string.almost_there), getString(
                            R.string.meeting_empty_location), {}, null)
                    }

                }
            }
        }
        (activity as AppCompatActivity?)?.supportActionBar?.customView = titleView
    }

    private fun setupLabelColorsIfGuestIsSelectedOrNot() {
        val bookAMeetingRoomTextView = view?.findViewById<TextView>(R.id.book_a_meeting_room_hint)

        val durationTextHint = view?.findViewById<TextView>(R.id.duration_hint)
        val durationTextTextView = view?.findViewById<TextView>(R.id.duration_textview)

        val dateTextHint = view?.findViewById<TextView>(R.id.date_label_hint)
        val dateTextTextView = view?.findViewById<TextView>(R.id.date_and_time_textview)

        val locationTextHint = view?.findViewById<TextView>(R.id.room_booking_hint)
        val locationTextTextView = view?.findViewById<TextView>(R.id.room_booking_textview)

        arrayListOf(
            bookAMeetingRoomTextView,
            durationTextHint,
            durationTextTextView,
            dateTextHint,
            dateTextTextView,
            locationTextHint,
            locationTextTextView).forEach { tv ->
            tv?.setTextColor(resources.getColor(R.color.gray_blue_most_used_new_font_color))
        }

        val overlayInactiveMeetingRequestView = view?.findViewById<View>(R.id.meeting_request_overlay_inactive)
        if(viewModel.guest != null){
            overlayInactiveMeetingRequestView?.visibility = View.GONE
        }
        else{
            overlayInactiveMeetingRequestView?.visibility = View.VISIBLE
        }

    }

    /**
     * Returns true at once for bilateralMeeting and bilateralRequest. For meetingRequest the
     * selected room's name must contain a non-blank character: a name of "  " trims to "" and
     * fails, and a null room makes the comparison null == true, which also fails.
     */
    private fun checkLocationIsNotEmptyString() : Boolean{

        if(viewModel.getMeetingRequestTypeAtThisMoment() != MeetingRequestType.meetingRequest){
            return true
        }

        return if(viewModel.selectedRoom?.name?.trim()?.isNotEmpty() == true){
            true
        } else{
            false
        }
    }

    /**
     * Checks guest, duration, chosen day and room in that fixed order and returns false at the
     * first gap, showing an alert only when asked. Two kinds of caller use it: silent calls set
     * the send button's enabled state, and the send tap uses the alert form.
     */
    private fun minFieldsCompletedToAllowMeetingRequestCreation(shouldDisplayPopupAlert : Boolean) : Boolean{
        return if(viewModel.guest == null){
            if(shouldDisplayPopupAlert){
                displayAlertWithTitleAndAction(requireContext(),title = "Please select a guest first") {

                }
            }

            false
        } else if(viewModel.duration == null){
            if(shouldDisplayPopupAlert){
                displayAlertWithTitleAndAction(requireContext(),title = "Please select a duration first") {

                }
            }

            false
        }
        else if(viewModel.chosenDayFromSlots == null){
            if(shouldDisplayPopupAlert){
                displayAlertWithTitleAndAction(requireContext(),title = "Please select a date and time first") {

                }
            }

            false
        }
        else if(!viewModel.isBookARoomMeetingSwitchSelected && viewModel.selectedRoom == null){
            if(shouldDisplayPopupAlert){
                displayAlertWithTitleAndAction(requireContext(),title = "Please turn the switch on or select a room first") {

                }
            }

            false
        }
        else{
            true
        }
    }

    /**
     * Gathers every value on the main thread before the async block, so that block reads only
     * locals and the view model's values at tap time.
     */
    private fun createMeetingRequest(){

        (activity as BaseActivity).hideKeyboard()

        val currentEvent = CurrentEvent.load()
        val user = User.getCurrent()
        val hostId = user?.id
        val durationMins = viewModel.duration
        // free-text rooms are sent as a location label, other rooms by their id
        val room = viewModel.selectedRoom
        val roomName = if(room?.id == Toplink.BilateralRoom.ROOM_ID_FREE_TEXT) room?.name else null
        val roomId = if(room?.id != Toplink.BilateralRoom.ROOM_ID_FREE_TEXT) room?.id else null
        val startTimeInUtcFormat = viewModel.startTimeWithTimezone
        val endTimeInUtcFormat = viewModel.endTimeWithTimezone
        val guestId = viewModel.guest?.id
        // Decides the local agenda status further down: true stores "Open", false stores "Pending
        // Request".
        val createAPreApprovedMeeting = viewModel.isConfirmedSelected

        val currentUserFullName = user?.full_name
        val guestFullName = viewModel.guest?.name

        val message = view?.findViewById<TextView>(R.id.notes_edit_text)?.text?.toString()

        val delegates = viewModel.delegates
        // Delegate ids are joined with commas, so ids 12 and 34 give "12,34"; an empty delegate
        // list gives an empty string rather than null.
        val delegationMembersIds = delegates?.map { it.id }?.joinToString(",")

        // The local row stores this trimmed name as fullLocation, while the request itself sends
        // the untrimmed free-text name.
        val trimmedRoomName = viewModel.selectedRoom?.name?.trim()

        val eventId = currentEvent?.id

        val meetingRequestTypeAtThisMoment = viewModel.getMeetingRequestTypeAtThisMoment()

        // If the event, user, guest, duration or start time is missing, nothing is sent and only a
        // toast is shown.
        if (currentEvent != null && eventId != null && hostId != null && guestId != null && durationMins != null && startTimeInUtcFormat != null) {
            // The dialog cannot be cancelled by the user; the success, null-response and exception
            // branches inside the async block each dismiss it.
            val progressDialog = ProgressDialog.show(context, null, "Please wait", true, false)
            // The request and the local insert run through viewModel.executeAsync; all view work
            // inside it is posted back with activity?.runOnUiThread.
            viewModel.executeAsync {
                try {
                    val response = EventsServiceManager.instance.createPhysicalBilateralMeeting(
                        requestType = meetingRequestTypeAtThisMoment,
                        eventId = eventId,
                        hostId  = hostId,
                        guestId  = guestId,
                        duration  = durationMins,
                        startDateTime  = startTimeInUtcFormat,
                        delegationIds = delegationMembersIds,
                        locationDetails  = roomName,
                        roomId  = roomId,
                        message = message
                    )

                    // A null response is handled as a failure, with the same generic alert as a
                    // thrown error.
                    if(response != null){
                        val entityName = "Bilateral: $currentUserFullName and $guestFullName"

                        // Arguments after the event name are alternating key and value pairs, and
                        // the tracked type comes from getMeetingRequestToTrack.
                        Tracker.track(context, "Send request",
                            "action", "create", "type", viewModel.getMeetingRequestToTrack(),
                            "eventId", currentEvent.id,
                            "eventName", currentEvent.englishName,
                            "entityId", response.sessionSfid,
                            "entityName", entityName,
                            "entityType", "Session");

                        // Stores the new session locally as an agendaItem row keyed by the
                        // returned sessionSfid, with the same start, end, room and message that
                        // were sent.
                        val cvObj = ContentValues()

                        val sessionIdSfid = response.sessionSfid
                        cvObj.put("agendaItem_id", sessionIdSfid)

                        cvObj.put("agendaItem_name", entityName)
                        cvObj.put("agendaItem_name", entityName)
                        cvObj.put("agendaItem_recordType", "Bilateral")
                        cvObj.put("agendaItem_eventId", currentEvent.id)
                        cvObj.put("agendaItem_eventName", currentEvent.name)
                        cvObj.put("agendaItem_eventEndDate", currentEvent.endDate)
                        cvObj.put("agendaItem_eventStartDate", currentEvent.startDate)


                        cvObj.put("agendaItem_status", if(createAPreApprovedMeeting)  "Open" else "Pending Request" )

                        cvObj.put("agendaItem_startDatetime", startTimeInUtcFormat)
                        cvObj.put("agendaItem_endDatetime", endTimeInUtcFormat)

                        cvObj.put("agendaItem_roomId", roomId)

                        cvObj.put("agendaItem_fullLocation", trimmedRoomName)

                        cvObj.put("agendaItem_description", message)

                        cvObj.put("agendaItem_eventFormat", "Physical")

                        // These literal timezone values are used only when the current event has
                        // no timezone data of its own.
                        cvObj.put("agendaItem_eventTimezoneOffset", currentEvent.timezoneOffset ?: "+02:00")
                        cvObj.put("agendaItem_eventTimezone", currentEvent.timezone ?: "Europe/Amsterdam")
                        cvObj.put("agendaItem_timezone", currentEvent.timezone ?: "Europe/Amsterdam")

                        // The insert runs inside the async block before the UI is touched, so a
                        // failing insert ends in the catch branch and shows the generic alert.
                        DbProvider.getInstance().insert("agendaItem", cvObj)

                        // This screen is popped first, and then the detail of the new session is
                        // shown, so going back from the detail skips this form.
                        activity?.runOnUiThread {
                            progressDialog.dismiss()
                            activity?.supportFragmentManager?.popBackStack()

                            val fragment = MeetingDetailFragment.newInstance(sessionIdSfid)
                            (activity as MainActivity?)?.showDetail(fragment, false)
                        }
                    }
                    else{
                        activity?.runOnUiThread {
                            progressDialog.dismiss()
                            displayAlertWithTitleAndAction(requireContext(),title = "Cannot perform action. Please try again later") {
                            }
                        }
                    }
                } catch (e: Throwable) {
                    activity?.runOnUiThread {
                        progressDialog.dismiss()
                        displayAlertWithTitleAndAction(requireContext(),title = "Cannot perform action. Please try again later") {
                        }
                    }

                    Utils.printStackTrace(e)
                }
            }
        }
        else{
            Utils.logWithToast("Please complete all fields")
        }

    }

    /**
     * Tapping the date row requires a guest and a duration, in that order, before the date and
     * time chooser opens; the current choice is then drawn right away.
     */
    private fun setupDateAndTimeContainer(){
        view?.findViewById<View>(R.id.date_container)?.let { dateContainer ->
            dateContainer.setOnClickListener {
                if(viewModel.guest == null){
                    displayAlertWithTitleAndAction(requireContext(),title = "Please select a guest first") {
                    }
                    return@setOnClickListener
                }
                else if(this.viewModel.duration == null){
                    displayAlertWithTitleAndAction(requireContext(),title = "Please select a duration first") {
                    }
                    return@setOnClickListener
                }
                val fragment = MeetingRequestChooseDateTimeFragment.newInstance()
                (activity as MainActivity?)?.showDetail(fragment, false)
            }
        }

        setupDateAndTime()
    }

    /**
     * Draws the guest name and avatar plus the delegate faces from the view model, then wires the
     * meeting-with and delegation rows to their picker screens.
     */
    private fun setupMeetingWithContainer(isGuestPreselected: Boolean) {
        //GUEST NAME AND AVATAR
        val guestNameTextView = view?.findViewById<TextView>(R.id.guest_name_textview)
        val guestAvatar = view?.findViewById<ImageView>(R.id.guest_avatar)

        //DELEGATES
        val delegatesAvatarsContainer = view?.findViewById<LinearLayout>(R.id.delegations_avatars_container)
        val delegationNoneTextView = view?.findViewById<View>(R.id.delegation_none_textview)

        if(viewModel.guest != null){

            guestNameTextView?.text = viewModel.guest?.full_name
            guestNameTextView?.setTextColor(resources.getColor(R.color.gray_blue_most_used_new_font_color))

            guestAvatar?.let {
                ImageUtils.loadImage<ImageView>(
                    view = it,
                    imageUrl = viewModel.guest?.photoUrlToDisplay,
                    defaultDrawable = R.drawable.john_doe,
                    errorDrawable = R.drawable.john_doe
                )
            }

            guestAvatar?.visibility = View.VISIBLE


            // Bilateral info is fetched only when none is loaded yet and a duration exists, so
            // coming back to this screen with loaded info does not fetch again.
            if(viewModel.bilateralContainer == null){
                viewModel.duration?.let {
                    updateBilateralMeetingInfoIfNeeded(it)
                }
            }
        }
        else{
            guestAvatar?.visibility = View.GONE

            guestNameTextView?.text = getString(R.string.guest)
            guestNameTextView?.setTextColor(resources.getColor(R.color.gray_blue_most_used_new_font_color_60_for_headers))
        }

        // A non-empty delegate list hides the "none" text and draws faces; an empty one hides the
        // container with INVISIBLE, so it keeps its space in the layout.
        if(viewModel.delegates.isNotEmpty()){
            delegationNoneTextView?.visibility = View.GONE
            delegatesAvatarsContainer?.visibility = View.VISIBLE

            delegatesAvatarsContainer?.let {
                configureDelegatesFaces(it, viewModel.delegates)
            }
        }
        else{
            delegationNoneTextView?.visibility = View.VISIBLE
            delegatesAvatarsContainer?.visibility = View.INVISIBLE
        }

        //MEETING WITH CONTAINER LISTENER
        if(isGuestPreselected == false){
            view?.findViewById<View>(R.id.meeting_with_container)?.let {
                it.setOnClickListener {

                    val attendeesFragment = MeetingAttendeesFragment()
                    (activity as MainActivity?)?.showFragment(attendeesFragment, MainActivity.LIST_TAG, true)
                }

            }
        }


        //DELEGATES
        view?.findViewById<View>(R.id.my_delegation_container)?.let {
            // The delegation row stays tappable whether or not the guest is locked.
            it.setOnClickListener {
                val delegatesFragment = MeetingDelegatesFragment()
                (activity as MainActivity?)?.showFragment(delegatesFragment, MainActivity.LIST_TAG, true)
            }
        }
    }

    /**
     * Shows the book-a-room switch only when viewModel.canBookAMeetingRoom() allows it, and
     * otherwise hides its whole container.
     */
    public fun setupSwitchToBookAMeetingRoom(){
        val bookMeetingRoomSwitchContainer = view?.findViewById<View>(R.id.book_meeting_container_room_container)
        val bookMeetingRoomSwitchView = view?.findViewById<SwitchCompat>(R.id.switch_book_meeting_room)
        val roomEligibilityInfoView = view?.findViewById<View>(R.id.room_eligibility_info_view)

        if(viewModel.canBookAMeetingRoom()){
            bookMeetingRoomSwitchContainer?.visibility = View.VISIBLE


            bookMeetingRoomSwitchView?.visibility = View.VISIBLE
            roomEligibilityInfoView?.visibility = View.VISIBLE
            // Captured once for the delayed setChecked below; the listener reads the view model
            // again on each tap.
            val isSwitchEnabled = viewModel.isBookARoomMeetingSwitchSelected
            setupRoomBookingInfoLabel()
            bookMeetingRoomSwitchView?.let {
                it.setOnClickListener {
                    val isSwitchEnabled = viewModel.isBookARoomMeetingSwitchSelected
                    val isChecked = bookMeetingRoomSwitchView.isChecked
                    // The screen is reset only when the tapped state differs from the stored one,
                    // because a reset clears the chosen day, slot and available rooms.
                    if(isChecked != isSwitchEnabled){
                        viewModel.isBookARoomMeetingSwitchSelected = isChecked

                        refreshScreenWhenSwitchToBookAMeetingRoomValueChanged()
                    }
                }
            }

            // The stored state is pushed to the switch through runIfStarted(500). setChecked does
            // not fire the click listener, so this does not trigger a reset.
            this@MeetingRequestCreateFragment.runIfStarted(500){
                bookMeetingRoomSwitchView?.setChecked(isSwitchEnabled)
            }
        }
        else{
            bookMeetingRoomSwitchContainer?.visibility = View.GONE
        }
    }

    /**
     * Binds the duration row, its drop-down list and the default duration taken from the current
     * event's bilateralMeetingDuration setting.
     */
    private fun setupDuration(){

        val durationTextView = view?.findViewById<TextView>(R.id.duration_textview)
        val durationContainer = view?.findViewById<View>(R.id.duration_container)
        val durationRecyclerView = view?.findViewById<RecyclerView>(R.id.durationRecyclerView)
        // The list is hidden on every setup; tapping the row with a guest chosen toggles it
        // between GONE and VISIBLE.
        durationRecyclerView?.visibility = View.GONE
        durationContainer?.let {
            it.setOnClickListener {
                if(viewModel.guest == null){
                    // display alert
                        displayAlertWithTitleAndAction(requireContext(),title = "Please select a guest first") {
                        }
                    return@setOnClickListener
                }


                if(durationRecyclerView?.visibility == View.VISIBLE){
                    durationRecyclerView?.visibility = View.GONE
                }else if(durationRecyclerView?.visibility == View.GONE){
                    durationRecyclerView?.visibility = View.VISIBLE
                }
            }
        }


        durationRecyclerView?.layoutManager = LinearLayoutManager(context)
        durationRecyclerView?.setHasFixedSize(true)

        val meetingDuration = CurrentEvent.load()?.meetingRequests?.bilateralMeetingDuration

        val durations = ArrayList<String>()
        if(meetingDuration != null){
            // The setting is split on "/" and "min" is stripped, so "30min/60min" yields the
            // entries "30" and "60".
            meetingDuration.split("/").forEach {
                durations.add(
                    it.replace("min", "").trim()
                )
            }

            // The first entry becomes the default only when no duration is stored yet, so "30" in
            // the example above; a user choice kept in the view model is not overwritten.
            if(viewModel.duration == null){
                viewModel.duration = durations.firstOrNull()
                viewModel.calculateSlotsPerDay()
                setupDateAndTime()
            }
        }

        // A stored "30" shows as "30 minutes"; with no duration, the choose text is shown instead.
        durationTextView?.text = viewModel.duration?.let { dM -> "$dM minutes"  } ?: getString(R.string.choose)


        durationRecyclerView?.adapter =
            object : DurationAdapter(durations){
                // Entries are already stripped, so durationFilter matches them; picking the
                // current duration only closes the list.
                override fun onDurationClick(duration: String) {
                    val durationFilter = duration.replace("min", "").trim()
                    // A new duration clears the day, slot, confirmed flag and room, then requests
                    // bilateral info again; the date text is redrawn when the observer receives
                    // that result.
                    if(durationFilter != viewModel.duration){
                        viewModel.duration = durationFilter

                        // clear date and time upon duration changes
                        viewModel.chosenSlotFromSlots = null
                        viewModel.chosenDayFromSlots = null

                        durationTextView?.text = "$duration min"
                        durationRecyclerView?.visibility = View.GONE

                        // clear selected room as well
                        viewModel.isConfirmedSelected = false
                        viewModel.selectedRoom = null
                        setupLocation()
                        setupRoomBookingInfoLabel()
                        updateBilateralMeetingInfoIfNeeded(duration)

                    }
                    else{
                        durationRecyclerView?.visibility = View.GONE

                    }

                }
            }
    }

    /**
     * Returns silently if the event, the user or the guest id is missing. Otherwise it stores the
     * duration and requests bilateral info, whose result reaches the observer registered in
     * onViewCreated.
     */
    public fun updateBilateralMeetingInfoIfNeeded(duration : String){
        val eventId = CurrentEvent.load()?.id
        val participantAlphaId = User.getCurrent()?.id
        val participantBetaId = viewModel.guest?.id

        if(eventId == null || participantAlphaId == null || participantBetaId == null){
            return
        }

        viewModel.duration = duration

        viewModel.getBilateralInfo(
            eventId = eventId,
            hostId = participantAlphaId,
            guestId = participantBetaId,
            duration = duration
        )
    }

    /**
     * The send button lives in the action bar's custom view, so it is looked up inside
     * main_toolbar, not by its own id in the fragment layout.
     */
    public fun setupDateAndTime(){
        val toolbarTmp = view?.findViewById<Toolbar>(R.id.main_toolbar)
        val sendButton =  toolbarTmp?.findViewById<TextView>(R.id.sendButtonForToolbar)

        val dateAndTimeTextView = view?.findViewById<TextView>(R.id.date_and_time_textview)

        // Text is shown only when both a day and a slot are chosen, as "<date> | <slot start>";
        // otherwise the dimmed none text is shown.
        if(viewModel.chosenDayFromSlots != null && viewModel.chosenSlotFromSlots != null){
            dateAndTimeTextView?.text = "${viewModel.getChosenDateFromSlotsDisplayed()} | ${viewModel.chosenSlotFromSlots?.startTime}"

            dateAndTimeTextView?.setTextColor(resources.getColor(R.color.gray_blue_most_used_new_font_color))
        }
        else{
            dateAndTimeTextView?.setTextColor(resources.getColor(R.color.gray_blue_most_used_new_font_color_60_for_headers))

            dateAndTimeTextView?.text = getString(R.string.none)
        }

        // update send button state upon choosing the day and time
        sendButton?.let { it.isEnabled = minFieldsCompletedToAllowMeetingRequestCreation(shouldDisplayPopupAlert = false)}
    }

    public fun setupLocation(){
        val meetingLabelTextView = view?.findViewById<TextView>(R.id.room_booking_hint)
        // The label reads room booking while the switch is on and location while it is off.
        if(viewModel.isBookARoomMeetingSwitchSelected){
            meetingLabelTextView?.setText(getString(R.string.room_bookingg))
        }
        else{
            meetingLabelTextView?.setText(getString(R.string.location))
        }

        val bookARoomSettings = viewModel.bilateralContainer

        // The label is dimmed only when the switch is on, bilateral info is loaded and that info
        // refuses a direct booking.
        if(viewModel.isBookARoomMeetingSwitchSelected && bookARoomSettings != null && bookARoomSettings.canCreateADirectBilateralBooking() == false){
            meetingLabelTextView?.setTextColor(resources.getColor(R.color.gray_blue_most_used_new_font_color_60_for_headers))
        }
        else{
            meetingLabelTextView?.setTextColor(resources.getColor(R.color.gray_blue_most_used_new_font_color))
        }

        val roomBookingTextView = view?.findViewById<TextView>(R.id.room_booking_textview)

        if(viewModel.selectedRoom != null){
            roomBookingTextView?.text = viewModel.selectedRoom?.name

            roomBookingTextView?.setTextColor(resources.getColor(R.color.gray_blue_most_used_new_font_color))
        }
        else{
            roomBookingTextView?.text = getString(R.string.none)
            roomBookingTextView?.setTextColor(resources.getColor(R.color.gray_blue_most_used_new_font_color_60_for_headers))

        }

        val roomBookingContaier = view?.findViewById<View>(R.id.room_booking_container)
        roomBookingContaier?.let {
            it.setOnClickListener {
                if(viewModel.guest == null){
                    //  display alert
                    displayAlertWithTitleAndAction(requireContext(),title = "Please select a guest first") {
                    }
                    return@setOnClickListener
                }
                else if(this.viewModel.duration == null){
                    // display alert
                        displayAlertWithTitleAndAction(requireContext(),title = "Please select a duration first") {
                    }
                    return@setOnClickListener
                }
                // With the switch on, a tap opens the confirmed-location screen only when
                // bilateral info allows a direct booking, and otherwise does nothing. With the
                // switch off, it always opens the free-text location screen.
                if(viewModel.isBookARoomMeetingSwitchSelected == true){

                    // goes to confirmed location
                    if(viewModel.bilateralContainer != null && viewModel.bilateralContainer?.canCreateADirectBilateralBooking() == true){
                        val fragment = MeetingRequestConfirmedLocationFragment.newInstance()
                        (activity as MainActivity?)?.showDetail(fragment, false)
                    }

                }
                else{
                    val fragment = MeetingRequestFreeLocationFragment.newInstance()
                    (activity as MainActivity?)?.showDetail(fragment, false)
                }

            }
        }
    }

    /**
     * Called after the switch value changes; it clears rooms, day and slot before recalculating
     * the slots.
     */
    public fun refreshScreenWhenSwitchToBookAMeetingRoomValueChanged(){
        // clear date, time and available rooms
        viewModel.clearAvailableRoomsWhenParametersChange()
        viewModel.chosenDayFromSlots = null
        viewModel.chosenSlotFromSlots = null

        viewModel.calculateSlotsPerDay()

        // The day and slot are now null, so the date shows the none text and the send button is
        // always disabled until a new date is chosen.
        setupDateAndTime() // no time available now

        setupLocation()
        setupRoomBookingInfoLabel()

    }

    /**
     * Shows the bottom info view only while the switch is on and no room is selected yet.
     */
    public fun setupRoomBookingInfoLabel(){
        val isSwitchEnabled = viewModel.isBookARoomMeetingSwitchSelected
        val roomBookingInfoBottomView = view?.findViewById<View>(R.id.book_meeting_info_bottom_view)

        roomBookingInfoBottomView?.let {
            if(isSwitchEnabled && viewModel.selectedRoom == null){
                roomBookingInfoBottomView.visibility = View.VISIBLE
            }
            else{
                roomBookingInfoBottomView.visibility = View.GONE
            }
        }

    }

    /**
     * Fills rootView with as many round faces as fit the screen width. If the list is longer, it
     * shows one face fewer and ends with a "+N" button that opens the full list. An empty list
     * hides the view with INVISIBLE.
     */
    fun configureDelegatesFaces(rootView: LinearLayout, usersWhoLikedThePost: ArrayList<Toplink.Member>){
        if(usersWhoLikedThePost.isNotEmpty()){

            rootView.visibility = View.VISIBLE
            rootView.removeAllViews()

            val backgroundCircleDiameter = resources.getDimension(R.dimen.meeting_request_avatar_size).toInt()
            val facesWidth = resources.getDimension(R.dimen.standard_padding).toInt()

            val displayMetrics = DisplayMetrics()
            // The width is the full display width from the activity's default display, not the
            // width of rootView.
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

            val availableWidth = displayMetrics.widthPixels

            // Each face takes its diameter plus twice the padding, after reserving 1.3 diameters.
            // With a width of 1080, a diameter of 100 and padding of 16: (1080 - 130) / 132 = 7 by
            // integer division.
            val availableShowedFaces = (availableWidth - (backgroundCircleDiameter * 1.3).toInt()) / (backgroundCircleDiameter + facesWidth * 2)
            if(availableShowedFaces >= usersWhoLikedThePost.size){
                for (i in 0 until usersWhoLikedThePost.size){
                    val user = usersWhoLikedThePost[i]

                    rootView.addView(getUserImageView(user, backgroundCircleDiameter, facesWidth))

                }
            } else{
                // Continuing that example with 10 delegates, 7 < 10, so this loop adds 6 faces and
                // the button reads "+4" (10 - 7 + 1), keeping 7 slots in use.
                for (i in 0 until availableShowedFaces - 1){
                    val user = usersWhoLikedThePost[i]

                    rootView.addView(getUserImageView(user, backgroundCircleDiameter, facesWidth))
                }
                // add floating button in last place
                layoutInflater.inflate(R.layout.circle_blue_button, rootView)
                val btnAction = rootView.findViewById<AppCompatButton>(R.id.circle_blue_button)
                val usersLeft = usersWhoLikedThePost.size - availableShowedFaces + 1

                btnAction.text = "+$usersLeft"


                btnAction.setOnClickListener {
                    val fragment = TLLikesListFragment()
                    fragment.listOfLikes = usersWhoLikedThePost
                    (activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
        }
        else{
            rootView.visibility = View.INVISIBLE
        }

    }

    /**
     * Builds one square face of width_height pixels with a left margin, made round by corner sizes
     * of half the side. Tapping the face opens MemberDetailFragment, but only after
     * checkUserPermissionAndAccessFeature checks "people:access".
     */
    private fun getUserImageView(user: Toplink.Member, width_height: Int, margins: Int): ShapeableImageView {

        val params = LinearLayout.LayoutParams(width_height, width_height)
        params.setMargins(margins, 0, 0, 0)

        val view = ShapeableImageView(context)
        view.scaleType= ImageView.ScaleType.CENTER_CROP

        // Set corner radius
        val all = view.shapeAppearanceModel.toBuilder()
            .setAllCornerSizes((width_height/2).toFloat())
            .build()

        view.layoutParams = params
        view.shapeAppearanceModel = all

        ImageUtils.loadImage<ShapeableImageView>(view = view, imageUrl = user.thumbnail_url, defaultDrawable = R.drawable.john_doe, errorDrawable = R.drawable.john_doe)

        view.setOnClickListener {
            checkUserPermissionAndAccessFeature(activity, permissionToCheck = "people:access", trackerValue = "User") {
                val fragment = MemberDetailFragment.newInstance(user)
                (activity as MainActivity?)?.showDetail(fragment, false)
            }
        }
        return view
    }

}
