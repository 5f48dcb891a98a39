/*
 * Holds the state of a meeting-request form built on bilateral slot data: the guest, the chosen
 * day and slot, the duration, the format, the room choice and the resulting start and end
 * timestamps. getBilateralInfo fetches a bilateral details container in the background and posts
 * it to LiveData. calculateSlotsPerDay then groups the container's slots by day into "HH:mm"
 * TimeSlot pairs, picks a default day and slot, and fills startTimeWithTimezone and
 * endTimeWithTimezone. The request type comes from the confirmed flag, the selected room and the
 * book-a-room switch, and it decides how those timestamps are built. Rooms come from one of two
 * service calls and share one LiveData with an error companion.
 */
package com.galnotro.maa.ui.fragments.events

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.print
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink.BilateralDetailsContainer
import com.galnotro.maa.data.toplink.Toplink.BilateralRoom
import com.galnotro.maa.data.toplink.Toplink.BilateralSlot
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.events.MeetingRequestCreateFragment.MeetingRequestType.bilateralMeeting
import com.galnotro.maa.ui.fragments.events.MeetingRequestCreateFragment.MeetingRequestType.bilateralRequest
import com.galnotro.maa.ui.fragments.events.MeetingRequestCreateFragment.MeetingRequestType.meetingRequest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable

/**
 * LiveData fields are observed by the UI through the observe* methods. The plain vars are form
 * state that notify nobody when they change.
 */
class MeetingRequestViewModel : BaseLiveViewModel() {

    enum class Format {
        VIRTUAL,
        PHYSICAL
    }

    /**
     * Written with setValue through bilateralContainer or with postValue from getBilateralInfo.
     * The bilateralContainer getter reads .value, so a posted container becomes visible only after
     * the main thread dispatches it.
     */
    val ldBilateralContainer = MutableLiveData<BilateralDetailsContainer?>()
    val ldLoadBilateralDetailsError = MutableLiveData<Exception>()
    /**
     * Filled by either getAvailableBilateralRooms or getAvailableMeetingRoomsFreeLocation;
     * whichever posts last wins. availableRooms reads its current value.
     */
    private val ldAvailableRooms = MutableLiveData<Array<BilateralRoom>>()
    private val ldAvailableRoomsError = MutableLiveData<Exception>()
    private val ldFormat = MutableLiveData<Format>()

    /**
     * Maps a day string, the first 10 characters of a slot start, to that day's slots. It is
     * rebuilt whole by each calculateSlotsPerDay call.
     */
    private var allSlotsPerDaysBacking: HashMap<String, ArrayList<TimeSlot>>? = null
    var allSlotsPerDays: HashMap<String, ArrayList<TimeSlot>>?
        get() = allSlotsPerDaysBacking
        set(value) {
            allSlotsPerDaysBacking = value
        }
    /**
     * Expected in "yyyy-MM-dd" form, because getChosenDateFromSlotsDisplayed parses it with that
     * pattern and calculateSlotsPerDay fills it from allSlotsPerDays keys.
     */
    var chosenDayFromSlots: String? = null
        set(value) {
            Utils.logInfo("New value set will be $value")
            field = value
        }

    /**
     * Parses the chosen day with "yyyy-MM-dd", then reuses the same formatter with "dd MMM yyyy",
     * so the month shows as a locale-dependent short name. Returns null when no day is chosen or
     * parsing fails.
     */
    fun getChosenDateFromSlotsDisplayed(): String? {
        chosenDayFromSlots?.let {
            return runCatching {
                val dateStringFormatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                val dateAsDate = dateStringFormatter.parse(it)
                dateStringFormatter.applyPattern("dd MMM yyyy")
                return@runCatching dateStringFormatter.format(dateAsDate)
            }.getOrNull()
        }
        return null
    }

