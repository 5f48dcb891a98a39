/*
 * Sends a password-reset request for an email address from a progress dialog, then shows either a
 * confirmation dialog or an error alert. The base ProgressDialogFragment calls loadInBackground
 * with ASYNC_RESET_PASSWORD and passes the outcome to onFinishedLoading. Both follow-up dialogs
 * report back to the target fragment through onActivityResult with RequestCode.RESET_PASSWORD.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.startEmailIntent
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.RequestCode

class PasswordResetDialogFragment() : ProgressDialogFragment(ASYNC_RESET_PASSWORD, R.string.processing) {
    companion object {
        private const val ARG_EMAIL = "email"

        private const val ASYNC_RESET_PASSWORD = 1

        fun newInstance(email: String): PasswordResetDialogFragment {
            val dialog = PasswordResetDialogFragment()
            // The email is written into the arguments Bundle supplied by the base class. It is
            // only stored when that Bundle is non-null.
            dialog.arguments?.putString(ARG_EMAIL, email)
            return dialog
        }
    }

    @Throws(ConnectionException::class)
    override fun loadInBackground(args: Bundle?): Any? {
        arguments?.getString(ARG_EMAIL)?.let { email ->
             EventsServiceManager.instance.resetPasswordForUserNameOrEmail(email)
        }

        return null
    }

    override fun onFinishedLoading(success: Boolean, result: Any?) {
        if(success) {
            // Without a FragmentManager the confirmation dialog is not shown.
            fragmentManager?.let { fm ->
                PasswordResetEmailSentDialogFragment().show(fm, null)
            }
        } else {
            displayAlertWithTitleMessage(resources.getString(R.string.error), resources.getString(R.string.action_error))
        }
    }

    private fun displayAlertWithTitleMessage(title: String?, message: String) {
        val dialog = AlertDialog.Builder(activity as Context).create()
        if (null != title)
            dialog.setTitle(title)
        if (null != message)
            dialog.setMessage(message)
        // Ok reports result code 1 to the target fragment. That value is neither RESULT_OK (-1)
        // nor RESULT_CANCELED (0).
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok") { di, _ ->
            di.dismiss()

            targetFragment?.onActivityResult(RequestCode.RESET_PASSWORD, 1, null)
        }
        dialog.show()
    }

    /**
     * Confirms the email was sent. Both buttons report RESULT_CANCELED to the target fragment, and
     * the go-to-email button then also launches an email app.
     */
    class PasswordResetEmailSentDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity as Context)

            builder.setMessage(getString(R.string.reset_password_success))
            builder.setTitle("Email successfully sent")

            builder.setPositiveButton(R.string.go_to_email) { _, _ ->
                targetFragment?.onActivityResult(RequestCode.RESET_PASSWORD, Activity.RESULT_CANCELED, null)
                startEmailIntent()
            }
            builder.setNegativeButton(R.string.ok) { _, _ ->
                targetFragment?.onActivityResult(RequestCode.RESET_PASSWORD, Activity.RESULT_CANCELED, null)
            }

            return builder.create()
        }
    }

}
