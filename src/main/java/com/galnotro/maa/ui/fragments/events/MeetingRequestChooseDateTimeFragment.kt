/*
 * Lets the user pick a date and time, either for a new meeting request or to move an existing
 * agenda item, and keeps the choice in a MeetingRequestViewModel shared with the create screen
 * when that screen is found by tag. On view creation it snapshots the shared chosen day and slot
 * once, then builds the toolbar, the slot list and the date and time pickers. If no day is chosen
 * yet it shows a progress bar, seeds values from the meeting and requests bilateral info. When
 * that container arrives, the observer recomputes slots per day and rebuilds the list and pickers.
 * The date picker, time picker and slot list all write chosenDayFromSlots or chosenSlotFromSlots
 * and then call updateStartDateInBilateralCreator.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.displayAlertWithTitleAndAction
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.dialogs.MeetingChangeDateDialogFragment

class MeetingRequestChooseDateTimeFragment : Fragment() {

    /**
     * Scoped to this fragment, so the meeting and the revert snapshot outlive a recreated view.
     */
    val viewModel by viewModels<ChooseDateViewModel>()
    /**
     * Holds the shared selection state. It is assigned in onViewCreated, and every setup method
     * reads it through safe calls.
     */
    internal var parentViewModel: MeetingRequestViewModel? = null
    /**
     * Set when slot loading starts without a chosen day. The next setupDateAndTimePickers call
     * then swaps the DatePicker for a freshly built one.
     */
    private var shouldRecreateDatePicker = false

    private var dateChosenTv: TextView? = null
    internal var timeChosenTv: TextView? = null
    private var datePicker: DatePicker? = null
    private var timePicker: TimePicker? = null
    private var meeting: Toplink.AgendaItem? = null
    /**
     * Kept only in this instance and not in the view model, so a recreated fragment can show the
     * alert again.
     */
    private var dialogAlreadyDisplayed = false

    companion object {
        /**
         * A null meeting means a new request. The meeting sits in a plain field here, and
         * onViewCreated copies it into the view model.
         */
        fun newInstance(meeting: Toplink.AgendaItem? = null): MeetingRequestChooseDateTimeFragment {
            val fragment = MeetingRequestChooseDateTimeFragment()
            fragment.meeting = meeting
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater
            .inflate(
                R.layout.meeting_request_choose_date_time_fragment,
                container, false
            )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(false)
        // Without the create fragment, the view model is scoped to this fragment, so choices made
        // here are not seen by any other screen.
        val parentFragmentMigration =
            activity?.supportFragmentManager?.findFragmentByTag(MeetingRequestCreateFragment.TAG)
        val parentFragment = parentFragmentMigration ?: this
        parentViewModel =
            ViewModelProvider(parentFragment).get(MeetingRequestViewModel::class.java)

        // Taken only once per view model lifetime, so a recreated view does not overwrite the
        // original values with edits already made.
        if (!viewModel.revertSnapshotTaken) {
            viewModel.revertSnapshotTaken = true
            viewModel.chosenSlotFromSlotsToRevertIfNeeded = parentViewModel?.chosenSlotFromSlots
            viewModel.chosenDayFromSlotsToRevertIfNeeded = parentViewModel?.chosenDayFromSlots
        }
        // After recreation, meeting comes back as null and is restored from the view model.
        // Otherwise the view model receives it.
        if (meeting == null) {
            meeting = viewModel.meeting
        } else {
            viewModel.meeting = meeting
        }
        // On success, slots per day are recalculated before the list and pickers are rebuilt. Both
        // paths pass true, so a missing day now leads to the alert instead of another load.
        parentViewModel?.observeBilateralDetailsContainer(
            viewLifecycleOwner,
            {
                parentViewModel?.calculateSlotsPerDay()
                this.setupTimeSlotsRecyclerView()
                setupDateAndTimePickers(true)
            },
            { e -> setupDateAndTimePickers(true) })
        setupTopToolbar()
        setupTimeSlotsRecyclerView()
        // Passes false, so a missing day on first display starts a slot load rather than leaving
        // the screen.
        setupDateAndTimePickers(false)
        setupTimezoneTextView()
    }

    private fun setupTopToolbar() {
        view?.findViewById<Toolbar>(R.id.main_toolbar).let { toolbarView ->
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbarView)
        }
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowCustomEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowTitleEnabled(false)
        val customView = LayoutInflater.from(context)
            .inflate(R.layout.toolbar_custom_view_meeting_request_choose_date, null)
        customView.findViewById<TextView>(R.id.titleForToolbar).text =
            getString(R.string.date)

        customView?.let {
            (it.findViewById<TextView>(R.id.sendButtonForToolbar))?.run {
                // Button rules: an existing meeting opens the reschedule dialog; book-a-room hides
                // the button; a missing type or "Meeting Request" turns it into Save, which pops
                // back and keeps the choice; any other type hides it.
                if (meeting != null) {
                    visibility = View.VISIBLE
                    isEnabled = true
                    setOnClickListener {
                        meeting?.let {
                            // Turns an ISO-style start such as "YYYY-MM-DDTHH:MM:SS..." into
                            // "YYYY-MM-DD HH:MM" by swapping the T and keeping the first 16
                            // characters.
                            val formattedDate = parentViewModel?.startTimeWithTimezone?.replace(
                                "T",
                                " "
                            )?.substring(0, 16)
                            // The dialog's result decides the outcome: true pops this screen, and
                            // false shows a generic error alert while the user stays here.
                            MeetingChangeDateDialogFragment.newInstance(
                                it.id,
                                it.duration,
                                formattedDate
                            )
                                .show(this@MeetingRequestChooseDateTimeFragment, { goBack ->
                                    if (goBack) parentFragmentManager.popBackStack()
                                    else displayAlertWithTitleAndAction(
                                        requireContext(),
                                        "An error has occurred. Please try again later"
                                    )
                                })
                        }
                    }
                } else if (parentViewModel?.isBookARoomMeetingSwitchSelected == true) {
                    visibility = View.GONE
                } else if (viewModel.meeting?.type == null || viewModel.meeting?.type == "Meeting Request") {
                    visibility = View.VISIBLE
                    isEnabled = true
                    text = getString(R.string.save)
                    setOnClickListener {
                        activity?.supportFragmentManager?.popBackStack()
                    }
                } else {
                    visibility = View.GONE
                }
            }
        }

        (activity as AppCompatActivity?)?.supportActionBar?.setCustomView(customView)

    }

    private fun setupTimezoneTextView() {
        view?.findViewById<TextView>(R.id.timezone_info_textview)?.text = parentViewModel?.getTimezoneText()
    }

    /**
     * Seeds the choice only when neither day nor slot is already set, so a user's selection is not
     * replaced. If the start or end display time is null, the day is set and the slot stays null.
     */
    private fun setupMeetingTimeAsCurrentSlotIfProposeNewTime() {
        meeting?.let { it ->
            if (parentViewModel?.chosenDayFromSlots != null || parentViewModel?.chosenSlotFromSlots != null) return
            parentViewModel?.chosenDayFromSlots = meeting?.startDate

            val start: String? = it.getDisplayStartTimeForBilateral()
            val end: String? = it.getDisplayEndTimeForBilateral()
            if (start == null || end == null) return

            parentViewModel?.chosenSlotFromSlots = TimeSlot(start, end)
        }
    }

    private fun setupDateAndTimePickers(shouldNavigateBackIfNoSlotsAvailable: Boolean) {
        dateChosenTv = view?.findViewById(R.id.day_chosen_textview)
        timeChosenTv = view?.findViewById(R.id.time_chosen_textview)
        datePicker = view?.findViewById(R.id.date_picker)

        // The old picker is hidden and removed. A new one is added with the same id and centred,
        // so later findViewById calls find it.
        if (shouldRecreateDatePicker) {
            val container: FrameLayout? =
                view?.findViewById(R.id.date_and_time_picker_container)

            datePicker?.visibility = View.GONE
            container?.removeView(this.datePicker)
            datePicker = null
            datePicker = DatePicker(requireContext()).also { it.id = R.id.date_picker }
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER_HORIZONTAL

            container?.addView(datePicker, params)
        }

        timePicker = view?.findViewById(R.id.time_picker)

        dateChosenTv?.setOnClickListener {
            datePicker?.visibility = View.VISIBLE
            timePicker?.visibility = View.GONE
        }

        when {
            parentViewModel?.isBookARoomMeetingSwitchSelected == true ||
                (viewModel.meeting?.type != null && viewModel.meeting?.type != "Meeting Request") ->
                timeChosenTv?.setOnClickListener {
                    timePicker?.visibility = View.GONE
                    view?.findViewById<ScrollView>(R.id.scrollview_meeting_request_chose_date_time)
                        ?.scrollTo(0, 600)
                }
            else -> {
                timeChosenTv?.setOnClickListener {
                    datePicker?.visibility = View.GONE
                    timePicker?.visibility = View.VISIBLE
                }
            }
        }
        timeChosenTv?.text = parentViewModel?.chosenSlotFromSlots?.startTime
        dateChosenTv?.text = parentViewModel?.getChosenDateFromSlotsDisplayed()

        // A chosen day configures the pickers. Without one, the code either warns and leaves, or
        // starts loading, depending on the argument.
        val chosenDay = parentViewModel?.chosenDayFromSlots
        if (chosenDay != null) {
            val progressBar = view?.findViewById<View>(R.id.progressBar)
            progressBar?.visibility = View.GONE

            // The parts come back as strings. DatePicker months are zero-based, so month 3 is
            // passed as 2.
            parentViewModel?.getYearMonthDayFromChosenDateFromSlotsDay(chosenDay)?.let { yearMonthDay ->
                val year = yearMonthDay.first.toInt()
                val month = yearMonthDay.second.toInt()
                val day = yearMonthDay.third.toInt()

                // The bounds limit the picker to the span of days that have slots.
                parentViewModel?.getMinDateFromTimeSlots()?.let { datePicker?.minDate = it.time }
                parentViewModel?.getMaxDateFromTimeSlots()?.let { datePicker?.maxDate = it.time }

                datePicker?.init(
                    year,
                    month - 1,
                    day,
                    object : DatePicker.OnDateChangedListener {
                        override fun onDateChanged(
                            view: DatePicker?,
                            year: Int,
                            month: Int,
                            dayOfMonth: Int
                        ) {
                            // Rebuilds a zero-padded yyyy-MM-dd string. For example, picker month
                            // 2 with day 7 becomes "...-03-07". Fixed width lets the plain string
                            // comparison below order the dates correctly.
                            val localMonth = month + 1
                            val formatedDate =
                                year.toString() + "-" + (if (localMonth < 10) "0$localMonth" else "" + localMonth) + "-" + if (dayOfMonth < 10) "0$dayOfMonth" else "" + dayOfMonth

                            val minDate = parentViewModel?.getMinDateFromTimeSlotsAsStringDay()
                            val maxDate = parentViewModel?.getMaxDateFromTimeSlotsAsStringDay()

                            // Without both bounds the change is ignored. A date outside the bounds
                            // is also not stored, though the picker keeps showing it.
                            if (minDate == null || maxDate == null) return

                            if (formatedDate <= maxDate && formatedDate >= minDate
                            ) {
                                parentViewModel?.chosenDayFromSlots = formatedDate
                                refreshScreenOnDateChange()
                            }
                        }
                    }
                )
            }

            // The typed start is shown at once. A slot is stored only when a duration is known
            // from the shared view model or the meeting.
            timePicker?.setOnTimeChangedListener { view, hourOfDay, minute ->
                val h = if (hourOfDay < 10) "0$hourOfDay" else "" + hourOfDay
                val m = if (minute < 10) "0$minute" else "" + minute
                val start = "$h:$m"

                timeChosenTv?.text = start

                val duration = (parentViewModel?.duration ?: meeting?.duration)?.toInt() ?: return@setOnTimeChangedListener
                // The end minute wraps modulo 60 and the hour moves on by the whole hours in the
                // start minute plus the duration. For example, 10:45 with a duration of 30 gives
                // 75 % 60 = 15 and 75 / 60 = 1, so the end is 11:15.
                val endTotalMinutes = (minute + duration) % 60
                // Wraps past midnight without changing the day. For example, 23:50 with 30 minutes
                // gives 80, so the end minute is 20 and the end hour is (23 + 1) % 24 = 0, giving
                // "00:20".
                var endHours = (hourOfDay + (minute + duration) / 60) % 24
                if (endHours == 24) endHours = 0
                val endH = if (endHours < 10) "0$endHours" else "" + endHours
                val endM = if (endTotalMinutes < 10) "0$endTotalMinutes" else "" + endTotalMinutes

                val end = "$endH:$endM"

                parentViewModel?.chosenSlotFromSlots = TimeSlot(start, end)
                parentViewModel?.updateStartDateInBilateralCreator()
            }
        } else {
            if (shouldNavigateBackIfNoSlotsAvailable) {
                // Display alert only once
                if (!dialogAlreadyDisplayed) {
                    dialogAlreadyDisplayed = true
                    displayAlertWithTitleAndAction(
                        requireContext(),
                        "No timeslots available. Please try again later"
                    ) {
                        activity?.supportFragmentManager?.popBackStack()
                    }
                }
            } else {
                // Loading path: show progress and mark the picker for rebuilding. The meeting's
                // own time is seeded before the request, and the result arrives through the
                // observer set in onViewCreated.
                shouldRecreateDatePicker = true
                val progressBar = view?.findViewById<View>(R.id.progressBar)
                progressBar?.visibility = View.VISIBLE
                setupMeetingTimeAsCurrentSlotIfProposeNewTime()
                loadTimeSlotsIfNeeded()
            }
        }
    }

    private fun loadTimeSlotsIfNeeded() {
        // Needs the current event id, the signed-in user id, the other participant and a duration.
        // If any is missing, no request is made and the progress bar stays visible.
        val event = CurrentEvent.load()
        val eventId = event?.id
        val myUserId = User.getCurrent()?.id

        var participantId: String? = null
        var duration: String? = null

        if (meeting == null) {
            // new bilateral
            participantId = parentViewModel?.guest?.id
            duration = parentViewModel?.duration
        } else {
            // existing bilateral
            participantId =
                meeting?.roles?.firstOrNull { role -> role.type == "With" }?.constituentId
            if (participantId == myUserId) {
                participantId =
                    meeting?.roles?.firstOrNull { role -> role.type == "Hosted by" }?.constituentId
            }
            duration = meeting?.duration
        }

        if (eventId == null || myUserId == null || participantId == null || duration == null) return

        parentViewModel?.getBilateralInfo(eventId, myUserId, participantId, duration)
    }

    /**
     * Called after an in-range date change. It updates the label, reloads the slots for the new
     * day and pushes the new start date.
     */
    private fun refreshScreenOnDateChange() {
        dateChosenTv?.text = parentViewModel?.getChosenDateFromSlotsDisplayed()
        setupTimeSlotsRecyclerView()
        parentViewModel?.updateStartDateInBilateralCreator()
    }

    private fun setupTimeSlotsRecyclerView() {
        val container = view?.findViewById<View>(R.id.time_slots_full_container)

        // The slot list appears only for "Bilateral Meeting" items or when book-a-room is
        // selected; otherwise the whole container is hidden.
        if (meeting?.type != "Bilateral Meeting" && parentViewModel?.isBookARoomMeetingSwitchSelected != true) {
            container?.visibility = View.GONE
            return
        }

        container?.visibility = View.VISIBLE
        val recyclerView = view?.findViewById<RecyclerView>(R.id.time_slots_recyclerview)
        recyclerView?.visibility = View.VISIBLE
        // Vertical scrolling is turned off, along with nested scrolling below, so the list lays
        // out fully inside the outer ScrollView.
        recyclerView?.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        recyclerView?.isNestedScrollingEnabled = false
        recyclerView?.setHasFixedSize(true)
        setupTimeSlotsAdapter()
    }

    private fun setupTimeSlotsAdapter() {
        val recyclerView: RecyclerView? = view?.findViewById(R.id.time_slots_recyclerview)

        // Returns early, leaving any existing adapter unchanged, when the container or the per-day
        // slot map is missing or empty.
        if (parentViewModel?.bilateralContainer == null) return
        val allSlotsPerDays = parentViewModel?.allSlotsPerDays
        if (allSlotsPerDays == null || allSlotsPerDays.isEmpty()) return
        val sortedDays = ArrayList(allSlotsPerDays.keys)
        sortedDays.sort()

        if (sortedDays.isEmpty()) return

        val selectedDay = parentViewModel?.chosenDayFromSlots
        val selectedSlot = parentViewModel?.chosenSlotFromSlots
        // If the chosen day has no entry, mappedData is null. On first setup no adapter is
        // attached; an existing adapter gets null data.
        val mappedData = allSlotsPerDays[selectedDay]

        // An existing adapter is reused across rebuilds, and only its data and selection are
        // replaced.
        val adapter = recyclerView?.adapter as? TimeSlotsAdapter
        if (adapter == null) {
            recyclerView?.adapter = mappedData?.let {
                object : TimeSlotsAdapter(selectedSlot, it) {
                    /**
                     * Stores the slot, shows its start and moves the check mark. A new request,
                     * with no meeting in the view model, then closes the screen straight away.
                     */
                    override fun onTimeSlotClick(timeSlot: TimeSlot) {
                        parentViewModel?.chosenSlotFromSlots = timeSlot
                        timeChosenTv?.text = timeSlot.startTime.toString()
                        setSelectedSlot(timeSlot)
                        parentViewModel?.updateStartDateInBilateralCreator()
                        if (viewModel.meeting == null) {
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }
                }
            }
        } else {
            adapter.setData(mappedData)
            adapter.setSelectedSlot(selectedSlot)
        }
    }

    /**
     * Subclasses supply onTimeSlotClick. The selected slot is held here so rows can show or hide
     * their check mark.
     */
    abstract class TimeSlotsAdapter(
        private var selectedSlot: TimeSlot?,
        data: ArrayList<TimeSlot>
    ) :
        RecyclerViewArrayListAdapter<TimeSlot, TimeSlotsAdapter.TimeSlotsViewHolder>(data) {

        /**
         * Refreshes every row so the check mark moves from the old slot to the new one.
         */
        fun setSelectedSlot(newValue: TimeSlot?) {
            selectedSlot = newValue
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSlotsViewHolder {
            return TimeSlotsViewHolder(
                with(ToplinkUtils) {
                    parent.inflate(R.layout.meeting_time_slot_list_item)
                }
            )
        }

        abstract fun onTimeSlotClick(timeSlot: TimeSlot)

        override fun onBindViewHolder(holder: TimeSlotsViewHolder, position: Int) {
            data?.let {
                val slot = it[position] ?: return
                holder.name.text = "${slot.startTime} - ${slot.endTime}"
                // Slots match by equal start and end strings, not by object identity, so a
                // TimeSlot rebuilt from the meeting still highlights its row.
                holder.check.visibility =
                    if (selectedSlot?.startTime == slot.startTime && selectedSlot?.endTime == slot.endTime) View.VISIBLE else View.GONE
                holder.itemView.setOnClickListener {
                    onTimeSlotClick(slot)
                    notifyItemChanged(position)
                }
            }
        }

        class TimeSlotsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val name: TextView = itemView.findViewById(R.id.time_slot_textview_list_item)
            val check: ImageView = itemView.findViewById(R.id.check)

        }
    }

    /**
     * Holds the meeting and the revert snapshot for this screen. revertSnapshotTaken keeps
     * onViewCreated from taking the snapshot twice.
     */
    class ChooseDateViewModel : BaseLiveViewModel() {
        var meeting: Toplink.AgendaItem? = null
        var chosenSlotFromSlotsToRevertIfNeeded: TimeSlot? = null
        var chosenDayFromSlotsToRevertIfNeeded: String? = null
        var revertSnapshotTaken = false
    }

    /**
     * Restores the day and slot captured on first view creation, pushes them back to the start
     * date, then pops this screen.
     */
    fun revertBackChangesIfUserDoestSaveThem() {
        parentViewModel?.chosenDayFromSlots = viewModel.chosenDayFromSlotsToRevertIfNeeded
        parentViewModel?.chosenSlotFromSlots = viewModel.chosenSlotFromSlotsToRevertIfNeeded
        parentViewModel?.updateStartDateInBilateralCreator()
        activity?.supportFragmentManager?.popBackStack()
    }

}
