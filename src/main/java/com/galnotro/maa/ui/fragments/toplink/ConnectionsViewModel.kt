/*
 * Runs the follower and followed queries against the local database on one background thread and
 * publishes each result as a Cursor through its own LiveData. Each query returns at most 500 rows,
 * ordered case-insensitively by last name and then by first name. Callers register with the
 * observe methods, then call the load methods. onCleared stops the thread and closes the cursors
 * the LiveData still holds.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.database.Cursor
import android.provider.BaseColumns
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.db.DbProvider
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ConnectionsViewModel: ViewModel() {

    /**
     * Each LiveData keeps the latest cursor for its list. The cursors are owned here and closed in
     * onCleared.
     */
    private val mFollowerCursor = MutableLiveData<Cursor>()
    private val mFollowedCursor = MutableLiveData<Cursor>()
    /**
     * A single thread runs the loads one at a time, in the order they were requested.
     */
    private val mExecutorService: ExecutorService = Executors.newSingleThreadExecutor()

    fun loadFollowers() {
        mExecutorService.execute {
            try {
                val projection = arrayOf(BaseColumns._ID, // 0
                    "followerParticipant_id",
                    "followerParticipant_fullName",
                    "followerParticipant_thumbnailUrl",
                    "followerParticipant_positionTitle",
                    "followerParticipant_organizationName")

                val db = DbProvider.getInstance()
                // The arguments are: not distinct, no selection, no arguments, no group by and no
                // having, then the order-by clause and the row limit passed as the string "500".
                val cursor = db.query(false, "followerParticipant", projection,
                    null, null, null, null,
                    "followerParticipant_lastName COLLATE NOCASE" +
                            ", followerParticipant_firstName" +
                            " COLLATE NOCASE",
                    "500")

                // postValue is needed because this runs off the main thread. If two results are
                // posted before the main thread runs, observers see only the last one.
                mFollowerCursor.postValue(cursor)

            } catch (e: Exception) {
                // On failure nothing is posted, so observers keep whatever cursor they had before.
                Utils.printStackTrace(e)
            }
        }
    }

    fun loadFollowed() {
        mExecutorService.execute {
            try {
                val projection = arrayOf(BaseColumns._ID, // 0
                    "followedParticipant_id",
                    "followedParticipant_fullName",
                    "followedParticipant_thumbnailUrl",
                    "followedParticipant_positionTitle",
                    "followedParticipant_organizationName")

                val db = DbProvider.getInstance()
                val cursor = db.query(false, "followedParticipant", projection,
                    null, null, null, null,
                    "followedParticipant_lastName COLLATE NOCASE" +
                            ", followedParticipant_firstName" +
                            " COLLATE NOCASE",
                    "500")

                mFollowedCursor.postValue(cursor)

            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * The observer only receives values while the owner is at least started, and it is removed
     * when the owner is destroyed.
     */
    fun observeFollowers(owner: LifecycleOwner, observer: Observer<Cursor>) {
        mFollowerCursor.observe(owner, observer)
    }

    fun observeFollowed(owner: LifecycleOwner, observer: Observer<Cursor>) {
        mFollowedCursor.observe(owner, observer)
    }

    override fun onCleared() {
        // Interrupts a running load and drops any loads that are queued but have not started.
        mExecutorService.shutdownNow()
        // value returns only what has already been dispatched on the main thread.
        mFollowerCursor.value?.close()
        mFollowedCursor.value?.close()
        super.onCleared()
    }
}
