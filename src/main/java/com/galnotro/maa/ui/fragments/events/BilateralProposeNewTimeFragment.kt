/*
 * Lets the user propose a new time for a bilateral meeting by filling duration, timezone, date and
 * start/end-time spinners, then sending the choice through EventsServiceManager. newInstance puts
 * the session ids in the arguments and keeps the container in a field. initViewModel hands that
 * container to the fragment-scoped view model once. calculateSlotsPerDay groups the container's
 * timeslots into per-day lists on the view model, and setupDateTimeSpinners builds its spinners
 * from those lists, so the two must run in that order. Spinner listeners are attached later
 * through runIfStarted, and the submit menu item reads the current selections when it is tapped.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.widgets.CustomSpinner

/**
 * A simple [Fragment] subclass.
 * Use the [BilateralProposeNewTimeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class BilateralProposeNewTimeFragment : DetailFragment() {

    companion object {

        /**
         * Argument keys are prefixed with the fully qualified class name, so each key stays
         * distinct inside the shared arguments bundle.
         */
        private val CLASS = BilateralProposeNewTimeFragment::class.java.name
        private val ARG_ENGLISH_NAME = "$CLASS.englishName"
        val ARG_HOST_ID = "$CLASS.hostId"
        val ARG_GUEST_ID = "$CLASS.guestId"

        /**
         * Any session field that is null is stored as a null string. The container itself is kept
         * only in an in-memory field, and initViewModel reads it later.
         */
        fun newInstance(container: Toplink.BilateralDetailsContainer)
                : BilateralProposeNewTimeFragment {
            val fragment = BilateralProposeNewTimeFragment()
            val args = Bundle()
            args.putString(ARG_ID, container.session?.id)
            args.putString(ARG_HOST_ID, container.session?.hostId)
            args.putString(ARG_GUEST_ID, container.session?.guestId)
            args.putString(ARG_ENGLISH_NAME, container.session?.englishName)
            fragment.arguments = args
            fragment.containerForInit = container
            return fragment
        }
    }

    /**
     * Read only by initViewModel, and only when the view model has not been created yet.
     */
    private var containerForInit: Toplink.BilateralDetailsContainer? = null
    var mViewModel: BilateralContainerViewModel? = null

    /**
     * Joins the selected date and start time and appends seconds; for example, date item D and
     * time "09:30" give "D 09:30:00". Because a string template never yields null, the let that
     * reads this value on submit always runs.
     */
    private val sessionStartToPost: String?
        get() {
            val dateSelect = view?.findViewById<CustomSpinner>(R.id.dateSelect)
            val startTimeSelect = view?.findViewById<CustomSpinner>(R.id.startTimeSelect)
            return "${dateSelect?.selectedItem} ${startTimeSelect?.selectedItem}:00"
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bilateral_propose_time_detail, container, false)
    }

    /**
     * Order matters here: initViewModel must run first because every setup method reads
     * mViewModel. calculateSlotsPerDay must fill allSlotsPerDays before setupDateTimeSpinners
     * reads it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        initViewModel()

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.bilateral_propose_new_time)

        setupDurationSpinner()

        // Only an explicit virtual == true picks VIRTUAL; a null view model, session or flag falls
        // back to PHYSICAL.
        val format: BilateralContainerViewModel.Format = if (mViewModel != null && (mViewModel?.bilateralContainer?.session?.virtual == true)) {
            BilateralContainerViewModel.Format.VIRTUAL
        } else {
            BilateralContainerViewModel.Format.PHYSICAL
        }
        setupTimezoneSpinner(format)

        calculateSlotsPerDay()
        setupDateTimeSpinners()
    }

    /**
     * Inflates the submit item; its click handler logs tracking data, posts the proposal and
     * always returns true to consume the click.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_propose_new_time_bilateral, menu)

        menu.findItem(R.id.proposeNewTimeButton).setOnMenuItemClickListener {
            (activity as BaseActivity?)?.hideKeyboard()

            // Shows an indeterminate progress dialog that the user cannot cancel, so every path
            // below must dismiss it.
            val progress = ProgressDialog.show(context, null, "Please wait", true, false)

            val format: String = if (mViewModel?.bilateralContainer?.session?.virtual == true) {
                "virtual bilateral"
            } else {
                "bilateral"
            }
            val event = CurrentEvent.load()
            val session = mViewModel?.bilateralContainer?.session
            Tracker.track(context, "Send request",
                    "action", "reschedule",
                    "type", format,
                    "entityName", event?.englishName,
                    "eventId", event?.id,
                    "entityId", session?.id,
                    "entityName", session?.name,
                    "entityType", "Session")

            // With no duration nothing is posted, so the dialog is dismissed here, and the let
            // below does nothing.
            if (mViewModel?.duration == null) progress.dismiss()
            mViewModel?.duration?.let { duration ->
                sessionStartToPost?.let { startTime ->
                    mViewModel?.executeAsync {
                        try {
                            val message = view?.findViewById<EditText>(R.id.add_message)?.text?.toString()
                            // The message may be null when the text field is missing.
                            EventsServiceManager.instance.proposeNewTimeToBilateral(detailId, duration, message, startTime)
                            // Refreshes the bilateral list before the fragment leaves, so the list
                            // is current when the user returns to it.
                            mViewModel?.fullRefreshForBilateralList()
                            activity?.runOnUiThread {
                                progress.dismiss()
                                activity?.supportFragmentManager?.popBackStack()
                                // Reports back to the target fragment with the reschedule request
                                // code, RESULT_CANCELED and no data intent.
                                targetFragment?.onActivityResult(RequestCode.PROPOSED_NEW_TIME_BILATERAL_MEETING, Activity.RESULT_CANCELED, null)
                            }
                        } catch (e: Exception) {
                            activity?.runOnUiThread {
                                progress.dismiss()
                                displayAlertErrorWithMessage("Cannot perform action. Please try again later")
                            }
                            Utils.printStackTrace(e)
                        }
                    }
                }
            }

            true
        }
    }

    /**
     * Builds duration choices from the event's bilateralMeetingDuration by splitting on "/" and
     * removing "min"; for example, "15min/30 min" becomes ["15", "30"]. A null setting leaves the
     * spinner empty.
     */
    private fun setupDurationSpinner() {
        context?.let { context ->
            view?.let { view ->
                val durationSelect = view.findViewById<CustomSpinner>(R.id.durationSelect)
                if (durationSelect != null) {
                    val event = CurrentEvent.load()
                    val durations = event?.meetingRequests?.bilateralMeetingDuration
                    val durationsToShow = ArrayList<String>()
                    if (durations != null) {
                        for (item in durations.split("/")) {
                            durationsToShow.add(item.replace("min", "").trim())
                        }
                    }
                    val durationAdapter = ArrayAdapter(context, R.layout.filter_spinner_item, durationsToShow)
                    durationSelect.adapter = durationAdapter
                    // Preselects the view model's duration. If it is absent or not in the list,
                    // indexOf returns -1 and the spinner keeps its default position.
                    durationsToShow.indexOf(mViewModel?.duration).takeIf { it >= 0 }?.let {
                        durationSelect.setSelection(it)
                    }

                    // The listener is attached late, so the initial selection above does not count
                    // as a user change.
                    runIfStarted(this, 1000) {
                        durationSelect.onItemSelectedListener = object : CustomSpinner.OnItemSelectedListener() {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                val newDuration = parent?.adapter?.getItem(position) as String?
                                Utils.logInfo("New duration will be $newDuration")

                                val event = CurrentEvent.load()
                                val eventId = event?.id
                                val hostId = arguments?.getString(ARG_HOST_ID)
                                val guestId = arguments?.getString(ARG_GUEST_ID)

                                // A new duration is applied only when the event, host and guest
                                // ids are all known. It is then stored and passed to
                                // getBilateralInfo; the observer set up in initViewModel rebuilds
                                // the time spinners whenever the container changes.
                                if (eventId != null && hostId != null && guestId != null && newDuration != null) {
                                    mViewModel?.duration = newDuration
                                    mViewModel?.getBilateralInfo(eventId, hostId, guestId, newDuration)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The timezone row is shown only for VIRTUAL sessions; for PHYSICAL it is hidden and its
     * spinner is left untouched.
     */
    private fun setupTimezoneSpinner(format: BilateralContainerViewModel.Format) {

        view?.findViewById<View>(R.id.timezone_container)?.let { container ->
            val visibility = if (format == BilateralContainerViewModel.Format.VIRTUAL) {

                context?.let { context ->
                    view?.let { view ->
                        val timezoneSelect = view.findViewById<CustomSpinner>(R.id.timezone)
                        if (timezoneSelect != null) {
                            // The list comes from a JSON string array in shared preferences. If
                            // the key is missing, Gson gets null and returns null, and the spinner
                            // is left unfilled.
                            val timezonesJson = App.instance.sharedPrefs.getString("timezones", null)
                            val timzoneItems = Gson().fromJson(timezonesJson, Array<String>::class.java)
                            if (timzoneItems != null) {
                                val timezoneAdapter = ArrayAdapter(context, R.layout.filter_spinner_item, timzoneItems.toList())
                                timezoneSelect.adapter = timezoneAdapter
                                // The view model's timezone changes only through this listener, so
                                // it holds whatever the spinner last reported.
                                timezoneSelect.setOnItemSelectedListener { parent, _, position, _ ->
                                    val newTimezone = parent?.adapter?.getItem(position) as String?
                                    mViewModel?.timezone = newTimezone
                                }

                                val currentTimezone = mViewModel?.bilateralContainer?.session?.timezone
                                // Falls back to the first entry when the session timezone is null
                                // or not in the stored list.
                                val finalTimezoneIdx = timzoneItems.indexOf(currentTimezone).let {
                                    if (it >= 0) it else 0
                                }
                                timezoneSelect.setSelection(finalTimezoneIdx)
                            }
                        }
                    }
                }

                View.VISIBLE
            } else {
                View.GONE
            }

            container.visibility = visibility
        }
    }

    /**
     * Fills the date, start-time and end-time spinners from allSlotsPerDays. It does nothing if
     * that map is null or empty. The observer calls it again after each container update, which
     * replaces the adapters and listeners.
     */
    private fun setupDateTimeSpinners() {
        context?.let { context ->
            val dateSelect = view?.findViewById<CustomSpinner>(R.id.dateSelect)
            val startTimeSelect = view?.findViewById<CustomSpinner>(R.id.startTimeSelect)
            val endTimeSelect = view?.findViewById<CustomSpinner>(R.id.endTimeSelect)

            mViewModel?.let { viewModel ->
                viewModel.allSlotsPerDays?.let { allSlotsPerDays ->

                    // date
                    val dateItems = ArrayList<String>(allSlotsPerDays.keys)
                    // Dates are sorted as plain strings, so the list order is lexicographic.
                    dateItems.sort()
                    // An empty map leaves the spinners as they are.
                    if (dateItems.isEmpty()) return@let
                    var currentDate: String? = dateItems[0]
                    // The default is the first slot of the first sorted day. It is replaced below
                    // when the session already has a start time.
                    val defaultDate = mViewModel?.allSlotsPerDays?.get(dateItems[0])?.get(0)?.startTime
                    var currentStartTime: String? = defaultDate

                    // overwrite selection if there is a current timeslot
                    mViewModel?.bilateralContainer?.session?.startDatetime?.let { startDatetime ->
                        currentDate = getBilateralDateFromString(startDatetime)
                        currentStartTime = getBilateralTimeFromString(startDatetime)
                    }

                    val dateAdapter = ArrayAdapter<String>(context, R.layout.filter_spinner_item, dateItems)
                    dateSelect?.adapter = dateAdapter

                    // getPosition returns -1 when the session's date is not among the offered
                    // days, which triggers the fallback to the first day.
                    var finalDateIdx = dateAdapter.getPosition(currentDate)
                    if (finalDateIdx < 0) finalDateIdx = 0  // set first value as fallback

                    dateSelect?.setSelection(finalDateIdx)

                    // Uses the index actually selected, so the time lists match the shown day even
                    // after the fallback.
                    val finalDateSelected = dateItems[finalDateIdx]
                    mViewModel?.allSlotsPerDays?.get(finalDateSelected)?.let { timeslots ->
                        if (timeslots.size > 0) {

                            // start time
                            val timeslotsStartTimeStr = ArrayList<String?>()
                            val timeslotsEndTimeStr = ArrayList<String?>()
                            var finalStartTimeIdx: Int

                            for (timeslot in timeslots) {
                                timeslotsStartTimeStr.add(timeslot.startTime)
                                timeslotsEndTimeStr.add(timeslot.endTime)
                            }

                            val startTimeAdapter = ArrayAdapter<String?>(context, R.layout.filter_spinner_item, timeslotsStartTimeStr)
                            startTimeSelect?.adapter = startTimeAdapter

                            // Start and end lists are built in the same slot order, so one index
                            // picks the matching pair in both. For example, slots 09:00–09:30 and
                            // 09:30–10:00 with start index 1 show end "10:00".
                            finalStartTimeIdx = startTimeAdapter.getPosition(currentStartTime)
                            if (finalStartTimeIdx < 0) finalStartTimeIdx = 0  // set first value as fallback
                            startTimeSelect?.setSelection(finalStartTimeIdx)

                            /// end time
                            val endTimeAdapter = ArrayAdapter<String?>(context, R.layout.filter_spinner_item, timeslotsEndTimeStr)
                            endTimeSelect?.adapter = endTimeAdapter
                            endTimeSelect?.setSelection(finalStartTimeIdx)
                            // The end spinner is disabled because it only mirrors the start
                            // selection through the listener below.
                            endTimeSelect?.isEnabled = false
                        }
                    }

                    // avoid event being triggered right at the beginning
                    runIfStarted(this, 1000) {
                        dateSelect?.onItemSelectedListener = object : CustomSpinner.OnItemSelectedListener() {
                            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                                // Reads from the dateAdapter made in this call, so it stays
                                // consistent with the spinner's current adapter.
                                val selectedDate = dateAdapter.getItem(i)
                                mViewModel?.allSlotsPerDays?.get(selectedDate)?.let { timeslots ->

                                    // start time
                                    val timeslotsStartTimeStr = ArrayList<String?>()
                                    val timeslotsEndTimeStr = ArrayList<String?>()
                                    for (timeslot in timeslots) {
                                        timeslotsStartTimeStr.add(timeslot.startTime)
                                        timeslotsEndTimeStr.add(timeslot.endTime)
                                    }

                                    val startTimeAdapter = ArrayAdapter<String?>(context, R.layout.filter_spinner_item, timeslotsStartTimeStr)
                                    startTimeSelect?.adapter = startTimeAdapter

                                    endTimeSelect?.adapter = ArrayAdapter<String?>(context, R.layout.filter_spinner_item, timeslotsEndTimeStr)

                                    // A new day rebuilds the start and end lists and resets both
                                    // spinners to that day's first slot.
                                    startTimeSelect?.setSelection(0)
                                    endTimeSelect?.setSelection(0)
                                }
                            }
                        }

                        // Keeps the end time locked to the chosen start slot by copying its index.
                        startTimeSelect?.setOnItemSelectedListener(object : CustomSpinner.OnItemSelectedListener() {
                            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                                endTimeSelect?.setSelection(i)
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * A title-only alert whose Ok button just closes it.
     */
    fun displayAlertErrorWithMessage(message: String) {
        context?.let { context ->
            AlertDialog.Builder(context)
                    .setTitle(message)
                    .setNeutralButton("Ok", null as DialogInterface.OnClickListener?)
                    .show()
        }
    }

    /**
     * The view model is scoped to this fragment, and the container and duration are copied in only
     * when it is first created. The observer is registered on every call. Its error callback shows
     * an alert whose Ok button pops the back stack.
     */
    private fun initViewModel() {
        if (mViewModel == null) {
            mViewModel = ViewModelProvider(this).get(BilateralContainerViewModel::class.java)
            mViewModel?.bilateralContainer = containerForInit
            // A null session duration leaves the view model's duration unchanged, and that can
            // block submission.
            containerForInit?.session?.duration?.let { mViewModel?.duration = it }
        }
        mViewModel?.observeBilateralDetailsContainer(this, Observer {
            // update times
            calculateSlotsPerDay()
            setupDateTimeSpinners()

        }, {
            displayAlertErrorWithMessage("Cannot perform action. Please try later", true)
        })
    }

    /**
     * Returns the first 10 characters; substring throws on non-null input shorter than that.
     */
    private fun getBilateralDateFromString(fromString: String?) : String? {
        val dateLength = 10
        return fromString?.substring(0, dateLength)
    }

    /**
     * Returns characters 11 to 15, skipping the separator at index 10; for example, "xxxxxxxxxx
     * 09:30:00" gives "09:30". substring throws on input shorter than 16 characters.
     */
    fun getBilateralTimeFromString(fromString: String?) : String? {
        val timeStart = 11
        val timeEnd = 16
        return fromString?.substring(timeStart, timeEnd)
    }

    /**
     * Replaces allSlotsPerDays with a map from each day prefix to that day's start/end times, in
     * input order. When the container has no timeslots, the previous map is kept. For example,
     * starts "D1 09:00", "D1 10:00" and "D2 09:00" give D1 → two slots and D2 → one slot.
     */
    fun calculateSlotsPerDay() {
        // Used as a set: each day prefix maps to itself, so repeated days collapse into one key.
        val allSlots = HashMap<String, String>()

        mViewModel?.bilateralContainer?.timeslots?.let { timeslots ->
            for (timeslot in timeslots) {
                getBilateralDateFromString(timeslot.start)?.let { currentDateStr ->
                    allSlots[currentDateStr] = currentDateStr
                }
            }

            val slotsPerDay = HashMap<String, ArrayList<TimeSlot>>()
            for (item in allSlots.values) {
                val timeslotsPerDay = ArrayList<TimeSlot>()
                //step 1 : loop through calculated day
                for (timeslot in timeslots) {
                    timeslot.start?.let { start ->
                        if ((start.contains(item))) {
                            val startTimeStr = getBilateralTimeFromString(timeslot.start)
                            val endTimeStr = getBilateralTimeFromString(timeslot.end)
                            // A slot is skipped when either time is null, so a day can end up with
                            // fewer slots than the input has, or none.
                            if ((startTimeStr != null) && (endTimeStr != null)) {
                                timeslotsPerDay.add(TimeSlot(startTimeStr, endTimeStr))
                            }
                        }
                    }
                }
                slotsPerDay[item] = timeslotsPerDay
            }
            mViewModel?.allSlotsPerDays = slotsPerDay
        }
    }

    /**
     * Same alert as above, but Ok can also pop the back stack; initViewModel uses this to leave
     * the screen after a load error.
     */
    fun displayAlertErrorWithMessage(message: String, shouldNavigateBack: Boolean) {
        context?.let { context ->
            AlertDialog.Builder(context)
                    .setTitle(message)
                    .setNeutralButton("Ok") { _, _ ->
                        if (shouldNavigateBack) {
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }
                    .show()
        }
    }
}