    var chosenSlotFromSlots: TimeSlot? = null
    var guest: Member? = null
    var isConfirmedSelected = false
    var venues: Hashtable<String, String>? = null
    var duration: String? = null
        set(value) {
            if(field != value) {
                field = value
            }
        }
    var timezone: String? = null
    var startTimeWithTimezone: String? = null
    var endTimeWithTimezone: String? = null

    /**
     * Reads the timezone of the current event, not the timezone field of this class.
     */
    fun getTimezoneText(): String {
        val timezone = CurrentEvent.load()?.timezone
        return App.instance.getString(R.string.timezone_header_text, timezone)
    }

    var delegates: ArrayList<Member> = arrayListOf()

    var indexedContributors: ArrayList<Any>? = null

    /**
     * Backed by ldFormat. The setter skips equal values so observers are not notified again, and
     * it uses setValue, so it must be called on the main thread.
     */
    var format: Format?
        set(value) {
            if (ldFormat.value != value) ldFormat.value = value
        }
        get() = ldFormat.value

    val availableRooms: Array<BilateralRoom>?
        get() = ldAvailableRooms.value

    /**
     * A linear scan compares start strings as text. That order is chronological only because
     * starts share the fixed-width "yyyy-MM-ddTHH:mm:ss" shape: for two starts on one day at 09:20
     * and 08:20, the 08:20 slot wins. A null start compares as "" and so becomes the minimum,
     * which makes the result null. The winner's first 10 characters are returned.
     */
    fun getMinDateFromTimeSlotsAsStringDay(): String? {
        val bilateralTimeslots = bilateralContainer?.timeslots
        var min = if (bilateralTimeslots.isNullOrEmpty()) {
            null
        } else {
            var minValue: String = bilateralTimeslots.first().start ?: ""
            var minDate: BilateralSlot = bilateralTimeslots.first()
            for (i in 1..bilateralTimeslots.lastIndex) {
                val value = bilateralTimeslots[i].start ?: ""
                if (minValue > value) {
                    minValue = value
                    minDate = bilateralTimeslots[i]
                }
            }
            minDate.start
        }
        return min?.let { getBilateralDateFromString(it) }
    }

    /**
     * Mirrors the minimum scan with a greater-than comparison. Null starts count as "" and never
     * replace a non-empty maximum.
     */
    fun getMaxDateFromTimeSlotsAsStringDay(): String? {
        val bilateralTimeslots = bilateralContainer?.timeslots
        var max = if (bilateralTimeslots.isNullOrEmpty()) {
            null
        } else {
            var maxValue: String = bilateralTimeslots.first().start ?: ""
            var maxDate: BilateralSlot = bilateralTimeslots.first()
            for (i in 1..bilateralTimeslots.lastIndex) {
                val value = bilateralTimeslots[i].start ?: ""
                if (maxValue < value) {
                    maxValue = value
                    maxDate = bilateralTimeslots[i]
                }
            }
            maxDate.start
        }
        return max?.let { getBilateralDateFromString(it) }
    }

    /**
     * Runs the same minimum scan and parses the winning start with "yyyy-MM-dd'T'HH:mm:ss". parse
     * reads only that prefix, so any offset after the seconds is ignored and the time is read in
     * the formatter's default zone. With no slots, parse(null) throws, and runCatching turns that
     * into null.
     */
    fun getMinDateFromTimeSlots(): Date? {
        return runCatching {
            val bilateralTimeslots = bilateralContainer?.timeslots
            var min = if (bilateralTimeslots.isNullOrEmpty()) {
                null
            } else {
                var minValue: String = bilateralTimeslots.first().start ?: ""
                var minDate: BilateralSlot = bilateralTimeslots.first()
                for (i in 1..bilateralTimeslots.lastIndex) {
                    val value = bilateralTimeslots[i].start ?: ""
                    if (minValue > value) {
                        minValue = value
                        minDate = bilateralTimeslots[i]
                    }
                }
                minDate.start
            }
            SimpleDateFormat(
                /* pattern = */ "yyyy-MM-dd'T'HH:mm:ss",
                /* locale = */ LocaleUtils.locale
            ).parse(min)
        }.getOrNull()
    }

