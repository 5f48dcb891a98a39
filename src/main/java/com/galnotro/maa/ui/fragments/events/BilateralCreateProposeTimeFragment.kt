/*
 * Lets the user propose a date, start and end time, meeting duration and, for virtual meetings, a
 * timezone for a bilateral meeting with one guest, then hands the choice back to the fragment that
 * opened it. The fragment and a fragment-scoped BilateralContainerViewModel share state: the view
 * model holds the guest, duration, timezone, the fetched bilateral container and the slots grouped
 * per day, and so outlives view recreation. The flow is: a duration is chosen, getBilateralInfo
 * fetches the container, the observer groups its timeslots by day, and the date and time spinners
 * are rebuilt from those groups. The toolbar menu's submit item reads the spinners, looks up the
 * full timestamps and sends them back through onActivityResult.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.widgets.CustomSpinner

import java.util.TimeZone

class BilateralCreateProposeTimeFragment : DetailFragment() {

    companion object {

        /**
         * Fully qualified class name, used to prefix argument keys so they don't clash with keys
         * from other fragments in the same Bundle.
         */
        private val CLASS: String = BilateralCreateProposeTimeFragment::class.java.name

        val ARG_FORMAT = CLASS + ".format"

        /**
         * Stores the guest's participant id under ARG_ID and the format as a Serializable. The
         * guest object itself goes only into the guest field and not into the arguments, so
         * initViewModel sees it only on the instance created here.
         */
        fun newInstance(
            guest: Toplink.BilateralGuest,
            format: BilateralContainerViewModel.Format
        ): BilateralCreateProposeTimeFragment {
            return BilateralCreateProposeTimeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ID, guest.participantId)
                    putSerializable(ARG_FORMAT, format)
                }
                this.guest = guest
            }
        }
    }

    /**
     * Set only by newInstance. initViewModel copies it into the view model when it is non-null.
     */
    private var guest: Toplink.BilateralGuest? = null
    /**
     * Fragment-scoped view model, assigned in initViewModel. Every spinner callback and the submit
     * handler read and write it, so it must be set before any of them run.
     */
    internal var mViewModel: BilateralContainerViewModel? = null

    // region Getter

    private val selectedDate: String
        get() {
            // The Kotlin toString extension on a nullable value gives the text "null" when the
            // spinner or its selection is missing. The submit handler then searches for a
            // timestamp with that text and gets null back.
            val dateSelect = view?.findViewById(R.id.dateSelect) as CustomSpinner?
            return dateSelect?.selectedItem.toString()
        }

    private val selectedStartTime: String
        get() {
            val startTimeSelect = view?.findViewById(R.id.startTimeSelect) as CustomSpinner?
            return startTimeSelect?.selectedItem.toString()
        }

    private val selectedEndTime: String
        get() {
            val endTimeSelect = view?.findViewById(R.id.endTimeSelect) as CustomSpinner?
            return endTimeSelect?.selectedItem.toString()
        }

    /**
     * Same lookup pattern as the selected* getters, but public. The submit handler passes its
     * result as ARG_DURATION.
     */
    fun getDuration(): String {
        val spinner = view?.findViewById(R.id.durationSelect) as CustomSpinner?
        return spinner?.selectedItem.toString()
    }

    // endregion

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bilateral_create_propose_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs first because every later setup step reads or writes mViewModel.
        initViewModel()
        initToolbar()
        setupDurationSpinner()
        // The format is optional. When it is missing, setupTimezoneSpinner is skipped and the
        // timezone container keeps whatever visibility the layout gives it.
        val format: BilateralContainerViewModel.Format? =
            arguments?.getSerializable(ARG_FORMAT) as BilateralContainerViewModel.Format?
        if (format != null) {
            setupTimezoneSpinner(format)
        }

        // Only fills in a default when the view model has no duration yet, so a duration picked
        // earlier survives view recreation.
        if (mViewModel?.duration == null) {
            val eventDuration = CurrentEvent.load()?.meetingRequests?.bilateralMeetingDuration
            val durationItems = arrayListOf<String>()
            if (eventDuration != null) {
                durationItems.addAll(eventDuration.split("/")
                    .map {
                        it
                            .replace("min", "")
                            .trim()
                    })
            }
            // Stays null when no duration is configured. The
            // setting is split on "/" with "min" removed, so "30 min/45 min" gives ["30", "45"].
            mViewModel?.duration = durationItems.firstOrNull()
        }

        // With no container yet, the slots are fetched, and the observer registered in
        // initViewModel builds the spinners when they arrive. A container already held by the view
        // model, for example after the view was recreated, is regrouped and shown right away
        // without a new request.
        if (mViewModel?.bilateralContainer == null) {
            val eventId = CurrentEvent.load()?.id
            val userId = User.current?.id
            val selectedGuest = mViewModel?.selectedGuest
            val duration = mViewModel?.duration
            // All five values must be present. If any is missing, nothing is fetched and the date
            // and time spinners stay empty.
            if (selectedGuest != null && duration != null && eventId != null && userId != null && selectedGuest.participantId != null) {
                mViewModel?.getBilateralInfo(
                    eventId,
                    userId,
                    selectedGuest.participantId!!,
                    duration
                )
            }
        } else {
            calculateSlotsPerDay()
            setupDateTimeSpinners()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_create_propose_time_bilateral, menu)

        val menuSubmit = menu.findItem(R.id.createProposeTimeButton)
        // Enabled only once both the container and the grouped slots exist. Until then, tapping
        // shows an alert that keeps the user on this screen.
        menuSubmit.setOnMenuItemClickListener {

            val bilateralContainer = mViewModel?.bilateralContainer
            val allSlotsPerDays = mViewModel?.allSlotsPerDays
            if (bilateralContainer != null && allSlotsPerDays != null) {
                val date = selectedDate
                val startTime = selectedStartTime
                val endTime = selectedEndTime

                // The spinners show only a date and an HH:mm time. These lookups recover the full
                // slot timestamps that start with that date and time, and either may be null.
                val startTimeWithTimezone = getStartDateTimeWithTimezone(date, startTime)
                val endTimeWithTimezone = getEndDateTimeWithTimezone(date, endTime)

                val intent = Intent()
                    .putExtra(BilateralCreateFragment.ARG_START_TIME, startTime)
                    .putExtra(BilateralCreateFragment.ARG_END_TIME, endTime)
                    .putExtra(BilateralCreateFragment.ARG_DATE, date)
                    .putExtra(
                        BilateralCreateFragment.ARG_START_TIME_WITH_TIMEZONE,
                        startTimeWithTimezone
                    )
                    .putExtra(
                        BilateralCreateFragment.ARG_END_TIME_WITH_TIMEZONE,
                        endTimeWithTimezone
                    )
                    .putExtra(BilateralCreateFragment.ARG_DURATION, getDuration())
                    .putExtra(
                        BilateralCreateFragment.ARG_TIMEZONE,
                        mViewModel?.timezone
                    )
                    .putExtra(BilateralCreateFragment.ARG_TYPE, mViewModel?.bilateralContainer?.type)
                // The back stack is popped before the result is delivered, and the result goes
                // straight to targetFragment.onActivityResult with result code 0, not through the
                // fragment result API.
                activity?.supportFragmentManager?.popBackStack()
                targetFragment?.onActivityResult(
                    RequestCode.CREATE_NEW_BILATERAL_MEETING_DATE_AND_TIME,
                    0,
                    intent
                )
                return@setOnMenuItemClickListener true
            }
            displayAlertErrorWithMessage("Please fill in all fields", false)
            true
        }
    }

    /**
     * Fills the duration spinner from the event setting, using the same "/"-split, "min"-stripped
     * list as onViewCreated. Choosing an item stores the duration and fetches the slots again for
     * it.
     */
    private fun setupDurationSpinner() {
        val context: Context? = context
        if (context != null) {
            val view = view
            val durationSelect: CustomSpinner? = view?.findViewById(R.id.durationSelect)

            val eventDuration = CurrentEvent.load()?.meetingRequests?.bilateralMeetingDuration
            val durationItems = arrayListOf<String>()
            if (eventDuration != null) {
                durationItems.addAll(eventDuration.split("/")
                    .map {
                        it
                            .replace("min", "")
                            .trim()
                    })
            }

            val timeSlotDurationAdapter = ArrayAdapter(context, R.layout.filter_spinner_item, durationItems)
            durationSelect?.adapter = timeSlotDurationAdapter
            // The item listener and the preselection are set inside the runIfStarted callback, not
            // during this call. Selections made before then do not trigger a fetch.
            runIfStarted(this, 1000L) {
                durationSelect?.setOnItemSelectedListener(object :
                    CustomSpinner.OnItemSelectedListener() {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        val selectedDuration = durationSelect?.adapter?.getItem(position) as String?
                        Utils.logInfo("New duration will be $selectedDuration")

                        val eventId = CurrentEvent.load()?.id
                        val userId = User.current?.id
                        val marketPlaceId = mViewModel?.selectedGuest?.participantId

                        // The guest's participantId is used here as the marketplace id argument of
                        // getBilateralInfo. Missing event, user, guest or item means nothing is
                        // fetched.
                        if (eventId != null && userId != null && marketPlaceId != null && selectedDuration != null) {
                            mViewModel?.duration = selectedDuration
                            mViewModel?.getBilateralInfo(
                                eventId,
                                userId,
                                marketPlaceId,
                                selectedDuration
                            )
                        }
                    }
                })

                // Restores the stored duration in the spinner. A duration not in the list, or a
                // null duration, leaves the default selection in place.
                mViewModel?.duration?.let {
                    val selectedDurationIndex = durationItems.indexOf(it)
                    if (selectedDurationIndex >= 0) {
                        durationSelect?.setSelection(selectedDurationIndex)
                    }
                }
            }
        }
    }

    /**
     * Shows the timezone picker only for VIRTUAL meetings and hides the container for every other
     * format. The container is shown for VIRTUAL even when the spinner or the stored list is
     * missing.
     */
    private fun setupTimezoneSpinner(format: BilateralContainerViewModel.Format) {
        val view = view
        val layoutGrp: View? = view?.findViewById(R.id.timezone_container)
        if (layoutGrp != null) {
            if (format == BilateralContainerViewModel.Format.VIRTUAL) {
                val context: Context? = context
                if (context != null) {
                    if (view != null) {
                        val typeSpinner: CustomSpinner? = view.findViewById(R.id.timezone)
                        if (typeSpinner != null) {
                            // The list is a JSON string array stored under "timezones" in shared
                            // preferences. When the key is missing, Gson returns null and the
                            // spinner is left without an adapter.
                            val timezonesList: Array<String>? = Gson().fromJson(
                                App.instance.sharedPrefs
                                    .getString("timezones", null),
                                Array<String>::class.java
                            )
                            timezonesList?.let {
                                val eventTypesList: List<String> = it.toList()
                                val eventTypeAdapter =
                                    ArrayAdapter(context, R.layout.filter_spinner_item, eventTypesList)
                                typeSpinner.adapter = eventTypeAdapter
                                // The timezone only reaches mViewModel.timezone through this
                                // listener. It is attached before setSelection so the preselected
                                // item is stored too.
                                typeSpinner.setOnItemSelectedListener { parent, _, position, _ ->
                                    val selectedTimezone =
                                        parent?.adapter?.getItem(position) as String?
                                    mViewModel?.timezone = selectedTimezone
                                }

                                // Preselect the first timezone matching the device's default timezone
                                val defaultTz = TimeZone.getDefault()
                                // Both the device's zone id and its short display name are
                                // compared against each item, so either form can match.
                                val displayName = defaultTz.getDisplayName(false, TimeZone.SHORT)
                                val id = defaultTz.id
                                var position = 0
                                // Picks the first item whose text appears in the zone id or
                                // display name. Failing that, it picks the first item whose last
                                // "/" segment equals that of the zone id, so an item ending in
                                // "/Kiev" matches the id "Europe/Kiev". With no match, position
                                // stays 0.
                                for (i in eventTypesList.indices) {
                                    val item = eventTypesList[i]
                                    if (id.contains(item) || displayName.contains(item)) {
                                        position = i
                                        break
                                    }
                                    try {
                                        val firstName =
                                            item.split("/").last()
                                        val secondName = id.split("/").last()
                                        if (TextUtils.equals(
                                                firstName,
                                                secondName
                                            )
                                        ) {
                                            position = i
                                            break
                                        }
                                    } catch (e: Throwable) {
                                        continue
                                    }
                                }
                                typeSpinner.setSelection(position)
                            }
                        }
                    }
                }
                layoutGrp.visibility = View.VISIBLE
            } else {
                layoutGrp.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the three spinners from mViewModel.allSlotsPerDays. It opens with the first day after
     * a lexical sort, and that order is chronological only when day keys are zero-padded dates. It
     * opens with that day's first slot. If the container or the grouped slots are missing, it
     * shows an alert that navigates back.
     */
    private fun setupDateTimeSpinners() {
        val context: Context = context ?: return
        val allSlotsPerDays = mViewModel?.allSlotsPerDays
        if (mViewModel?.bilateralContainer == null || allSlotsPerDays == null) {
            displayAlertErrorWithMessage("Cannot perform action. Please try later", true)
        } else {
            val days: ArrayList<String> =
                ArrayList<String>(allSlotsPerDays.keys)
            days.sort()
            if (days.isNotEmpty()) {
                val dateSelect: CustomSpinner? = view?.findViewById(R.id.dateSelect)
                val startTimeSelect: CustomSpinner? = view?.findViewById(R.id.startTimeSelect)
                val endTimeSelect: CustomSpinner? = view?.findViewById(R.id.endTimeSelect)

                // The start time is taken from slot 0 of the first day, so the initial selection
                // is always the first slot of the earliest day.
                val selectedDay: String = days[0]
                var selectedStartTime =
                    mViewModel?.allSlotsPerDays?.get(selectedDay)?.get(0)?.startTime

                val daysAdapter = ArrayAdapter(context, R.layout.filter_spinner_item, days)
                dateSelect?.adapter = daysAdapter
                var selectedDayIndex: Int = daysAdapter.getPosition(selectedDay)
                selectedDayIndex = if (selectedDayIndex >= 0) selectedDayIndex else 0
                dateSelect?.setSelection(selectedDayIndex)

                val firstDay: String = days[if (selectedDayIndex < 0) 0 else selectedDayIndex]
                val timeSlotsPerDay: ArrayList<TimeSlot>? =
                    mViewModel?.allSlotsPerDays?.get(firstDay)
                // Start and end lists are filled from the same slots in the same order, so index i
                // in both spinners belongs to slot i.
                if (timeSlotsPerDay != null && timeSlotsPerDay.size > 0) {

                    val startTimes = ArrayList<String?>()
                    val endTimes = ArrayList<String?>()
                    for (timeSlot in timeSlotsPerDay) {
                        startTimes.add(timeSlot.startTime)
                        endTimes.add(timeSlot.endTime)
                    }

                    val startTimesAdapter = ArrayAdapter(context, R.layout.filter_spinner_item, startTimes)
                    startTimeSelect?.adapter = startTimesAdapter
                    var selectedStartTimeIndex = startTimesAdapter.getPosition(selectedStartTime)
                    if (selectedStartTimeIndex < 0) {
                        selectedStartTimeIndex = 0
                    }
                    startTimeSelect?.setSelection(selectedStartTimeIndex)

                    val endTimesAdapter = ArrayAdapter(context, R.layout.filter_spinner_item, endTimes)
                    endTimeSelect?.adapter = endTimesAdapter
                    // The end spinner reuses the start index and is disabled. The end time
                    // therefore always comes from the slot chosen by its start time and is never
                    // picked on its own.
                    endTimeSelect?.setSelection(selectedStartTimeIndex)
                    endTimeSelect?.isEnabled = false
                }

                // These listeners are attached inside the runIfStarted callback, so the selections
                // made above are not handled by them.
                runIfStarted(this, 1000L) {
                    dateSelect?.setOnItemSelectedListener(object :
                        CustomSpinner.OnItemSelectedListener() {
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            // Choosing a day rebuilds both time lists from that day's slots and
                            // resets both spinners to the first slot. A day with no entry in the
                            // map leaves the old lists in place.
                            val day: String? = daysAdapter.getItem(position)
                            val timeSlotsPerDay: ArrayList<TimeSlot>? =
                                if (day != null) mViewModel?.allSlotsPerDays?.get(day) else null

                            if (timeSlotsPerDay != null) {
                                val startTimes = ArrayList<String?>()
                                val endTimes = ArrayList<String?>()
                                for (timeSlot in timeSlotsPerDay) {
                                    startTimes.add(timeSlot.startTime)
                                    endTimes.add(timeSlot.endTime)
                                }

                                val startTimesAdapter = ArrayAdapter(context, R.layout.filter_spinner_item, startTimes)
                                startTimeSelect?.adapter = startTimesAdapter
                                startTimeSelect?.setSelection(0)

                                val endTimesAdapter = ArrayAdapter(context, R.layout.filter_spinner_item, endTimes)
                                endTimeSelect?.adapter = endTimesAdapter
                                endTimeSelect?.setSelection(0)
                            }
                        }
                    })

                    startTimeSelect?.setOnItemSelectedListener(object :
                        CustomSpinner.OnItemSelectedListener() {
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            // Keeps the disabled end spinner on the same slot as the chosen start
                            // time.
                            endTimeSelect?.setSelection(position)
                        }
                    })
                }
            } else {
                // Shown when the grouping produced no days, for example when no timeslot has a
                // start. The spinners are left unfilled.
                Toast.makeText(
                    App.instance,
                    "No timeslots available. Please try again later",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Shows the message as the dialog title with a single Ok button. When shouldNavigateBack is
     * true, Ok also pops the back stack and leaves this screen. Nothing is shown when the fragment
     * has no context.
     */
    fun displayAlertErrorWithMessage(message: String, shouldNavigateBack: Boolean) {
        val context: Context? = context
        if (context != null) {
            AlertDialog.Builder(context)
                .setTitle(message)
                .setNeutralButton(
                    "Ok",
                    DialogInterface.OnClickListener { _, _ ->
                        if (shouldNavigateBack) {
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }
                )
                .show()
        }
    }

    private fun initViewModel() {
        // ViewModelProvider(this) scopes the view model to this fragment, so it survives view
        // recreation but is not shared with the fragment that opened this one.
        mViewModel = ViewModelProvider(this).get(BilateralContainerViewModel::class.java)
        if (guest != null) {
            mViewModel?.selectedGuest = guest
        }
        // The first observer runs for each container that is delivered, regrouping the slots and
        // rebuilding the spinners. The second shows an error that closes this screen.
        mViewModel?.observeBilateralDetailsContainer(this, Observer {
            calculateSlotsPerDay()
            setupDateTimeSpinners()
        }, Observer {
            displayAlertErrorWithMessage("Cannot perform action. Please try later", true)
        })
    }

    /**
     * Takes the first 10 characters of a slot timestamp as its day key, and getBilateralTimeFromString takes characters
     * 11 to 15 as its time. Both throw StringIndexOutOfBoundsException on a string shorter than 16
     * characters.
     */
    private fun getBilateralDateFromString(fromString: String) = fromString.substring(0, 10)
    /**
     * A slot start whose time follows a 10-character date and "T", such as one ending in
     * "T09:30:00", yields "09:30". getStartDateTimeWithTimezone joins this back to the date with
     * "T" to find the slot again.
     */
    private fun getBilateralTimeFromString(fromString: String) = fromString.substring(11, 16)

    private fun getStartDateTimeWithTimezone(date: String, time: String): String? {
        // Picks the first slot whose raw start begins with the date, "T" and the time.
        // Returns null when nothing matches or the container is not loaded.
        val result = mViewModel?.bilateralContainer?.timeslots?.filter {
            it.start?.startsWith("${date}T${time}") == true
        }
        if (result?.isNotEmpty() == true) {
            return result[0].start
        }
        return null
    }

    /**
     * Mirrors the start lookup on each slot's end. It is given the start's day, so a slot ending
     * on a different day than it starts returns null here.
     */
    private fun getEndDateTimeWithTimezone(date: String, time: String): String? {
        val result = mViewModel?.bilateralContainer?.timeslots?.filter {
            it.end?.startsWith("${date}T${time}") == true
        }
        if (result?.isNotEmpty() == true) {
            return result[0].end
        }
        return null
    }

    /**
     * Groups the container's timeslots by the first 10 characters of their start into lists of
     * start and end HH:mm pairs, and stores the map in mViewModel.allSlotsPerDays. A missing
     * container shows an alert that navigates back. Null timeslots leave the previous map
     * unchanged.
     */
    private fun calculateSlotsPerDay() {
        // Used as a set of distinct day keys: each key maps to itself, so duplicate days collapse
        // into one entry.
        val allDays = HashMap<String, String>()
        if (mViewModel?.bilateralContainer == null) {
            displayAlertErrorWithMessage("Cannot perform action. Please try again later", true)
        } else {
            val timeslots = mViewModel?.bilateralContainer?.timeslots
            if (timeslots != null) {
                timeslots.forEach {
                    if (it.start != null) {
                        val day = getBilateralDateFromString(it.start!!)
                        allDays[day] = day
                    }
                }
                val allSlotsPerDay: HashMap<String, ArrayList<TimeSlot>> = HashMap()
                allDays.values.forEach {
                    val slotsArray = ArrayList<TimeSlot>()
                    // A slot joins a day when its start contains the day key anywhere, not only as
                    // a prefix. Slots keep the container's order within each day.
                    val slotsFilteredForDay: List<Toplink.BilateralSlot> =
                        timeslots.filter { slot ->
                            slot.start?.contains(it) == true
                        }
                    // Slots missing a start or an end are dropped, so a day can end up with an
                    // empty list. Timestamps shorter than 16 characters throw here.
                    slotsFilteredForDay.forEach { slot ->
                        if (slot.start != null && slot.end != null) {
                            slotsArray.add(
                                TimeSlot(
                                    getBilateralTimeFromString(slot.start!!),
                                    getBilateralTimeFromString(slot.end!!)
                                )
                            )
                        }
                    }
                    allSlotsPerDay[it] = slotsArray
                }
                // Replaces the whole map, so days from an earlier duration's fetch do not linger.
                mViewModel?.allSlotsPerDays = allSlotsPerDay
            }
        }
    }

    private fun initToolbar() {
        // Makes the layout's toolbar the activity's action bar, so this fragment's menu appears on
        // it.
        val toolbar: Toolbar? = view?.findViewById(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.bilateral_create_propose_time_title)
        // Without this call, onCreateOptionsMenu is never invoked and the submit item does not
        // exist.
        setHasOptionsMenu(true)
    }
}
