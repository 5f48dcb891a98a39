/*
 * Holds the main screen's data and loads it off the main thread. Most loaders queue work on one
 * single-thread executor, so those tasks run one at a time in the order they were submitted. Each
 * task publishes its result to LiveData with postValue, and the observe methods register for it.
 * Feature flags are fetched once into a volatile array that isFeatureActive reads. The badge count
 * runs on an AsyncTask instead of the executor. foundNewEvent lives in the companion object, so
 * every instance shares it, and once it is set getMyEvent does nothing. onCleared shuts the
 * executor down, and any execute call after that is rejected.
 */
package com.galnotro.maa.data

import android.app.Application
import android.os.AsyncTask
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.FeatureInfo
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class MainActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Uses one worker thread, so a slow network call here delays every later task submitted
     * through this class.
     */
    private val mExecutorService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Written on the executor thread and read from any caller. It stays null until a fetch
     * succeeds, and until then every flag reads as inactive.
     */
    @Volatile
    private var features: Array<FeatureInfo>? = null
    /**
     * Set after the fetch attempt even when it threw, so a failed fetch is not retried. It is
     * checked before the task runs, so two calls made before the first fetch finishes each queue a
     * fetch.
     */
    private var featuresLoaded = false

    /**
     * Fed both by setBadgeValue and by getNotificationsBadgeCount.
     */
    val notificationsTabBarBadgeValue = MutableLiveData<Int>()

    fun setBadgeValue(valueForBadge: Int) {
        notificationsTabBarBadgeValue.postValue(valueForBadge)
    }

    private val ldMyProfile = MutableLiveData<Profile>()
    private val ldMyProfileError = MutableLiveData<Exception>()
    private val ldFollowUpUrlResponse = MutableLiveData<LoaderPayload>()

    private val ldSession = MutableLiveData<Toplink.Session>()
    private val ldEvent = MutableLiveData<Toplink.Event>()

    fun observeMyProfile (owner: LifecycleOwner, observer: Observer<Profile>, errorObserver: Observer<Exception>) {
        ldMyProfile.observe(owner, observer)
        ldMyProfileError.observe(owner, errorObserver)
    }

    /**
     * Runs the task after anything already queued, and does not catch what it throws.
     */
    fun executeAsync(task: () -> Unit) {
        mExecutorService.execute { task() }
    }

    fun observeFollowUpUrl (owner: LifecycleOwner, observer: Observer<LoaderPayload>) {
        ldFollowUpUrlResponse.observe(owner, observer)
    }

    // Failures are ignored
    fun loadPendingAgendaItems() {
        mExecutorService.execute {
            try {
                EventsServiceManager.instance.getPendingAgendaItems()
            } catch (ignore: Throwable) {}
        }
    }

    /**
     * The Bundle is both the input (URL and method) and the posted payload. On a
     * ConnectionException the error text is added to that same Bundle before it is posted.
     */
    fun loadDataForFollowUpUrl(args: Bundle) {
        mExecutorService.execute {
            try {
                val followUpUrl = args.getString(SessionDetailFragment.FOLLOW_UP_URL)
                val followUpUrlMethod = args.getString(SessionDetailFragment.FOLLOW_UP_METHOD)
                // If either key is missing, no request is made but STATUS_OK is still posted.
                if (followUpUrl != null && followUpUrlMethod != null) {
                    //dummy execute
                    EventsServiceManager.instance.execute(followUpUrl, followUpUrlMethod, null, Parser.DummyParser())
                }
                // 0: success
                ldFollowUpUrlResponse.postValue(LoaderPayload(LoaderPayload.STATUS_OK, args))
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                if (e.error != null) {
                    args.putString(SessionDetailFragment.FOLLOW_UP_ERROR_MESSAGE, e.error.toString())
                }
                // 1: failure
                ldFollowUpUrlResponse.postValue(LoaderPayload(LoaderPayload.STATUS_ERROR, args))
            }
        }
    }

    /**
     * Runs on its own AsyncTask rather than the shared executor, so it can overlap queued tasks. A
     * failed fetch returns null and leaves the badge unchanged.
     */
    fun getNotificationsBadgeCount(){
        object : AsyncTask<Void, Void, Int?>() {
            protected override fun doInBackground(vararg voids: Void): Int? {
                try {
                    return EventsServiceManager.instance.notificationsBadgeCount
                } catch (e: Exception) {
                    e.printStackTrace()
                }
               return null
            }

            override fun onPostExecute(nrOfUnreadNotifications: Int?) {
                nrOfUnreadNotifications?.let {
                    notificationsTabBarBadgeValue.postValue(it)
                }
            }
        }.execute()
    }

    fun saveRecommendationDescription(description: String?) {
        mExecutorService.execute {
            try {
                EventsServiceManager.instance.setRecommendationDescription(description)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    fun loadFeatureFlags() {
        if(!featuresLoaded) {
            executeAsync {
                try {
                    features = EventsServiceManager.instance.getFeatureFlags()
                } catch (e: ConnectionException) {
                    Utils.printStackTrace(e)
                }

                featuresLoaded = true
            }
        }
    }

    /**
     * Returns false when flags are unloaded, when the name is absent, or when the flag is off.
     * With duplicate names, the first match decides.
     */
    private fun isFeatureActive(featureName: String): Boolean {
        var isFlagActive = false
        if(features != null) {
            val feature = features!!.find{ it.feature == featureName }
            if(feature != null) {
                isFlagActive = feature.isActive
            }
        }
        return isFlagActive
    }

    fun isLiveAgentActive(): Boolean {
        return isFeatureActive("live-agent")
    }

    /**
     * Removing this owner's observers before observing again keeps one observer pair per owner,
     * even when the method is called repeatedly.
     */
    fun getMyEvent(owner: LifecycleOwner, sessionObserver: Observer<Toplink.Session>, eventObserver: Observer<Toplink.Event>) {
        if (!foundNewEvent) {
            ldSession.removeObservers(owner)
            ldSession.observe(owner, sessionObserver)

            ldEvent.removeObservers(owner)
            ldEvent.observe(owner, eventObserver)

            executeAsync {
                try {
                    val myEvent = EventsServiceManager.instance.getMyEvents().firstOrNull()
                    if (myEvent != null) {
                        // Set before anything is posted, so later calls skip the whole load. It is
                        // cleared again only when the item is neither an Event nor a Session.
                        foundNewEvent = true
                        myEvent.id?.let {
                            // For "Category 4" the programme is fetched, and only a programme with
                            // exactly one session is used. Any other size gives null.
                            if (myEvent.eventLevel == "Category 4") {
                                var tempNetworkSession =
                                    EventsServiceManager.instance.getToplinkEventProgrammeAllPages(it)?.let {
                                        if (it.size == 1) {
                                            it
                                        } else {
                                            null
                                        }
                                    }?.get(0)

                                // The session is posted only from 30 minutes before its start
                                // until its end. Example: a session from 10:00 to 11:00 is posted
                                // if now is between 09:30 and 11:00.
                                tempNetworkSession?.let { session ->
                                    session.startDate()?.let { startDate ->
                                        //subtract 30 minutes from startTime
                                        startDate.time = startDate.time - TimeUnit.MINUTES.toMillis(30)
                                        startDate.let {
                                            session.endDate()?.let { endDate ->
                                                val currentDate = Date()
                                                if(currentDate.after(it) && currentDate.before(endDate)) {
                                                    ldSession.postValue(session)
                                                }
                                            }
                                        }
                                    }
                                }
                                // The event itself is posted only when no single session was
                                // found. A single session outside its window posts nothing.
                                if (tempNetworkSession == null) {
                                    when (myEvent) {
                                        is Toplink.Event -> ldEvent.postValue(myEvent)
                                        is Toplink.Session -> ldSession.postValue(myEvent)
                                        else -> foundNewEvent = false
                                    }
                                }
                            } else {
                                when (myEvent) {
                                    is Toplink.Event -> ldEvent.postValue(myEvent)
                                    is Toplink.Session -> ldSession.postValue(myEvent)
                                    else -> foundNewEvent = false
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
            }
        }
    }

    fun loadMyProfile() {
        executeAsync {
            try {
                val loggedInProfile = EventsServiceManager.instance.getMyProfile()
                ldMyProfile.postValue(loggedInProfile)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldMyProfileError.postValue(e)
            }
        }
    }

    /**
     * Already queued tasks still run after shutdown, but new submissions are refused.
     */
    override fun onCleared() {
        mExecutorService.shutdown()
        super.onCleared()
    }

    companion object {
        /**
         * Shared by all instances for the life of the process.
         */
        var foundNewEvent = false
    }
}
