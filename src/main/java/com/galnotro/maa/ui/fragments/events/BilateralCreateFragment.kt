/*
 * Runs the screen for creating a bilateral meeting. The user searches for and picks a guest and
 * chooses a physical or virtual format, then opens child screens for the time, the room and the
 * delegation members; their results come back through onActivityResult. A fragment-scoped
 * BilateralContainerViewModel holds the selected guest, the format and a BilateralCreator that
 * gathers the chosen time, room and delegation. Observers registered in initViewModel redraw the
 * form whenever these change. Picking a different guest or clearing the guest drops the creator,
 * so the time must be chosen after the guest. The create menu item sends the request inside
 * mViewModel.executeAsync, saves the new session as a local agendaItem row and pops the screen on
 * success.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.R
import com.galnotro.maa.common.OnSearchListener
import com.galnotro.maa.common.Stuff
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink.BilateralGuest
import com.galnotro.maa.data.toplink.Toplink.CreateBilateralResponse
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.events.BilateralContainerViewModel.Format.PHYSICAL
import com.galnotro.maa.ui.fragments.events.BilateralContainerViewModel.Format.VIRTUAL
import com.galnotro.maa.ui.widgets.CustomSpinner

/**
 * Form fragment. Its state lives in mViewModel rather than in fields, so the child screens and the
 * observers all read the same guest, format and creator.
 */
class BilateralCreateFragment : DetailFragment() {

    /**
     * Looked up on every access among the child fragments, so it is null until a
     * BilateralSearchParticipantsListFragment is attached. Every caller uses ?. and skips search
     * updates when it is absent.
     */
    private val searchParticipantsFragment: BilateralSearchParticipantsListFragment?
        get() = childFragmentManager.fragments.find {
            it is BilateralSearchParticipantsListFragment
        } as BilateralSearchParticipantsListFragment?

    internal var mViewModel: BilateralContainerViewModel? = null

    companion object {

        /**
         * A query is passed to the search list only when it is longer than this. With 2, "ab" is
         * ignored and "abc" is searched.
         */
        private const val MIN_SIZE_TO_SEARCH = 2

        /**
         * The creator observer tests BilateralCreator.type with substring checks for "request" and
         * "bilateral"; it does not use these constants.
         */
        const val BILATERAL_TYPE_REQUEST = "request"
        const val BILATERAL_TYPE_CONFIRMED = "bilateral"

        /**
         * Each argument key is this class's full name plus a suffix, e.g. ARG_DATE ends in
         * ".date". The child screens must put their results under the same keys for the
         * onActivityResult handlers to find them.
         */
        private val CLASS = BilateralCreateFragment::class.java.name

        val ARG_START_TIME_WITH_TIMEZONE = CLASS + ".dateAndStartTimeWithTimezone"
        val ARG_END_TIME_WITH_TIMEZONE = CLASS + ".dateAndEndTimeWithTimezone"
        val ARG_DATE = CLASS + ".date"
        val ARG_START_TIME = CLASS + ".startTime"
        val ARG_END_TIME = CLASS + ".endTime"
        val ARG_DURATION = CLASS + ".duration"
        val ARG_TIMEZONE = CLASS + ".timezone"
        val ARG_TYPE = CLASS + ".type"
        val ARG_ROOM_ID = CLASS + ".roomId"
        val ARG_ROOM_NAME = CLASS + ".roomName"
        val ARG_LOCATION_FREE_TEXT = CLASS + ".locationFreeText"
        val ARG_DELEGATION_MEMBERS = CLASS + ".roomName"

        /**
         * Shown as alert titles through displayAlertErrorWithMessage.
         */
        const val ERROR_PLEASE_SELECT_GUEST = "Please make sure you have selected a guest"
        const val ERROR_PLEASE_SELECT_TIME = "Please make sure you have selected start time and duration"

        /**
         * Takes no arguments. All state comes from the view model, the current event and the
         * current user.
         */
        public fun newInstance(): BilateralCreateFragment {
            val fragment = BilateralCreateFragment()

            return fragment
        }
    }