    /**
     * Same as getMinDateFromTimeSlots, but with the maximum start. A failure at any point yields
     * null.
     */
    fun getMaxDateFromTimeSlots(): Date? {
        return runCatching {
            val bilateralTimeslots = bilateralContainer?.timeslots
            var max = if (bilateralTimeslots.isNullOrEmpty()) {
                null
            } else {
                var maxValue: String = bilateralTimeslots.first().start ?: ""
                var maxDate: BilateralSlot = bilateralTimeslots.first()
                for (i in 1..bilateralTimeslots.lastIndex) {
                    val value = bilateralTimeslots[i].start ?: ""
                    if (maxValue < value) {
                        maxValue = value
                        maxDate = bilateralTimeslots[i]
                    }
                }
                maxDate.start
            }
            SimpleDateFormat(
                /* pattern = */ "yyyy-MM-dd'T'HH:mm:ss",
                /* locale = */ LocaleUtils.locale
            ).parse(max)
        }.getOrNull()
    }

    /**
     * The setter uses setValue, so it is main-thread only. Background code posts to
     * ldBilateralContainer instead.
     */
    var bilateralContainer: BilateralDetailsContainer?
        get() = ldBilateralContainer.value
        set(value) {
            ldBilateralContainer.value = value
        }

    /**
     * For a plain meeting request, the caller's "HH:mm" start time is combined with the tail of
     * the first slot's start. For a start shaped like "yyyy-MM-ddTHH:mm:ss+01:00", substring(16)
     * is ":00+01:00", so "10:00" becomes "<date>T10:00:00+01:00". The try block yields Unit, so
     * the fallback runs only when there is no first slot or it has no start. A start shorter than
     * 16 characters throws, gets printed, and leaves the result null.
     */
    fun getStartDateTimeWithTimezone(
        date: String,
        startTime: String,
        requestType: MeetingRequestCreateFragment.MeetingRequestType
    ): String? {
        var result: String? = null
        if(requestType == meetingRequest) {
            bilateralContainer?.timeslots?.firstOrNull()?.start?.let {
                try {
                    val timezone = it.substring(16)
                    result = "${date}T${startTime}$timezone"
                } catch (e: Exception) {
                    e.print()
                }
            } ?: kotlin.run {
                // Without a slot to take the offset from, a fixed +02:00 offset is used
                result = "${date}T${startTime}:00+02:00"
            }
        } else {
            // For the bilateral types the slot's own start string is returned unchanged: the first
            // slot whose start begins with the date, "T" and the "HH:mm" time. With no match the
            // result is null.
            bilateralContainer?.timeslots?.forEach { item ->
                if(item.start?.startsWith("${date}T${startTime}") == true) {
                    return item.start
                }
            }
        }
        return result
    }

    /**
     * Works like getStartDateTimeWithTimezone, but the tail is taken from the first slot's end,
     * and the bilateral branch matches on slot ends rather than starts.
     */
    fun getEndDateTimeWithTimezone(
        date: String,
        endTime: String,
        requestType: MeetingRequestCreateFragment.MeetingRequestType
    ): String? {
        var result: String? = null
        if(requestType == meetingRequest) {
            bilateralContainer?.timeslots?.firstOrNull()?.end?.let {
                try {
                    val timezone = it.substring(16)
                    result = "${date}T${endTime}$timezone"
                } catch (e: Exception) {
                    e.print()
                }
            } ?: kotlin.run {
                result = "${date}T${endTime}:00+02:00"
            }
        } else {
            bilateralContainer?.timeslots?.forEach { item ->
                if(item.end?.startsWith("${date}T${endTime}") == true) {
                    return item.end
                }
            }
        }
        return result
    }

