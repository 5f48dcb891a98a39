/*
 * Holds the state shared by the bilateral-meeting screens. Meeting details, available rooms,
 * format, selected guest and creator live in LiveData, while room, slots, delegation, duration,
 * timezone and venues are plain fields that screens read and write directly. The service calls run
 * inside executeAsync blocks and use postValue to publish either a result or the caught exception
 * on a paired error LiveData. The observe methods attach fragment observers to these. Guest clicks
 * move guests between the selected and unselected lists, and allDelegation flattens both lists
 * with header markers for display.
 */
package com.galnotro.maa.ui.fragments.events

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import java.util.Hashtable

class BilateralContainerViewModel : BaseLiveViewModel() {

    /**
     * Type of bilateral meetings:
     * Only physical and virtual supported.
     */
    enum class Format {
        VIRTUAL,
        PHYSICAL
    }


    /**
     * All the live data here
     */
    internal val ldBilateralContainer = MutableLiveData<Toplink.BilateralDetailsContainer>()
    /**
     * Filled only by getAvailableBilateralRooms; when that call fails, the exception goes to
     * ldAvailableRoomsError instead.
     */
    private var ldAvailableRooms =
        MutableLiveData<Array<Toplink.BilateralRoom>>()
    private val ldFormat = MutableLiveData<Format>()
    private val ldSelectedGuest = MutableLiveData<Toplink.BilateralGuest>()
    private val ldBilateralCreator = MutableLiveData<BilateralCreator>()


    /**
     * In case of an error while loading, use this as live data
     */
    private val ldAvailableRoomsError = MutableLiveData<Exception>()
    /**
     * Receives the exception when getBilateralInfo fails, so observers of ldBilateralContainer
     * keep its previous value.
     */
    internal val ldLoadBilateralDetailsError = MutableLiveData<Exception>()


    /**
     * All the local variables to be shared between the screens
     */
    var selectedRoom: Toplink.BilateralRoom? = null
    var allSlotsPerDays: HashMap<String, ArrayList<TimeSlot>>? = null
    var indexedContributors: ArrayList<Any>? = null
    /**
     * The stored list itself, not a copy: changes made by the caller change this state, and a
     * list set here is mutated by later clicks.
     */
    var selectedDelegation = ArrayList<Toplink.BilateralGuest>()
    var unselectedDelegation = ArrayList<Toplink.BilateralGuest>()
    var duration: String? = null
        set(duration) {
            if (field != duration)
                field = duration
        }
    var timezone: String? = null
    /**
     * Maps venue_id to venue_name, filled once by getAvailableBilateralRooms.
     */
    var venues: Hashtable<String, String>? = null


    /**
     * Builds a new list on every read, with marker entries as headers. Example: selected empty and
     * unselected [A, B] gives [NONE_SELECTED_HEADER, A, B]. Selected [A] and unselected [B] gives
     * [SELECTED_DELEGATION_HEADER, A, UNSELECTED_DELEGATION_HEADER, B]. When both lists are empty,
     * the result is just [EMPTY_CONTENT].
     */
    val allDelegation: ArrayList<Toplink.BilateralGuest>
        get() {
        val data = ArrayList<Toplink.BilateralGuest>()

        if (selectedDelegation.isEmpty() && unselectedDelegation.isEmpty())
            data.add(Toplink.BilateralGuest.EMPTY_CONTENT)
        else if (selectedDelegation.isEmpty()) {
            data.add(Toplink.BilateralGuest.NONE_SELECTED_HEADER)
            data.addAll(unselectedDelegation)
        } else {
            data.add(Toplink.BilateralGuest.SELECTED_DELEGATION_HEADER)
            data.addAll(selectedDelegation)
            if (unselectedDelegation.isNotEmpty()) {
                data.add(Toplink.BilateralGuest.UNSELECTED_DELEGATION_HEADER)
                data.addAll(unselectedDelegation)
            }
        }

        return data
    }


    var format: Format?
        get() = ldFormat.value
        set(format) {
            // Writing only on change keeps format observers from firing again for the same value;
            // setValue requires the main thread.
            if (ldFormat.value != format)
                ldFormat.value = format
        }


    val availableRooms get() = ldAvailableRooms.value


    var bilateralContainer: Toplink.BilateralDetailsContainer?
        get() = ldBilateralContainer.value
        set(container) {
            // Uses setValue, so unlike the async calls this must be set from the main thread.
            ldBilateralContainer.value = container
        }


    var bilateralCreator: BilateralCreator?
        get() = ldBilateralCreator.value
        set(creator) {
            ldBilateralCreator.value = creator
        }


    var selectedGuest: Toplink.BilateralGuest?
        get() = ldSelectedGuest.value
        set(guest) {
            ldSelectedGuest.value = guest
        }