    /**
     * Inflated with attachToRoot false because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bilateral_create_detail,
                container, false)
    }

    /**
     * Wires the toolbar, the view model, the format spinner, the guest search box and the two tap
     * targets that open child screens. initViewModel runs before setupTypeSpinner, so mViewModel
     * exists when the spinner's selection callback writes the format.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captured so the listeners below can pass this fragment as target fragment; inside an
        // anonymous object, this would refer to the listener.
        val fragment = this

        // Making the toolbar the support action bar lets the items from onCreateOptionsMenu appear
        // in it.
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar?.let {
            toolbar.setTitle(R.string.bilateral_meeting)
        }

        initViewModel()

        setupTypeSpinner()

        val searchTextView = view.findViewById<SearchView>(R.id.meetingWithInput)

        if (searchTextView != null) {
            // When the query box gains focus, the soft keyboard is requested for the view that
            // currently has focus.
            searchTextView.setOnQueryTextFocusChangeListener({ v, hasFocus ->
                if (hasFocus) {
                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.showSoftInput(activity?.currentFocus, 0)
                }
            })
        }

        if (searchTextView != null) {
            searchTextView.setOnQueryTextListener(object : OnSearchListener(500) {
                override fun onSearch(s: String?) {
                    // A query is forwarded unless it equals the selected guest's name.
                    // updateEditText writes that name into this box after a pick, and without the
                    // check that write would start a new search for the guest just chosen.
                    when {
                        (mViewModel?.selectedGuest == null || s == null || s.length == 0 || s != mViewModel?.selectedGuest?.participantName) -> {
                            updateSearchParticipantsFragment(s)
                        }
                    }
                }
            })
        }

        // Closing the box clears the results and the selected guest, which also makes the guest
        // observer drop the creator and reset the fields.
        searchTextView.setOnCloseListener {
            closeTheSearch()
            true
        }

        val inviteOtherTextView = view.findViewById<TextView?>(R.id.invite_other_members)

        if (inviteOtherTextView != null) {
            // Delegation members can only be chosen once a guest is picked, because the selection
            // screen is built from that guest.
            inviteOtherTextView.setOnClickListener({
                if (mViewModel?.selectedGuest != null) {
                    val delegationTargetFragment = BilateralSelectDelegationMembersFragment.newInstance(mViewModel?.selectedGuest)
                    // The picked members come back to onActivityResult under this request code and
                    // go to updateDelegationFieldsWithDataFromIntent.
                    delegationTargetFragment.setTargetFragment(fragment, RequestCode.CREATE_NEW_BILATERAL_SELECT_DELEGATION_MEMBERS)
                    (activity as MainActivity?)?.showDetail(delegationTargetFragment, false)
                } else {
                    val alertMsg: String
                    if (mViewModel?.selectedGuest == null) {
                        alertMsg = ERROR_PLEASE_SELECT_GUEST
                    } else {
                        alertMsg = "Please select start time and duration first"
                    }

                    displayAlertErrorWithMessage(alertMsg)
                }
            })
        }

        val whenText = view.findViewById<TextView?>(R.id.`when`)

        if (whenText != null) {
            // The time screen needs both the guest and the format. Format stays null until the
            // spinner reports a selection, and a missing value of either kind shows the guest
            // error.
            whenText.setOnClickListener({

                val guest = mViewModel?.selectedGuest
                val format = mViewModel?.format

                if (guest != null && format != null) {

                    val proposeTimeTargetFragment = BilateralCreateProposeTimeFragment.newInstance(guest, format)
                    proposeTimeTargetFragment.setTargetFragment(fragment, RequestCode.CREATE_NEW_BILATERAL_MEETING_DATE_AND_TIME)
                    (activity as MainActivity?)?.showDetail(proposeTimeTargetFragment, false)
                } else {
                    displayAlertErrorWithMessage(ERROR_PLEASE_SELECT_GUEST)
                }
            })
        }

        // Without this, onCreateOptionsMenu is not called and the create and cancel items never
        // appear.
        setHasOptionsMenu(true)
    }

    /**
     * Routes each child screen's result by request code; other codes are ignored. The time and
     * room handlers do nothing for a null intent, but the delegation handler then sets the members
     * to null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RequestCode.CREATE_NEW_BILATERAL_MEETING_DATE_AND_TIME -> setFieldsWithDataFromIntent(data)
            RequestCode.CREATE_NEW_BILATERAL_SELECT_ROOM -> updateRoom(data)
            RequestCode.CREATE_NEW_BILATERAL_SELECT_DELEGATION_MEMBERS -> updateDelegationFieldsWithDataFromIntent(data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_create_bilateral, menu)

        val fragment = this


        val createButton = menu.findItem(R.id.createBilateralMeetingButton)

        // Creating needs a guest and a creator, so a time must have been picked after the current
        // guest.
        createButton.setOnMenuItemClickListener {
            val guest = mViewModel?.selectedGuest
            val creator = mViewModel?.bilateralCreator

            if (guest == null || creator == null) {
                fragment.displayAlertErrorWithMessage("Please complete all fields")
                return@setOnMenuItemClickListener true
            }

            (fragment.activity as BaseActivity).hideKeyboard()
            // Indeterminate, non-cancelable progress dialog; each outcome below dismisses it.
            val dialog = ProgressDialog.show(fragment.context, null, "Please wait", true, false)
            // Every input is read here on the UI thread and captured by the async block, so edits
            // made while the request runs do not change it.
            val event = CurrentEvent.load()
            val user = User.getCurrent()
            val hostId = user?.id
            val duration = creator?.duration
            val locationFreeText = creator?.locationFreeText
            val roomId = creator?.roomId
            val startTimeWithTimezone = creator?.startTimeWithTimezone
            val endTimeWithTimezone = creator?.endTimeWithTimezone
            val guestId = guest?.participantId
            val isPreapproved = creator?.isConfirmedSelected
            val fullName = user?.full_name
            val participantName = guest?.participantName
            val roomName = creator?.roomName

            // Optional message from the text field; null if the view is gone.
            val message = fragment.view?.findViewById<TextView?>(R.id.add_message)?.text?.toString()
            val delegationMembers = creator?.delegationMembers
            // Only the delegation map's keys are sent; its values are the names shown in the
            // invite field. For example, keys k1 and k2 give "k1,k2", and no members give null.
            val delegationIdsArray = delegationMembers?.keys

            val delegationIds = delegationIdsArray?.joinToString(",")
            val eventId = event?.id

            // If a required value is missing, the dialog closes without an alert. Room, free-text
            // location, message, end time and delegation may all be null.
            if (eventId == null || hostId == null || guestId == null || duration == null ||
                    startTimeWithTimezone == null || isPreapproved == null) {

                dialog.dismiss()
                return@setOnMenuItemClickListener true
            }

            // The service calls run inside executeAsync. UI work inside the block goes back
            // through runOnUiThread.
            mViewModel?.executeAsync {
                try {
                    val response: CreateBilateralResponse?
                    val type: String?
                    when (mViewModel?.format) {
                        // A physical meeting is sent as a confirmed meeting when a room was chosen
                        // (updateRoom sets isConfirmedSelected), and as a request otherwise.
                        PHYSICAL -> {
                            val bilateralType = if (isPreapproved) MeetingRequestCreateFragment.MeetingRequestType.bilateralMeeting else MeetingRequestCreateFragment.MeetingRequestType.bilateralRequest
                            response = EventsServiceManager.instance.createPhysicalBilateralMeeting(
                                    bilateralType, eventId, hostId, guestId, duration, startTimeWithTimezone, delegationIds,
                                    locationFreeText, roomId, message)
                            type = "bilateral"
                        }
                        // A virtual meeting also needs the timezone from the time screen. Without
                        // it no call is made and only the dialog is dismissed.
                        VIRTUAL -> {
                            val timezone = mViewModel?.bilateralCreator?.timezone
                            if (timezone != null) {
                                response = EventsServiceManager.instance.createVirtualBilateralMeeting(
                                        eventId, hostId, guestId, duration, startTimeWithTimezone, delegationIds, message, timezone)
                                type = "virtual bilateral"
                            } else {
                                response = null
                                type = null
                            }
                        }
                        else -> {
                            // No format has been chosen yet, so nothing is sent.
                            response = null
                            type = null
                        }
                    }


                    if (response != null) {
                        // For example, host name A and guest name B give "Bilateral: A and B".
                        // This name is used both for tracking and for the local row.
                        val entityName = "Bilateral: $fullName and $participantName"

                        // Logged with type "bilateral" or "virtual bilateral" and the session id
                        // the server returned.
                        Tracker.track(fragment?.context, "Send request",
                                "action", "create",
                                "type", type,
                                "eventId", event?.id,
                                "eventName", event?.englishName,
                                "entityId", response.sessionSfid,
                                "entityName", entityName,
                                "entityType", "Session"
                        )

                        // Mirrors the created session as a row in the local agendaItem table,
                        // keyed by the returned session id.
                        val cv = ContentValues()

                        cv.put("agendaItem_id", response.sessionSfid)
                        cv.put("agendaItem_name", entityName)
                        cv.put("agendaItem_name", entityName)
                        cv.put("agendaItem_recordType", "Bilateral")
                        cv.put("agendaItem_eventId", event?.id)
                        cv.put("agendaItem_eventName", event?.name)
                        cv.put("agendaItem_eventEndDate", event?.endDate)
                        cv.put("agendaItem_eventStartDate", event?.startDate)
                        // The status depends only on isPreapproved: "Open" for a confirmed
                        // meeting, "Pending Request" otherwise. This holds for virtual meetings
                        // too.
                        cv.put("agendaItem_status", if (isPreapproved) "Open" else "Pending Request")
                        cv.put("agendaItem_startDatetime", startTimeWithTimezone)
                        cv.put("agendaItem_endDatetime", endTimeWithTimezone)
                        cv.put("agendaItem_roomId", roomId)
                        cv.put("agendaItem_fullLocation", roomName)
                        // The free-text location wins over the room name when both are set.
                        cv.put("agendaItem_fullLocation", locationFreeText ?: roomName)
                        cv.put("agendaItem_description", message)
                        cv.put("agendaItem_eventFormat", if (mViewModel?.format == VIRTUAL) "Virtual" else "Physical")

                        // Physical rows take their timezone and offset from the event, with fixed
                        // fallbacks when the event has none. Virtual rows take the timezone picked
                        // on the time screen and store no offset.
                        if (mViewModel?.format == PHYSICAL) {
                            val timezone = event?.timezone ?: "Europe/Amsterdam"
                            cv.put("agendaItem_eventTimezoneOffset", event?.timezoneOffset ?: "+02:00")
                            cv.put("agendaItem_eventTimezone", timezone)
                            cv.put("agendaItem_timezone", timezone)
                        } else {
                            val timezone = mViewModel?.bilateralCreator?.timezone
                            cv.put("agendaItem_eventTimezone", timezone)
                            cv.put("agendaItem_timezone", timezone)
                        }

                        DbProvider.getInstance().insert("agendaItem", cv)

                        // Popping the back stack closes this screen once the row is saved.
                        fragment.activity?.runOnUiThread {
                            dialog.dismiss()
                            fragment.activity?.supportFragmentManager?.popBackStack()
                        }
                    } else {
                        // A null response, or a virtual meeting with no timezone, closes the
                        // dialog without a message.
                        fragment.activity?.runOnUiThread {
                            dialog.dismiss()
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the service or the insert closes the dialog and shows a
                    // generic retry alert.
                    fragment.activity?.runOnUiThread {
                        dialog.dismiss()
                        fragment.displayAlertErrorWithMessage("Cannot perform action. Please try again later")
                    }
                    Utils.printStackTrace(e)
                }
            }

            return@setOnMenuItemClickListener true
        }

        val cancelButton = menu.findItem(R.id.cancelBilateralMeetingButton)

        // Cancel leaves the screen without sending anything.
        cancelButton.setOnMenuItemClickListener {
            activity?.let {
                val fragmentManager = it.supportFragmentManager

                fragmentManager.popBackStack()
            }

            return@setOnMenuItemClickListener true
        }
    }

    /**
     * Builds a new BilateralCreator from the time screen's result, replacing any previous one, so
     * room and delegation choices made earlier are dropped and the meeting starts as a request.
     * Assigning it to the view model fires the creator observer, which fills in the time text and
     * shows the options that match the type.
     */
    private fun setFieldsWithDataFromIntent(data: Intent?) {
        data?.extras?.let { extras ->
            val creator = BilateralCreator()

            // Stored so the guest observer can tell when a different guest is picked and drop this
            // creator.
            creator.guestId = mViewModel?.selectedGuest?.participantId
            
            creator.startTime = extras.getString(ARG_START_TIME)
            creator.endTime = extras.getString(ARG_END_TIME)

            creator.startTimeWithTimezone = extras.getString(ARG_START_TIME_WITH_TIMEZONE)
            creator.endTimeWithTimezone = extras.getString(ARG_END_TIME_WITH_TIMEZONE)

            creator.duration = extras.getString(ARG_DURATION)
            creator.timezone = extras.getString(ARG_TIMEZONE)
            creator.type = extras.getString(ARG_TYPE)
            creator.date = extras.getString(ARG_DATE)

            creator.isRequestSelected = true

            mViewModel?.bilateralCreator = creator
        }
    }

