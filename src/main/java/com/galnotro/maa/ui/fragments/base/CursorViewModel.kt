package com.galnotro.maa.ui.fragments.base

import android.database.Cursor
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.HashMap
import kotlin.Pair

/**
 * Cursor view model extends [BaseLiveViewModel] to inherit its [onCleared] method for
 * main purpose of closing all cursors which are live or which may be paused/stopped
 */
class CursorViewModel : BaseLiveViewModel() {

    /**
     * Each loader id owns one cursor LiveData and one error LiveData, created together by
     * createMutableLiveDataForCursorIdIfNotAlreadyCreated.
     */
    private val hashmapOfCursors = HashMap<Int, MutableLiveData<Pair<Int, Cursor>>>()
    private val hashmapOfExceptions = HashMap<Int, MutableLiveData<Pair<Int, Exception>>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Does nothing for a loader id whose LiveData has not been created yet.
     */
    fun observeCursor(loaderId: Int, lifecycleOwner: LifecycleOwner,
                      cursorObserver: Observer<Pair<Int, Cursor>>, errorObserver: Observer<Pair<Int, Exception>>) {
        hashmapOfCursors[loaderId]?.observe(lifecycleOwner, cursorObserver)
        hashmapOfExceptions[loaderId]?.observe(lifecycleOwner, errorObserver)
    }

    /**
     * Override the onCleared() method to get a callback when activity is finished so we
     * can close all cursors which hasn't been closed yet
     */
    override fun onCleared() {
        super.onCleared()
        closeAllCursors()
    }

    /**
     * May be called from the background task; the value is set on the main thread and the cursor
     * held before it is closed. Posts for an id with no LiveData entry are dropped.
     */
    fun postCursorValue(loaderId: Int, cursor: Cursor) {
        val liveData = hashmapOfCursors[loaderId] ?: return
        mainHandler.post {
            val previous = liveData.value?.second
            liveData.value = Pair(loaderId, cursor)
            if (previous != null && previous !== cursor && !previous.isClosed) previous.close()
        }
    }

    fun postErrorValue(loaderId: Int, exception: Exception) {
        hashmapOfExceptions[loaderId]?.postValue(Pair(loaderId, exception))
    }

    /**
     * Closes only the cursor currently held for this id, and skips one that is already closed.
     */
    fun closeCursor(loaderId: Int) {
        hashmapOfCursors[loaderId]?.value?.also {
            if (it.second?.isClosed == false) {
                it.second?.close()
            }
        }
    }

    /**
     * Called from onCleared so cursors still held when the view model is destroyed get closed.
     */
    fun closeAllCursors() {
        hashmapOfCursors.values.forEach {
            if (it.value?.second?.isClosed == false) { // TODO check if it is enough just to check if second is not null
                it.value?.second?.close()
            }
        }
    }

    /**
     * If any of MutableLiveData objects (hashmapOfCursors,hashmapOfExceptions) is null for loaderId,
     * new objects will be created and fresh "true" will be returned
     * @param loaderId loader id for which both objects (hashmapOfCursors,hashmapOfExceptions) will be checked
     * @return returns true if there is no object in hashmap(s) yet and new will be created or false if both was already stored in hashmap(s)
     */
    fun createMutableLiveDataForCursorIdIfNotAlreadyCreated(loaderId: Int): Boolean {
        // Returns true if either map lacked an entry, so a half-created pair still counts as new.
        var observerIsNull = false
        if (hashmapOfCursors[loaderId] == null) {
            hashmapOfCursors[loaderId] = MutableLiveData()
            observerIsNull = true
        }
        if (hashmapOfExceptions[loaderId] == null) {
            hashmapOfExceptions[loaderId] = MutableLiveData()
            observerIsNull = true
        }
        return observerIsNull
    }
}
