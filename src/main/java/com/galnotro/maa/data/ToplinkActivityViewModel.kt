/*
 * Runs the events screen's network calls on one background thread and hands their results to the
 * UI through LiveData. Callers subscribe with the observe methods or
 * checkForUpcomingOnlineMeeting, then start work with the load, update or save methods, and
 * results come back as LoaderPayload statuses or posted model objects. The single-thread executor
 * runs tasks one at a time in submission order, so a note update queued after a follow-up call
 * starts only once that call has finished. Feature flags are fetched once into a volatile array
 * that the isXxx checks read from any thread.
 */
package com.galnotro.maa.data

import android.annotation.SuppressLint
import android.app.Application
import android.os.AsyncTask
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.FeatureInfo
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ToplinkActivityViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Created in init and shut down in onCleared; after shutdown any further execute call is
     * rejected by the executor.
     */
    private val mExecutorService: ExecutorService
    val notificationsTabBarBadgeValue = MutableLiveData<Int>()
    private val ldFollowUpUrlResponse = MutableLiveData<LoaderPayload>()
    private val ldSessionNoteResponse = MutableLiveData<LoaderPayload>()
    private val ldParticipantNoteResponse = MutableLiveData<LoaderPayload>()
    private val ldSession = MutableLiveData<Toplink.Session>()
    private val ldEvent = MutableLiveData<Toplink.BaseEvent>()
    /**
     * Null means the flags are not loaded yet or the fetch failed, and every feature check then
     * answers false.
     */
    @Volatile
    private var features: Array<FeatureInfo>? = null

    fun executeAsync(task: () -> Unit) {
        mExecutorService.execute(task)
    }

    fun observeFollowUpUrl(owner: LifecycleOwner, observer: Observer<LoaderPayload>) {
        ldFollowUpUrlResponse.observe(owner, observer)
    }

    fun observeSessionNote(owner: LifecycleOwner, observer: Observer<LoaderPayload>) {
        ldSessionNoteResponse.observe(owner, observer)
    }

    fun observeParticipantNote(
        owner: LifecycleOwner,
        observer: Observer<LoaderPayload>
    ) {
        ldParticipantNoteResponse.observe(owner, observer)
    }

    /**
     * Posts STATUS_OK with the same Bundle even when the URL or method key is missing, because the
     * call is simply skipped; observers get their original arguments back either way.
     */
    fun loadDataForFollowUpUrl(args: Bundle) {
        mExecutorService.execute {
            try {
                val id = args.getString(SessionDetailFragment.Companion.FOLLOW_UP_URL)
                val method = args.getString(SessionDetailFragment.Companion.FOLLOW_UP_METHOD)
                if (id != null && method != null) {
                    EventsServiceManager.instance
                        .execute<Any>(id, method)
                }
                ldFollowUpUrlResponse.postValue(LoaderPayload(LoaderPayload.STATUS_OK, args))
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                if (e.error != null) {
                    // The error text is written into the caller's own Bundle, so the observer
                    // receives it inside the ERROR payload.
                    args.putString(SessionDetailFragment.Companion.FOLLOW_UP_ERROR_MESSAGE, e.error.toString())
                }
                ldFollowUpUrlResponse.postValue(LoaderPayload(LoaderPayload.STATUS_ERROR, args))
            }
        }
    }

    /**
     * A null Bundle or a missing id or note skips the request but still reports STATUS_OK.
     */
    fun updateSessionNote(args: Bundle?) {
        mExecutorService.execute {
            try {
                val sessionId = args?.getString(EventsActivity.SESSION_ID)
                val note = args?.getString(EventsActivity.NOTE)
                if (sessionId != null && note != null) {
                    EventsServiceManager.instance.updateSessionNote(sessionId, note)
                }
                ldSessionNoteResponse.postValue(LoaderPayload(LoaderPayload.STATUS_OK))
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                ldSessionNoteResponse.postValue(LoaderPayload(LoaderPayload.STATUS_ERROR))
            }
        }
    }

    /**
     * Reads the participant id from the GO_TO_PARTICIPANT key and otherwise behaves like
     * updateSessionNote, with its own LiveData.
     */
    fun updateParticipantNote(args: Bundle?) {
        mExecutorService.execute {
            try {
                val participantId = args?.getString(EventsActivity.GO_TO_PARTICIPANT)
                val note = args?.getString(EventsActivity.NOTE)
                if (participantId != null && note != null) {
                    EventsServiceManager.instance
                        .updateParticipantNote(participantId, note)
                }
                ldParticipantNoteResponse.postValue(LoaderPayload(LoaderPayload.STATUS_OK))
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                ldParticipantNoteResponse.postValue(LoaderPayload(LoaderPayload.STATUS_ERROR))
            }
        }
    }

    /**
     * postValue may be called from any thread; if several values are posted before the main thread
     * dispatches them, observers see only the last one.
     */
    fun setBadgeValue(valueForBadge: Int) {
        notificationsTabBarBadgeValue.postValue(valueForBadge)
    }

    /**
     * A Unit property whose getter starts a fetch: reading it yields nothing and instead updates
     * notificationsTabBarBadgeValue later.
     */
    val notificationsBadgeCount: Unit
        get() {
            object : AsyncTask<Void?, Void?, Int?>() {
                override fun doInBackground(vararg voids: Void?): Int? {
                    try {
                        // A null count makes the !! throw, which is caught below and turned into
                        // null, so the badge keeps its old value.
                        return EventsServiceManager.instance.notificationsBadgeCount!!
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return null
                    }
                }

                override fun onPostExecute(nrOfUnreadNotifications: Int?) {
                    if (nrOfUnreadNotifications != null) {
                        notificationsTabBarBadgeValue.postValue(nrOfUnreadNotifications)
                    }
                }
            }.execute()
        }

    fun saveRecommendationDescription(description: String?) {
        mExecutorService.execute {
            try {
                EventsServiceManager.instance
                    .setRecommendationDescription(description)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * Only starts a fetch while no flags are stored; after a failed fetch the field stays null, so
     * a later call tries again.
     */
    fun loadFeatureFlags() {
        if (features == null) {
            executeAsync {
                try {
                    features = EventsServiceManager.instance.getFeatureFlags()
                } catch (e: ConnectionException) {
                    Utils.printStackTrace(e)
                }
            }
        }
    }

    /**
     * Returns the isActive of the first entry whose name matches; no match or no flags gives
     * false.
     */
    private fun isFeatureActive(featureName: String): Boolean {
        features?.let {
            features!!.forEach { feature ->
                if (feature?.feature == featureName)
                    return feature.isActive
            }
        }
        return false
    }

    fun isLiveAgentActive(): Boolean {
        return isFeatureActive("live-agent")
    }

    /**
     * Posts either one live session that is open now or the event itself, each to its own
     * observer; events not in the current user's registered list post nothing.
     */
    fun checkForUpcomingOnlineMeeting(
        owner: LifecycleOwner,
        eventId: String,
        sessionObserver: (Toplink.Session) -> Unit,
        eventObserver: (Toplink.BaseEvent) -> Unit
    ) {

        // Dropping this owner's earlier observers first keeps repeated calls from stacking
        // duplicate callbacks on the same screen.
        with(ldSession) {
            removeObservers(owner)
            observe(owner, Observer(sessionObserver))
        }
        with(ldEvent) {
            removeObservers(owner)
            observe(owner, Observer(eventObserver))
        }

        executeAsync {
            try {
                User.Companion.getCurrent()?.registeredEvents?.let { events ->
                    val event =
                        events.find { baseEvent -> baseEvent.id == eventId }
                    event?.let {
                        // Only Level4 events get the programme lookup; all other levels post the
                        // event straight away.
                        if (event.eventLevel == "Level4") {
                            // Live streaming event (level 4) detected.
                            // If there is only one session, it is only posted while it is running.
                            val l1Sessions =
                                EventsServiceManager.instance
                                    .getToplinkEventProgrammeAllPages(eventId)

                            // Zero or several sessions give null, which falls through to posting
                            // the event.
                            val l1Session =
                                if (l1Sessions.size == 1) l1Sessions[0] else null // single session or null

                            l1Session?.let {
                                //check if session is already started or maximum 30 mins early:
                                val sessionStartDateTimeStringUTC = l1Session.startDatetime
                                @SuppressLint("SimpleDateFormat") val formattedDateFormat =
                                    SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ssZ",
                                        LocaleUtils.locale
                                    )
                                val sessionStartDateTimeUTC =
                                    formattedDateFormat.parse(sessionStartDateTimeStringUTC)
                                // 1800000 ms is 30 minutes; a session starting at 10:00 opens its
                                // window at 09:30.
                                val maxTimePriorToStart: Date? = sessionStartDateTimeUTC?.let {
                                    Date(sessionStartDateTimeUTC.time - 1800000)
                                }

                                val sessionEndDateTimeStringUTC = l1Session.endDatetime
                                val sessionEndDateTimeUTC =
                                    formattedDateFormat.parse(sessionEndDateTimeStringUTC)
                                val dateNowUTC = Date()
                                // With start 10:00 and end 11:00, a check at 09:45 posts the
                                // session, while one at 09:15 or 11:05 posts nothing.
                                if (dateNowUTC.after(maxTimePriorToStart) && dateNowUTC.before(
                                        sessionEndDateTimeUTC
                                    )
                                ) {
                                    ldSession.postValue(l1Session)
                                }
                                // Leaves the task whether or not the session was posted, so a
                                // single-session Level4 event never reaches the ldEvent post.
                                return@executeAsync
                            }
                            ldEvent.postValue(event)
                        } else {
                            ldEvent.postValue(event)
                        }
                    }
                }
            } catch (e: Exception) {
                // Parse failures and network errors land here and post nothing to either observer.
                Utils.printStackTrace(e)
            }
        }

    }

    fun isCustomZoomUIEnabledByFeatureFlag(): Boolean {
        return isFeatureActive("zoom")
    }

    init {
        mExecutorService = Executors.newSingleThreadExecutor()
    }

    override fun onCleared() {
        super.onCleared()
        // shutdown lets tasks that are already queued finish but accepts no new ones.
        mExecutorService.shutdown()
    }
}