    /**
     * Changes the existing creator in place and marks it confirmed instead of request. If there is
     * no creator, nothing is stored.
     */
    private fun updateRoom(data: Intent?) {
        data?.extras?.let { extras ->
            val creator: BilateralCreator? = mViewModel?.bilateralCreator

            creator?.roomId = extras.getString(ARG_ROOM_ID)
            creator?.roomName = extras.getString(ARG_ROOM_NAME)
            creator?.locationFreeText = extras.getString(ARG_LOCATION_FREE_TEXT)

            creator?.isConfirmedSelected = true
            creator?.isRequestSelected = false

            if ((mViewModel?.bilateralCreator) == creator) {

            }
        }
    }

    /**
     * Replaces the creator's delegation map, then assigns the same creator back to the view model
     * so the creator observer runs again and redraws the invite text.
     */
    private fun updateDelegationFieldsWithDataFromIntent(data: Intent?) {

        var delegationMembers = data?.extras?.get(ARG_DELEGATION_MEMBERS) as HashMap<String, String>?
        val creator: BilateralCreator? = mViewModel?.bilateralCreator

        creator?.delegationMembers = delegationMembers
        mViewModel?.bilateralCreator = creator
    }

    /**
     * For example, date D, start S and end E give "D, from S to E". A null field appears as the
     * text "null".
     */
    fun getDateAndTimeToDisplay(creator: BilateralCreator?): String? {
        if (creator != null) {
            return creator.date + ", from " + creator.startTime + " to " + creator.endTime
        } else {
            return null
        }
    }