    /**
     * Needs a chosen day and a chosen slot. If either is missing, the previous timestamps stay
     * unchanged. The request type is read at call time, so a later change to the switch or the
     * room needs another call to take effect.
     */
    fun updateStartDateInBilateralCreator() {
        val date = chosenDayFromSlots ?: return
        val startTime = chosenSlotFromSlots?.startTime ?: return
        val endTime = chosenSlotFromSlots?.endTime ?: return
        startTimeWithTimezone = getStartDateTimeWithTimezone(date, startTime, getMeetingRequestTypeAtThisMoment())
        endTimeWithTimezone = getEndDateTimeWithTimezone(date, endTime, getMeetingRequestTypeAtThisMoment())
    }

    /**
     * Precedence: a confirmed meeting with a selected room comes first, then the book-a-room
     * switch, and plain meetingRequest otherwise.
     */
    fun getMeetingRequestTypeAtThisMoment() : MeetingRequestCreateFragment.MeetingRequestType {
      return if(isConfirmedSelected && selectedRoom != null) bilateralMeeting else if(isBookARoomMeetingSwitchSelected) bilateralRequest else meetingRequest
    }

    /**
     * && binds tighter than ||, so "bilateral" covers exactly the two bilateral types chosen by
     * getMeetingRequestTypeAtThisMoment.
     */
    fun getMeetingRequestToTrack(): String {
        return if (isConfirmedSelected && selectedRoom != null || isBookARoomMeetingSwitchSelected) "bilateral" else "meeting request"
    }

    /**
     * Posts an empty array only when rooms are present, which avoids a redundant notification.
     * selectedRoom clears at once, while the observed room list clears once the post is
     * dispatched.
     */
    fun clearAvailableRoomsWhenParametersChange() {
        availableRooms?.let {
            if(it.isNotEmpty()) {
                ldAvailableRooms.postValue(arrayOf())
            }
        }
        selectedRoom = null
    }

    /**
     * The switch simply mirrors the current profile's bilateral-request permission, overriding any
     * earlier user choice.
     */
    fun updateSwitchBookAMeetingRoomDefaultValueWhenGuestChanged() {
        if(canBookAMeetingRoom()) {
            isBookARoomMeetingSwitchSelected = true
        } else {
            isBookARoomMeetingSwitchSelected = false
        }
    }

    fun canBookAMeetingRoom() : Boolean {
        return Profile.load()?.hasBilateralRequestPermission() == true
    }

    /**
     * Rooms and the switch are reset first in every case. The reload happens only when asked for
     * and when the event, user, guest id and duration are all present; otherwise it is skipped
     * silently.
     */
    fun guestHasChanged(shouldReloadBilateralInfo: Boolean) {
        clearAvailableRoomsWhenParametersChange()
        updateSwitchBookAMeetingRoomDefaultValueWhenGuestChanged()
        if(shouldReloadBilateralInfo) {
            val eventId = CurrentEvent.load()?.id ?: return
            val hostId = User.current?.id ?: return
            val guestId = guest?.id ?: return
            val duration = duration ?: return
            getBilateralInfo(eventId, hostId, guestId, duration)
        }
    }

    var selectedRoom: BilateralRoom? = null

    var isBookARoomMeetingSwitchSelected = false

    fun getIsBookARoomMeetingSwitchSelected(): Boolean = isBookARoomMeetingSwitchSelected

    fun setIsBookARoomMeetingSwitchSelected(newValue: Boolean) {
        isBookARoomMeetingSwitchSelected = newValue
    }

    private fun mockTimeSlots() {
        val results = arrayListOf<BilateralSlot>()
        for(day in 0..9) {
            val slot = BilateralSlot()
            slot.start = "2021-10-12T0${day}:20:00"
            slot.end = "2021-10-12T0${day}:50:00"
            results.add(slot)
        }
        for(day in 0..9) {
            val slot = BilateralSlot()
            slot.start = "2021-10-11T0${day}:20:00"
            slot.end = "2021-10-11T0${day}:50:00"
            results.add(slot)
        }
        for(day in 0..9) {
            val slot = BilateralSlot()
            slot.start = "2021-10-10T0${day}:20:00"
            slot.end = "2021-10-10T0${day}:50:00"
            results.add(slot)
        }
        bilateralContainer?.timeslots = results.toTypedArray()
    }

