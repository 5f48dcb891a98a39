/*
 * Runs a spouse password change in the background under a progress dialog and reports the outcome
 * to the target fragment through onActivityResult. The password travels in the fragment arguments:
 * newInstance stores it, and loadInBackground reads it and calls EventsServiceManager.
 * onFinishedLoading then forwards a success flag and the result text.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.content.Intent
import android.os.Bundle

import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.ui.fragments.events.DelegatorListFragment

class ChangeSpousePasswordDialogFragment : ProgressDialogFragment(ASYNC_CHANGE_SPOUSE_PASSWORD, R.string.processing) {

    override fun loadInBackground(args: Bundle?): Any? {
        try {
            // With no password argument, the result is null and the service is not called.
            return arguments?.getString(ARG_SPOUSE_PASSWORD)?.let {
                EventsServiceManager.instance.changeSpousePassword(it)
            }
        } catch (e: ConnectionException) {
            // Replaces the error with a generic action-error message and rethrows, so the failure
            // still leaves this method.
            e.error = getString(R.string.action_error)
            throw e
        }
    }

    override fun onFinishedLoading(success: Boolean, result: Any?) {
        // Uses request code 110, with result code 0 on success and 1 otherwise. The extra is
        // result.toString(), so a null result is sent as the text "null".
        targetFragment?.onActivityResult(
            110,
            if (success) 0 else 1,
            Intent().putExtra(
                DelegatorListFragment.ARG_CHANGE_SPOUSE_PASSWORD_RESULT,
                result.toString()
            )
        )
    }

    companion object {
        private val CLASS = ChangeSpousePasswordDialogFragment::class.java.name
        private val ARG_SPOUSE_PASSWORD = "$CLASS.spousePassword"
        /**
         * This load id is passed to the ProgressDialogFragment constructor along with the
         * processing message.
         */
        private const val ASYNC_CHANGE_SPOUSE_PASSWORD = 1


        fun newInstance(password: String): ChangeSpousePasswordDialogFragment =
            ChangeSpousePasswordDialogFragment().apply {
                arguments?.putString(ARG_SPOUSE_PASSWORD, password)
            }
    }
}
