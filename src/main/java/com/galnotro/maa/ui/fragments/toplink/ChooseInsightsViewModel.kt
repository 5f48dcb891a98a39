/*
 * Keeps the user's chosen interest, the selected action and the list of available insights as
 * LiveData, and syncs interest changes with EventsServiceManager on one background thread.
 * updateInterest reads the newest known interest and picks one server call: delete when no
 * insights are chosen, register when there is no interest yet, or update otherwise. It then posts
 * the server's result to observers. loadInsights fetches the selectable insights the same way.
 * Failures go to separate error LiveData, and the worker thread is shut down in onCleared.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.Recommendation
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ChooseInsightsViewModel : ViewModel() {

    /**
     * A single thread runs queued updateInterest and loadInsights tasks in order, so each update
     * sees the interest stored by the one before it.
     */
    private val mExecutorService: ExecutorService = Executors.newSingleThreadExecutor()
    private val mInterest = MutableLiveData<Recommendation.Interest>()
    /**
     * Written at once on the calling thread, unlike postValue, so the next queued background task
     * reads the newest interest even before mInterest has delivered it.
     */
    @Volatile
    private var mLatestInterest: Recommendation.Interest? = null
    private val mInterestError = MutableLiveData<Exception>()
    private val mAction = MutableLiveData<Recommendation.Interest.Action>()
    private val mActionError = MutableLiveData<Exception>()
    private val mInsights = MutableLiveData<Array<Recommendation.Interest.Insight>>()
    private val mInsightsError = MutableLiveData<Exception>()

    var interest: Recommendation.Interest?
        get() = mInterest.value
        set(value) {
            // Setting value directly means this setter must run on the main thread.
            mInterest.value = value
            mLatestInterest = value
        }
    var action: Recommendation.Interest.Action?
        get() = mAction.value
        set(value) {
            mAction.value = value
        }
    var insights: Array<Recommendation.Interest.Insight>?
        get() = mInsights.value
        set(value) {
            mInsights.value = value
        }

    fun updateInterest(insights: ArrayList<Recommendation.Interest.Insight>?) {
        mExecutorService.execute {
            try {
                var interest = mLatestInterest
                // A null or empty selection removes the stored interest, e.g. an interest with id
                // "a" and an empty list calls deleteInterestInsights("a") and then posts null.
                if (insights == null || insights.isEmpty()) { // need to delete old interestInsight if exist
                    if (interest != null) {
                        interest.id?.let {
                            EventsServiceManager.instance.deleteInterestInsights(it)
                        }
                    }
                    interest = null
                } else {
                    val interestInsight = ArrayList<String>()
                    // Insights without an id are left out of the request.
                    insights?.forEach { it.id?.let { iid -> interestInsight.add(iid) } }
                    if (interest == null) {
                        // The action is read from its LiveData on the worker thread; with no
                        // action id nothing is registered and null is posted.
                        action?.id?.let {
                            interest =
                                EventsServiceManager.instance.registerInterestInsights(it, interestInsight)
                        }
                    } else {
                        // The interest returned by the server replaces the local one.
                        interest?.id?.let {
                            interest =
                                EventsServiceManager.instance.updateInterestInsights(it, interestInsight)
                        }
                    }
                }
                mLatestInterest = interest
                mInterest.postValue(interest)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                mInterestError.postValue(e)
            }
        }
    }

    fun loadInsights() {
        mExecutorService.execute {
            try {
                mInsights.postValue(EventsServiceManager.instance.getMatchmakingInsights())
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                mInsightsError.postValue(e)
            }
        }
    }

    fun observeInterest(
        owner: LifecycleOwner,
        observer: Observer<Recommendation.Interest>,
        errorObserver: Observer<Exception>
    ) {
        mInterest.observe(owner, observer)
        mInterestError.observe(owner, errorObserver)
    }

    fun observeInsights(
        owner: LifecycleOwner,
        observer: Observer<Array<Recommendation.Interest.Insight>>,
        errorObserver: Observer<Exception>
    ) {
        mInsights.observe(owner, observer)
        mInsightsError.observe(owner, errorObserver)
    }

    override fun onCleared() {
        super.onCleared()
        mExecutorService.shutdown()
    }
}