    /**
     * First collects the distinct day prefixes of the slot starts, using the map as a set. Then,
     * for each day, it keeps the slots whose start contains that day and converts their start and
     * end to "HH:mm". Slots with a null start or end are dropped. For three slots, two on day A
     * and one on day B, the result is A to two TimeSlots and B to one, in container order.
     */
    fun calculateSlotsPerDay() {
        val days = hashMapOf<String, String>()
        bilateralContainer?.let { container ->
            container.timeslots?.also { timeslots ->
                timeslots.forEach { slot ->
                    slot.start?.let {
                        val bilateralDate = getBilateralDateFromString(it)
                        if(bilateralDate != null) {
                            days[bilateralDate] = bilateralDate
                        }
                    }
                }
                val slots = hashMapOf<String, ArrayList<TimeSlot>>()
                days.values.forEach { item ->
                    val itemSlots = arrayListOf<TimeSlot>()
                    timeslots.forEach { slot ->
                        if(slot.start?.contains(item) == true) {
                            val start = slot.start?.let { getBilateralTimeFromString(it) }
                            if(start != null) {
                                val end = slot.end?.let { getBilateralTimeFromString(it) }
                                if(end != null) {
                                    itemSlots.add(
                                        TimeSlot(
                                            start, end
                                        )
                                    )
                                }
                            }
                        }
                    }
                    slots[item] = itemSlots
                }
                allSlotsPerDays = slots
                // The default is applied only when no day is chosen, so a user's choice survives
                // reloads. The lexicographically smallest key is the earliest day, and its first
                // slot becomes the chosen slot.
                if(chosenDayFromSlots == null) {
                    chosenDayFromSlots = allSlotsPerDays?.keys?.sorted()?.firstOrNull()
                    chosenDayFromSlots?.let {
                        chosenSlotFromSlots = allSlotsPerDays?.get(it)?.firstOrNull()
                    }
                }
            }
        }
        // Runs even with no container, in which case it uses whatever day and slot are already
        // chosen.
        updateStartDateInBilateralCreator()
    }

    /**
     * The completion is invoked inside the same executeAsync block right after postValue. Callers
     * therefore cannot rely on bilateralContainer already holding the new value. Errors go to
     * ldLoadBilateralDetailsError, and completion receives false.
     */
    fun getBilateralInfo(
        eventId: String,
        hostId: String,
        guestId: String,
        duration: String,
        completion: ((Boolean) -> Unit)? = null
    ) {
        executeAsync {
            try {
                ldBilateralContainer.postValue(EventsServiceManager.instance.getBilateralMeetingInfo(eventId, hostId, guestId, duration))
                completion?.invoke(true)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldLoadBilateralDetailsError.postValue(e)
                completion?.invoke(false)
            }
        }
    }
    /**
     * Expects a "yyyy-MM-dd" day and returns its three parts as strings. An input with fewer than
     * three dash-separated parts throws IndexOutOfBoundsException, which this catch does not
     * handle.
     */
    fun getYearMonthDayFromChosenDateFromSlotsDay(timeSlotDayOnly: String): Triple<String, String, String>? {
        return try {
            val split = timeSlotDayOnly.split("-")
            Triple(split[0], split[1], split[2])
        } catch (e: ParseException) {
            Utils.printStackTrace(e)
            null
        }
    }

    /**
     * A lenient-free contract is not set, so any parse failure simply becomes null through
     * runCatching.
     */
    fun getDateFromTimeSlot(timeSlotDayOnly: String): Date? {
        val formatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
        return runCatching {
            formatter.parse(timeSlotDayOnly)
        }.getOrNull()
    }

