/*
 * Deletes a personal agenda entry as a background job behind a progress dialog. The id given to
 * the constructor goes into the arguments. loadInBackground deletes the entry on the server and
 * then removes the matching agendaItem row locally, and onFinishedLoading notifies the target
 * fragment.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.os.Bundle
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbProvider

class DeletePersonalEntryDialogFragment : ProgressDialogFragment {

    /**
     * No-argument constructor used when the framework recreates the fragment.
     */
    @Suppress("unused")
    constructor()

    constructor(id: String?) : super(ASYNC_DELETE_PERSONAL_ENTRY, R.string.processing) {
        arguments?.also {
            it.putString(ARG_ID, id)
        }
    }

    @Throws(ConnectionException::class)
    override fun loadInBackground(args: Bundle?) {
        arguments?.also {
            val id: String? = it.getString(ARG_ID)
            id?.let {
                _: String ->
                EventsServiceManager.instance.deletePersonalEntry(id)
                DbProvider.getInstance().delete(
                        "agendaItem",
                        "agendaItem_id = ?",
                        arrayOf(id)
                )
            }
        }
    }

    // Lets the target fragment know that the deletion has finished
    override fun onFinishedLoading(success: Boolean, result: Any?) {
        // The target fragment is notified whether success is true or false.
        targetFragment?.onActivityResult(
                80,
                0,
                null
        )
    }

    companion object {
        private val CLASS: String = DeletePersonalEntryDialogFragment::class.java.name
        const val ASYNC_DELETE_PERSONAL_ENTRY = 11
        private val ARG_ID: String = "$CLASS.id"
    }
}