    /**
     * The message becomes the dialog title, with a single OK button. Nothing is shown once the
     * fragment is detached from its activity.
     */
    fun displayAlertErrorWithMessage(message: String) {
        activity?.let {
            val alertDialogBuilder = AlertDialog.Builder(it)
            alertDialogBuilder.setTitle(message)
            alertDialogBuilder.setNeutralButton(getString(R.string.ok), null)
            alertDialogBuilder.show()
        }
    }

    /**
     * Writes the guest's name into the search box without submitting it, or an empty string for no
     * guest. onSearch skips a query equal to the selected guest's name, so this does not start a
     * search.
     */
    private fun updateEditText(guest: BilateralGuest?) {
        val searchView = view?.findViewById<SearchView>(R.id.meetingWithInput)

        searchView?.let {
            searchView.setQuery(guest?.participantName ?: "", false)
        }
    }

    /**
     * An empty or null query closes the search and clears the guest. One or two characters do
     * nothing, and three or more go to the child list.
     */
    private fun updateSearchParticipantsFragment(searchTerm: String?) {

        val length = searchTerm?.length ?: 0
        if (length == 0) {
            closeTheSearch()
            return
        }
        if (searchTerm != null && searchTerm.length > MIN_SIZE_TO_SEARCH) {
            searchParticipantsFragment?.setSearchTerm(searchTerm)
        }
    }

