/*
 * Reads the context, objective and details structure fields of one session from the local database
 * and hands the resulting cursor to a caller's observer through LiveData. The observer is
 * registered first. The query then runs inside executeAsync and its cursor is posted, reaching the
 * observer on the main thread while the owner is active.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class SessionStructureViewModel : BaseLiveViewModel() {

    private val ldCursor = MutableLiveData<Cursor>()

    fun getSessionStructure(lifecycleOwner : LifecycleOwner, sessionId : String?, observer : Observer<Cursor>) {
        // Observers from earlier calls are not removed, so they also receive the cursor from this
        // call.
        ldCursor.observe(lifecycleOwner, observer)

        executeAsync {
            val tables = DbHelper.Tables.from("session", null).toString()
            val projection = arrayOf(
                "session_structureContext",
                "session_structureObjective",
                "session_structureDetails")
            val selection = "session_id = ?"
            // A null sessionId is passed through unchanged as the only selection argument.
            val selectionArgs = arrayOf(sessionId)

            ldCursor.postValue(
                DbProvider.getInstance().query(
                    false,
                    tables,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null
                ))
        }
    }
}
