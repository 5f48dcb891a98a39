package com.galnotro.maa.ui.fragments.base

import android.database.Cursor
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * Holds the list cursor and any load error as LiveData for the fragment to observe, and closes the
 * current cursor when the view model is cleared. Both values are set with postValue, so they can
 * be posted from any thread.
 */
class BaseListViewModel : BaseLiveViewModel() {
    private val ldCursor = MutableLiveData<Cursor>()
    private val ldCursorError = MutableLiveData<Exception>()

    fun observeCursor(
        lifecycleOwner: LifecycleOwner,
        cursorObserver: Observer<Cursor>,
        errorObserver: Observer<Exception>
    ) {
        ldCursor.observe(lifecycleOwner, cursorObserver)
        ldCursorError.observe(lifecycleOwner, errorObserver)
    }

    override fun onCleared() {
        super.onCleared()
        closeCursor()
    }

    fun postCursorValue(cursor: Cursor) {
        ldCursor.postValue(cursor)
    }

    fun postErrorValue(exception: Exception) {
        ldCursorError.postValue(exception)
    }

    fun closeCursor() {
        // Does nothing when no cursor has been delivered yet or the current one is already closed.
        if (ldCursor.value != null && !(ldCursor.value as Cursor).isClosed) {
            (ldCursor.value as Cursor).close()
        }
    }
}