    /**
     * Clearing selectedGuest fires the guest observer, which drops the creator and resets the
     * fields.
     */
    private fun closeTheSearch() {
        val searchView = view?.findViewById<SearchView>(R.id.meetingWithInput)
        searchView?.clearFocus()
        searchParticipantsFragment?.clearResults(shouldClearList = true)
        mViewModel?.selectedGuest = null
    }

    /**
     * Stores the picked participant as the selected guest, and the guest observer then puts the
     * name into the search box. The results list is cleared later through runIfStarted with 400,
     * not straight away.
     */
    fun selectedParticipant(participantId: String, participantFullName: String,
                            photoUrl: String?, orgName: String?, posTitle: String?, topLevelOrgId: String?) {

        val searchView = view?.findViewById<SearchView>(R.id.meetingWithInput)

        searchView?.clearFocus()

        mViewModel?.selectedGuest = BilateralGuest(participantId, participantFullName,
                photoUrl, orgName, posTitle, topLevelOrgId)
        runIfStarted(this, 400) {
            searchParticipantsFragment?.clearResults(shouldClearList = true)
        }
    }


    /**
     * Returns the form to its blank state: both meeting-kind options are hidden, the time text is
     * cleared and the invite prompt is restored. The status title stays visible.
     */
    private fun resetFields() {

        val linearLayoutConfirmed: LinearLayout? = view?.findViewById(R.id.confirmed_meeting)
        val linearLayoutRequest: LinearLayout? = view?.findViewById(R.id.meeting_request)

        linearLayoutConfirmed?.visibility = View.GONE
        linearLayoutRequest?.visibility = View.GONE

        val participantStatusTitle: TextView? = view?.findViewById(R.id.participant_status)

        participantStatusTitle?.visibility = View.VISIBLE

        val whenText = view?.findViewById<TextView>(R.id.`when`)

        whenText?.text = null

        val delegationText = view?.findViewById<TextView?>(R.id.invite_other_members)

        delegationText?.text = resources.getString(R.string.invite_other_members)
    }

