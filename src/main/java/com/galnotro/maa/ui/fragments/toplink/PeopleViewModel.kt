/*
 * Holds the People screen's data in LiveData: recommendations, interests, actions, a description
 * text and two database cursors for followers and followed people. Each load method queues a task
 * on one background thread. The task calls EventsServiceManager or DbProvider and delivers the
 * result with postValue. Screens subscribe through the observe methods, and the property setters
 * write values directly. When the ViewModel is cleared, the executor is shut down.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.database.Cursor
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.db.DbProvider
import java.util.concurrent.Executors

/**
 * Class is used to asynchronously keep main data for People screen.
 */
class PeopleViewModel : ViewModel() {

    private val mRecommendations = MutableLiveData<Array<Recommendation>?>()
    private val mInterests = MutableLiveData<Array<Recommendation.Interest>?>()
    private val mActions = MutableLiveData<Array<Recommendation.Interest.Action>?>()
    private val mDescription = MutableLiveData<String?>()
    private val mFollowedCursor = MutableLiveData<Cursor?>()
    private val mFollowerCursor = MutableLiveData<Cursor?>()

    /**
     * A single thread runs the tasks one at a time in the order they were submitted. This is why
     * the reload queued by hideRecommendation runs only after the hide call has finished.
     */
    private val mExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The setter uses value rather than postValue, so it must be called on the main thread.
     * Observers are notified right away.
     */
    var recommendations: Array<Recommendation>?
        get() = mRecommendations.value
        set(array) {
            mRecommendations.value = array
        }

    fun loadRecommendations() {
        mExecutorService.execute {
            try {
                var inRecommendations = EventsServiceManager.instance?.getMatchmakingRecommendations()
                // Collects the account ids of recommendations that have an account.
                // Recommendations without an account or id are skipped.
                var receipts = ArrayList<String>()
                if (inRecommendations != null) {
                    inRecommendations.forEach {
                        it.account?.id?.let { id ->
                            receipts.add(id)
                        }
                    }
                    var recipients = EventsServiceManager.instance?.getRecipients(receipts)
                    if (recipients != null) {
                        // Each recommendation whose account id appears in the recipients list is
                        // flagged as a message recipient, and the matched entry is removed from
                        // that list. For example, ids [a, b, c] with recipients [c]: c is flagged,
                        // the list becomes empty, and the loop stops early.
                        for (recommendation in inRecommendations) {
                            recommendation.account?.let { account ->
                                var receiptId = recipients.indexOf(account.id)

                                if (receiptId >= 0) {
                                    recommendation.isMessageRecipient = true
                                    recipients.removeAt(receiptId)
                                }
                            }
                            if (recipients.isEmpty()) {
                                break
                            }
                        }
                    }
                }
                // The result is posted even when the service instance is missing, so observers
                // then receive null. After a ConnectionException nothing is posted, and the
                // previous value stays.
                mRecommendations.postValue(inRecommendations)
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
            }
        }
    }

    var interests: Array<Recommendation.Interest>?
        get() = mInterests.value
        set(array) {
            mInterests.value = array
        }

    fun loadInterests() {
        mExecutorService.execute {
            try {
                mInterests.postValue(EventsServiceManager.instance?.getMatchmakingInterests())
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
            }
        }
    }

    var actions: Array<Recommendation.Interest.Action>?
        get() = mActions.value
        set(actionsArray) {
            mActions.value = actionsArray
        }

    fun loadActions() {
        mExecutorService.execute {
            try {
                mActions.postValue(EventsServiceManager.instance?.matchmakingActions)
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
            }
        }
    }

    fun hideRecommendation(accountId: String?) {
        mExecutorService.execute {
            try {
                // A null accountId throws at !!, and the catch below swallows it, so neither the
                // hide nor the reload happens.
                EventsServiceManager.instance?.hideMatchMakingRecommendation(accountId!!)
                // This call only queues a new task behind the current one. After onCleared the
                // queueing is rejected, and that exception is caught here as well.
                loadRecommendations()
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    fun loadDescription() {
        mExecutorService.execute {
            try {
                mDescription.postValue(EventsServiceManager.instance?.getRecommendationDescription())
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
            }
        }
    }

    fun loadFollowers() {
        mExecutorService.execute {
            try {
                val contactsProjection = arrayOf(
                    "_id",
                    "followerParticipant_id",
                    "followerParticipant_fullName",
                    "followerParticipant_thumbnailUrl",
                    "followerParticipant_positionTitle",
                    "followerParticipant_organizationName"
                )
                // Reads at most 500 follower rows, sorted case-insensitively by last name and then
                // first name. A new cursor is posted on every call.
                val cursor = DbProvider.getInstance().query(
                    false,
                    "followerParticipant",
                    contactsProjection,
                    null,
                    null,
                    null,
                    null,
                    "followerParticipant_lastName COLLATE NOCASE, followerParticipant_firstName COLLATE NOCASE",
                    "500"
                )
                mFollowerCursor.postValue(cursor)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    fun loadFollowed() {
        mExecutorService.execute {
            try {
                val contactsProjection = arrayOf(
                    "_id",
                    "followedParticipant_id",
                    "followedParticipant_fullName",
                    "followedParticipant_thumbnailUrl",
                    "followedParticipant_positionTitle",
                    "followedParticipant_organizationName"
                )
                // The same query as loadFollowers, run on the followedParticipant table and its
                // columns.
                val cursor = DbProvider.getInstance().query(
                    false,
                    "followedParticipant",
                    contactsProjection,
                    null,
                    null,
                    null,
                    null,
                    "followedParticipant_lastName COLLATE NOCASE, followedParticipant_firstName COLLATE NOCASE",
                    "500"
                )
                mFollowedCursor.postValue(cursor)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    fun observeFollowed(
        owner: LifecycleOwner,
        observer: Observer<Cursor?>
    ) {
        // Each observer is bound to the owner's lifecycle, so it receives values only while the
        // owner is active and is removed when the owner is destroyed.
        mFollowedCursor.observe(owner, observer)
    }

    fun observeFollowers(owner: LifecycleOwner, observer: Observer<Cursor?>) {
        mFollowerCursor.observe(owner, observer)
    }

    fun observeRecommendations(owner: LifecycleOwner, observer: Observer<Array<Recommendation>?>) {
        mRecommendations.observe(owner, observer)
    }

    fun observeInterests(owner: LifecycleOwner, observer: Observer<Array<Recommendation.Interest>?>) {
        mInterests.observe(owner, observer)
    }

    fun observeActions(owner: LifecycleOwner, observer: Observer<Array<Recommendation.Interest.Action>?>) {
        mActions.observe(owner, observer)
    }

    fun observeDescription(owner: LifecycleOwner, observer: Observer<String?>) {
        mDescription.observe(owner, observer)
    }

    override fun onCleared() {
        // shutdown accepts no new tasks but still lets queued and running ones finish, so a load
        // in flight can still post its result after clearing.
        mExecutorService.shutdown()
        super.onCleared()
    }
}