    /**
     * Calls getMyAgenda and discards the returned value; failures are only logged.
     */
    fun fullRefreshForBilateralList() {
        executeAsync {
            try {
                EventsServiceManager.instance.getMyAgenda()
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * Removes this owner's earlier observers first, so repeated calls leave a single format
     * observer per owner.
     */
    fun observeBilateralType(owner: LifecycleOwner, observer: (Format?) -> Unit) {
        ldFormat.removeObservers(owner)
        ldFormat.observe(owner, { observer.invoke(it) })
    }

    /**
     * No earlier observers are removed here, so each call adds another pair for the same owner.
     */
    fun observeBilateralDetailsContainer(
        owner: LifecycleOwner,
        observer: Observer<BilateralDetailsContainer?>,
        errorObserver: Observer<Exception>
    ) {
        ldBilateralContainer.observe(owner, observer)
        ldLoadBilateralDetailsError.observe(owner, errorObserver)
    }

    fun observeAvailableRooms(
        owner: LifecycleOwner,
        observer: Observer<Array<BilateralRoom>?>,
        errorObserver: Observer<Exception?>
    ) {
        ldAvailableRooms.observe(owner, observer)
        ldAvailableRoomsError.observe(owner, errorObserver)
    }

    /**
     * venues is filled once from the local venue table, mapping venue_id to venue_name, and a
     * repeated venue_id overwrites the earlier name. It is assigned before the query, so a failed
     * or partial read leaves it non-null and it is never read again. Any failure in the query or
     * the room request is posted to ldAvailableRoomsError.
     */
    fun getAvailableBilateralRooms( hostId: String, guestId: String, durationInMinutes: String, sessionStart: String) {
        executeAsync {
            try {
                if(venues == null) {
                    venues = Hashtable()
                    val columns = arrayOf(
                        "_id",
                        "venue_id",
                        "venue_name"
                    )
                    val selectionArgs = arrayOf(true.toString())
                    DbProvider.getInstance().query(
                        false,
                        "venue",
                        columns,
                        "",
                        selectionArgs,
                        null,
                        null,
                        "CASE WHEN venue_primary = ? THEN 0 ELSE venue_name END",
                        null
                    ).run {
                        try {
                            while (moveToNext())
                                venues?.put(
                                    getString(getColumnIndex("venue_id")),
                                    getString(getColumnIndex("venue_name"))
                                )
                        } catch (e: Exception) {
                            // Read errors are ignored; the venues read so far are kept
                        } finally {
                            close()
                        }
                    }
                }
                ldAvailableRooms.postValue(
                    EventsServiceManager.instance.getAvailableBilateralRooms(
                        hostId,
                        guestId,
                        durationInMinutes,
                        sessionStart
                    )
                )
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldAvailableRoomsError.postValue(e)
            }
        }
    }
    
    /**
     * Shares ldAvailableRooms and its error LiveData with getAvailableBilateralRooms, so observers
     * cannot tell which call produced a result.
     */
    fun getAvailableMeetingRoomsFreeLocation() {
        executeAsync {
            try {
                ldAvailableRooms.postValue(EventsServiceManager.instance.getRoomsForMeetingRequest())
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldAvailableRoomsError.postValue(e)
            }
        }
    }
    
    companion object {
        /**
         * Returns the first 10 characters, the "yyyy-MM-dd" part of a slot timestamp. A shorter
         * string throws.
         */
        fun getBilateralDateFromString(fromString: String): String {
            return fromString.substring(0, 10)
        }

        /**
         * Returns characters 11 to 15, the "HH:mm" after the 'T' in "yyyy-MM-ddTHH:mm:ss". A
         * shorter string throws.
         */
        fun getBilateralTimeFromString(fromString: String): String {
            return fromString.substring(11, 16)
        }
    }
}