    /**
     * Offers only the formats the current event lists. For an event with only "Physical", the
     * spinner has one entry, onsite, and is disabled. Nothing happens if there is no context,
     * event, view or spinner.
     */
    private fun setupTypeSpinner() {

        context?.let { context ->

            val event = CurrentEvent.load()

            event?.let { event ->
                view?.let { view ->

                    val spinner = view.findViewById<Spinner?>(R.id.bilateral_type_spinner)

                    spinner?.let { spinner ->
                        val typeEntries = ArrayList<String>(0)

                        if (event.meetingRequests?.formats?.contains("Physical") == true) {
                            typeEntries.add(getString(R.string.onsite_meeting))
                        }

                        if (event.meetingRequests?.formats?.contains("Virtual") == true) {
                            typeEntries.add(getString(R.string.online_meeting))
                        }

                        val typeArray = typeEntries.toTypedArray()


                        // Maps the chosen label back to a format by comparing it with the same
                        // string resources used to build the entries.
                        spinner.onItemSelectedListener = object : CustomSpinner.OnItemSelectedListener() {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                                when (parent?.adapter?.getItem(position)) {
                                    getString(R.string.online_meeting) -> {
                                        mViewModel?.format = VIRTUAL
                                    }
                                    getString(R.string.onsite_meeting) -> {
                                        mViewModel?.format = PHYSICAL
                                    }
                                }
                            }
                        }

                        val spinnerAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, typeArray)

                        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                        spinner.adapter = spinnerAdapter

                        // The first entry is preselected, and onsite comes first when both formats
                        // exist.
                        spinner.setSelection(0)

                        // The spinner is enabled only when there is more than one format to choose
                        // from.
                        spinner.isEnabled = spinnerAdapter.count > 1
                    }
                }
            }
        }
    }

    /**
     * The view model is scoped to this fragment, and the observers use viewLifecycleOwner, so this
     * must run from onViewCreated or later.
     */
    private fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(BilateralContainerViewModel::class.java)

        // When the user has no top-level organization id, organisation info is fetched in the
        // background. Its return value is not used here.
        when (User.getCurrent()?.top_level_organization_id) {
            null -> {
                mViewModel?.executeAsync {
                    try {
                        EventsServiceManager.instance.getOrganisationInfo()
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }
            }
            else -> {
            }
        }

        val fragment = this

        // A change of format resets the fields and tells the search list whether to search
        // physical participants.
        mViewModel?.observeBilateralType(viewLifecycleOwner) {
            resetFields()
            if (mViewModel?.format == PHYSICAL) {
                searchParticipantsFragment?.setIsPhysicalParticipantsSearch(true)
            } else {
                searchParticipantsFragment?.setIsPhysicalParticipantsSearch(false)
            }
        }

        // A picked guest is written into the search box. Clearing the guest drops the creator and
        // blanks the form.
        mViewModel?.observeGuest(viewLifecycleOwner) { guest ->
            if (guest != null) {
                updateEditText(guest)

                // A creator made for another guest is dropped. For example, creator guestId p1
                // with new guest p2 clears the time, room and delegation.
                if (mViewModel?.bilateralCreator != null && mViewModel?.bilateralCreator?.guestId != guest.participantId) {
                    mViewModel?.bilateralCreator = null
                }
            } else {
                mViewModel?.bilateralCreator = null
                resetFields()
            }
        }

        // Redraws the time, the meeting-kind options, the checkmarks and the invite text from the
        // creator. A null creator resets the form.
        mViewModel?.observeBilateralCreator(viewLifecycleOwner) { data ->
            if (data == null) {
                fragment.resetFields()
            } else {
                val titleDateTimeText: TextView? = view?.findViewById(R.id.`when`)

                val dateAndTimeToDisplay = fragment.getDateAndTimeToDisplay(data)

                if (dateAndTimeToDisplay != null && titleDateTimeText != null) {
                    titleDateTimeText.text = dateAndTimeToDisplay
                }

                // The type comes from the time screen's ARG_TYPE extra.
                val type = data.type
                val participantStatusTitle: TextView? = view?.findViewById(R.id.participant_status)
                val linearLayoutConfirmed: LinearLayout? = view?.findViewById(R.id.confirmed_meeting)
                val linearLayoutRequest: LinearLayout? = view?.findViewById(R.id.meeting_request)


                // Without a type, only the time text is shown; the status title and both options
                // are hidden.
                if (type != null) {
                    participantStatusTitle?.visibility = View.VISIBLE

                    val checkmarkConfirmed = view?.findViewById<ImageView?>(R.id.checkmark_confirmed_meeting)
                    val checkmarkRequest = view?.findViewById<ImageView?>(R.id.checkmark_meeting_request)
                    val checkmarkConfirmedUnselected = view?.findViewById<ImageView?>(R.id.checkmark_confirmed_meeting_unselected)
                    val checkmarkRequestUnselected = view?.findViewById<ImageView?>(R.id.checkmark_meeting_request_unselected)

                    // The confirmed option is shown only for a physical meeting whose type
                    // contains "bilateral". The request option is shown whenever the type contains
                    // "request", so one type can show both.
                    linearLayoutConfirmed?.visibility = if (mViewModel?.format == PHYSICAL && type.contains("bilateral")) View.VISIBLE else View.GONE

                    if (type.contains("request")) {
                        linearLayoutRequest?.visibility = View.VISIBLE
                    } else {
                        linearLayoutRequest?.visibility = View.GONE
                    }

                    // The checkmarks mirror the creator's flags, and request wins when both flags
                    // are true.
                    if (data.isRequestSelected) {
                        checkmarkRequest?.visibility = View.VISIBLE
                        checkmarkRequestUnselected?.visibility = View.GONE
                        checkmarkConfirmedUnselected?.visibility = View.VISIBLE
                        checkmarkConfirmed?.visibility = View.GONE
                    } else if (data.isConfirmedSelected) {
                        checkmarkRequest?.visibility = View.GONE
                        checkmarkRequestUnselected?.visibility = View.VISIBLE
                        checkmarkConfirmedUnselected?.visibility = View.GONE
                        checkmarkConfirmed?.visibility = View.VISIBLE
                    }

                    // Tapping the confirmed option opens room selection, and its result returns to
                    // updateRoom.
                    linearLayoutConfirmed?.setOnClickListener({
                        if (type.contains("bilateral")) {
                            val creator = mViewModel?.bilateralCreator
                            val guest = mViewModel?.selectedGuest

                            if (creator != null && guest != null) {
                                val confirmedTargetFragment = BilateralCreateSelectRoomFragment.newInstance(creator, guest)
                                confirmedTargetFragment.setTargetFragment(fragment, RequestCode.CREATE_NEW_BILATERAL_SELECT_ROOM)
                                (activity as MainActivity?)?.showDetail(confirmedTargetFragment, false)
                            } else {
                                val alertMsg: String
                                if (guest == null) {
                                    alertMsg = ERROR_PLEASE_SELECT_GUEST
                                } else {
                                    alertMsg = ERROR_PLEASE_SELECT_TIME
                                }

                                displayAlertErrorWithMessage(alertMsg)
                            }
                        }
                    })

                    // Choosing request clears any room or location on the existing creator and
                    // sets its flags. The checkmarks are updated directly here.
                    linearLayoutRequest?.setOnClickListener({
                        if (type.contains("request")) {
                            val creator = mViewModel?.bilateralCreator

                            creator?.let { creator ->

                                creator.isConfirmedSelected = false
                                creator.isRequestSelected = true
                                creator.roomId = null
                                creator.roomName = null
                                creator.locationFreeText = null
                            }

                            checkmarkRequest?.visibility = View.VISIBLE
                            checkmarkRequestUnselected?.visibility = View.GONE
                            checkmarkConfirmedUnselected?.visibility = View.VISIBLE
                            checkmarkConfirmed?.visibility = View.GONE
                        } else {
                            val alertMsg: String
                            if (mViewModel?.selectedGuest == null) {
                                alertMsg = ERROR_PLEASE_SELECT_GUEST
                            } else {
                                alertMsg = ERROR_PLEASE_SELECT_TIME
                            }

                            displayAlertErrorWithMessage(alertMsg)
                        }
                    })


                    // The invite text lists the delegation names (the map's values) joined with ",
                    // ". Keys with no name are skipped, and an empty result falls back to the
                    // invite prompt.
                    val delegationMembers = mViewModel?.bilateralCreator?.delegationMembers

                    val delegationText = view?.findViewById<TextView?>(R.id.invite_other_members)

                    if (delegationMembers != null && delegationMembers.keys.isNotEmpty()) {
                        val names = delegationMembers.keys.mapNotNull { delegationMembers[it] }

                        val delegationTextToDisplay = Stuff.joinToString(names, ", ")

                        if (TextUtils.isEmpty(delegationTextToDisplay)) {
                            delegationText?.text = resources.getString(R.string.invite_other_members)
                        } else {
                            delegationText?.text = delegationTextToDisplay
                        }
                    } else {
                        delegationText?.text = resources.getString(R.string.invite_other_members)
                    }
                } else {
                    // With no type, the status title and both options stay hidden.
                    participantStatusTitle?.visibility = View.GONE
                    linearLayoutConfirmed?.visibility = View.GONE
                    linearLayoutRequest?.visibility = View.GONE
                }
            }
        }
    }
}