    /**
     * Business logic
     */
    fun exchangeSelectedAndUnselectedForClickOnGuest(guest: Toplink.BilateralGuest) {
        // Membership is found with equals, so a guest found in neither list is treated as
        // unselected and ends up selected.
        if (selectedDelegation.contains(guest)) {
            selectedDelegation.remove(guest)
            unselectedDelegation.add(guest)
        } else {
            unselectedDelegation.remove(guest)
            selectedDelegation.add(guest)
        }
    }

    fun loadBilateralDetails(bilateralId: String?) {
        executeAsync {
        }
    }


    /**
     * Bilateral service request calls
     */
    fun getBilateralInfo(
        eventId: String,
        hostId: String,
        guestId: String,
        duration: String
    ) {
        executeAsync {
            try {
                EventsServiceManager.instance.getBilateralMeetingInfo(eventId, hostId, guestId, duration).let {
                    ldBilateralContainer.postValue(it)
                }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                // Posted rather than thrown, so the failure reaches the screen through the error
                // observer.
                ldLoadBilateralDetailsError.postValue(e)
            }
        }
    }

    /**
     * Business logic
     */
    fun fullRefreshForBilateralList() {
        executeAsync {
            try {

                // Failures here are only printed; nothing is posted to any observer.
                EventsServiceManager.instance.getMyAgenda()
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }


    /**
     * Observable calls
     */
    fun observeBilateralType(
        owner: LifecycleOwner,
        observer: (format: Format?) -> Unit
    ) {
        // Clearing this owner's observers first means repeated calls leave a single observer,
        // whereas the other observe methods add one per call.
        ldFormat.removeObservers(owner)
        ldFormat.observe(owner, { format ->
            observer.invoke(format)
        })
    }


    fun observeBilateralDetailsContainer(
        owner: LifecycleOwner,
        observer: Observer<Toplink.BilateralDetailsContainer>,
        errorObserver: Observer<Exception>
    ) {
        ldBilateralContainer.observe(owner, observer)
        ldLoadBilateralDetailsError.observe(owner, errorObserver)
    }


    fun observeAvailableRooms(
        owner: LifecycleOwner,
        observer: Observer<Array<Toplink.BilateralRoom>>,
        errorObserver: Observer<Exception>
    ) {
        ldAvailableRooms.observe(owner, observer)
        ldAvailableRoomsError.observe(owner, errorObserver)
    }


    fun getAvailableBilateralRooms(
        hostId: String,
        guestId: String,
        durationInMinutes: String,
        sessionStart: String
    ) {
        executeAsync {
            try {
                // The table is assigned before querying, so a query that fails midway leaves a
                // partial or empty map that later calls will not reload.
                if (venues == null) {
                    venues = Hashtable()

                    val columns =
                        arrayOf("_id", "venue_id", "venue_name")
                    val selection = ""
                    // The argument binds to the placeholder of the order clause
                    val selectionArgs: Array<String> = arrayOf("true")
                    // Rows whose venue_primary equals the bound value get key 0; SQLite sorts
                    // integers before text, so they come first and the rest follow by name.
                    val orderBy =
                        "CASE WHEN venue_primary = ? THEN 0 ELSE venue_name END"

                    val cursor = DbProvider.getInstance()
                        .query(
                            false,
                            "venue",
                            columns,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            orderBy,
                            null
                        )
                    try {
                        while (cursor.moveToNext()) {
                            val venueName =
                                cursor.getString(cursor.getColumnIndex("venue_name"))
                            val venueId =
                                cursor.getString(cursor.getColumnIndex("venue_id"))
                            // Hashtable rejects a null key or value with an exception, which the
                            // silent catch below absorbs, ending the loop early.
                            venues!!.put(venueId, venueName)
                        }
                    } catch (e: java.lang.Exception) {
                        //keep silent
                    } finally {
                        // Closes the cursor even when reading a row throws.
                        cursor.close()
                    }
                }

                // Runs after the venue table is ready, so room results can be shown with venue
                // names.
                EventsServiceManager.instance
                    .getAvailableBilateralRooms(hostId, guestId, durationInMinutes, sessionStart)
                    .let {
                        ldAvailableRooms.postValue(it)
                    }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldAvailableRoomsError.postValue(e)
            }
        }
    }


    fun observeGuest(
        owner: LifecycleOwner,
        observer: Observer<Toplink.BilateralGuest>
    ) {
        ldSelectedGuest.observe(owner, observer)
    }


    fun observeBilateralCreator(
        owner: LifecycleOwner,
        observer: Observer<BilateralCreator>
    ) {
        ldBilateralCreator.observe(owner, observer)
    }
}
