package com.galnotro.maa.ui.fragments.dialogs

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.RequestCode

class PostPersonalEntryDialogFragment : ProgressDialogFragment {

    //region Constructors
    /**
     * Must have a public no-arg constructor for Android to instantiate
     * this class.
     */
    constructor() {}

    /**
     * Creates a new `PostPersonalEntryDialogFragment` for the
     * specified personal entry.
     *
     * @param id
     * Entry id.
     * @param subject
     * Entry subject.
     * @param startDatetime
     * Start DateTime.
     * @param endDatetime
     * End DateTime.
     * @param body
     * Entry body.
     * @param location
     * Entry location.
     */
    constructor(id: String?, subject: String, startDatetime: String, endDatetime: String, body: String, location: String?) : super(ASYNC_POST_PERSONAL_ENTRY, R.string.processing) {
        // If the fragment has no arguments bundle, none of the entry values are stored, and
        // loadInBackground later sends nothing.
        val bundle: Bundle? = arguments

        if (bundle != null) {
            with(bundle) {
                putString(ARG_ID, id)
                putString(ARG_SUBJECT, subject)
                putString(ARG_START_DATETIME, startDatetime)
                putString(ARG_END_DATETIME, endDatetime)
                putString(ARG_BODY, body)
                putString(ARG_LOCATION, location)
            }
        }
    }

    //endregion Constructors

    //region Overrides

    // Updates the entry when an id is present, otherwise posts a new one.
    @Throws(ConnectionException::class)
    override fun loadInBackground(args: Bundle?): Any? {
        val bundle: Bundle? = arguments

        if (bundle != null) {
            with(bundle) {
                val id = getString(ARG_ID)
                val subject = getString(ARG_SUBJECT)
                val startDatetime = getString(ARG_START_DATETIME)
                val endDatetime = getString(ARG_END_DATETIME)
                val body = getString(ARG_BODY)

                // A null or empty id means a new entry to post; any other id updates that entry.
                // The location is sent only on update.
                if (id != null && id.isNotEmpty()) {
                    val location = getString(ARG_LOCATION)
                    EventsServiceManager.instance.updatePersonalEntry(id, subject, startDatetime, endDatetime, body, location)
                } else {
                    EventsServiceManager.instance.postPersonalEntry(subject, startDatetime, endDatetime, body)
                }
            }
        }

        // The upload result is not passed on; onFinishedLoading reports only the success flag.
        return null
    }

    override fun onFinishedLoading(success: Boolean, result: Any?) {
        val fragment: Fragment? = targetFragment
        // The target gets result code 0 on success and 1 on failure, with no data Intent. Nothing
        // happens when no target fragment is set.
        fragment?.onActivityResult(RequestCode.POST_PERSONAL_ENTRY, when (success) {
            true -> 0
            else -> 1
        }, null)
    }

    //endregion Overrides

    //region Constants
    companion object {
        private const val ASYNC_POST_PERSONAL_ENTRY: Int = 10

        /**
         * Keys carry the full class name as prefix, e.g.
         * "com.galnotro.maa.ui.fragments.dialogs.PostPersonalEntryDialogFragment.id".
         */
        private val CLASS = PostPersonalEntryDialogFragment::class.java.name
        private val ARG_ID = CLASS + ".id"
        private val ARG_SUBJECT = CLASS + ".subject"
        private val ARG_START_DATETIME = CLASS + ".startDatetime"
        private val ARG_END_DATETIME = CLASS + ".endDatetime"
        private val ARG_BODY = CLASS + ".body"
        private val ARG_LOCATION = CLASS + ".location"
    }

    //endregion
}
