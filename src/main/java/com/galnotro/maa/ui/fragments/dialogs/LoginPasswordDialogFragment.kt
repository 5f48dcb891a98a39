/*
 * Runs a login as a ProgressDialogFragment background task, using either a username and password
 * or a passwordless token. Which mode runs depends on which arguments the chosen constructor
 * stored. loadInBackground authenticates, records the login, fetches the current event, tries to
 * get a Toplink access token and saves the event. onFinishedLoading then either enters the app or
 * reports the failure. On success it drops the temporary user, loads app data, restarts into the
 * main activity, and connects messaging and push for the current user. On failure it closes itself
 * and shows either a plain notice or FailedLoginFragment, depending on whether the stored
 * temporary user has an email.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.getMainActivityClass
import com.galnotro.maa.connection.AuthServiceManager
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.User
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.sendbird.fcm.SendbirdFirebaseMessagingService
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.LoginPasswordActivity

class LoginPasswordDialogFragment : ProgressDialogFragment {
    private val mHandler = Handler()

    /**
     * No-argument constructor; the stored arguments carry the login data, so nothing else needs to
     * be passed here.
     */
    constructor() : super()

    /**
     * The arguments bundle is expected to come from the superclass constructor. If arguments is
     * null, the token is dropped without error.
     */
    constructor(authenticationToken: String) : super(ASYNC_LOGIN_PASSWORD, R.string.authenticating) {
        arguments?.putString(ARG_AUTHENTICATION_TOKEN, authenticationToken)
    }

    constructor(username: String?, password: String) : super(ASYNC_LOGIN_PASSWORD, R.string.authenticating) {
        arguments?.putString(ARG_USERNAME, username)
        arguments?.putString(ARG_PASSWORD, password)
    }

    override fun loadInBackground(args: Bundle?): Any? {
        val username = arguments?.getString(ARG_USERNAME)
        val password = arguments?.getString(ARG_PASSWORD)
        val authenticationToken = arguments?.getString(ARG_AUTHENTICATION_TOKEN)
        // Username and password take priority over the token when both are present. If neither
        // pair is complete, no authentication call is made, but the event is still fetched and
        // saved.
        if (username != null && password != null) {
            // user + password authentication
            AuthServiceManager.instance.authenticateWithPassword(username, password)
            Tracker.track(context, "Login", "type", "password")
            App.trackStartSession()
        } else if (authenticationToken != null) {
            // passwordless: auth token authentication
            AuthServiceManager.instance.authenticatePasswordless(authenticationToken)
            Tracker.track(context, "Login", "type", "passwordless-email")
            App.trackStartSession()
        }

        val event = EventsServiceManager.instance.getCurrentEvent()

        // A failure to get the access token is only logged and does not stop the login. Errors
        // from the authenticate calls and the event fetch are not caught here.
        try {
            ToplinkServiceManager.instance.getAccessToken()
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }

        // Saving is skipped when no current event was returned.
        event?.save()
        return null
    }

    override fun onFinishedLoading(success: Boolean, result: Any?) {

        if (success) {
            // Remove the temp user
            User.clear("tempUser")

            (activity as BaseActivity?)?.hideKeyboard()
            AppDataLoader.instance.load(AppDataLoader.ALL)

            // args goes to getMainActivityClass and is then copied into the intent, so any extras
            // it adds reach the chosen activity.
            val args = Bundle()
            val intent = Intent(activity, getMainActivityClass(User.getCurrent(), args))
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return to
            // the login screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtras(args)
            startActivity(intent)
            activity?.finish()

            val user = User.getCurrent()
            // Comparing with true treats a null user, or a null permission result, as no
            // permission.
            if (user?.getPermission("messages:read") == true) {
                user.id?.let { SendbirdMessagesService.instance.connect(it) }
            }

            if (user != null) {
                // re-register the push notification token for a regular user
                SendbirdFirebaseMessagingService.registerToFWSForRegularPushNotifications()
            }

        } else {
            // Failure handling is posted to the handler, so this dialog is dismissed and the
            // follow-up dialog is chosen after the current callback returns. The temporary user is
            // reloaded at that point to decide between the two.
            mHandler.post {
                this.dismiss()
                val user = User.load("tempUser")
                // Nothing is shown if the activity is gone, finishing or destroyed, because
                // dialogs cannot be attached to it then.
                if (activity != null && !activity!!.isFinishing && activity?.isDestroyed == false) {
                    if (user?.email == null) {
                        // This is a user who does not have an email to receive the magic link
                        NotificationDialogFragment()
                                .title(getString(R.string.app_name))
                                .message(getString(R.string.login_failed_wrong_password_message))
                                .show(activity?.supportFragmentManager)
                    } else {
                        fragmentManager?.let { FailedLoginFragment().show(it, null) }
                    }
                }
            }

        }
    }

    /**
     * Offers to send a magic link after a wrong password. OK simply closes the dialog.
     */
    class FailedLoginFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity!!)
            val message = getString(R.string.login_failed_invalid_password_message)
            builder.setMessage(message)
            builder.setPositiveButton(R.string.send_magic_link) { dialogInterface, id ->
                //  Proceed to the magic link dialog
                val newFragment = LoginPasswordActivity.SendEmailDialogFragment(LoginPasswordActivity.SendEmailDialogFragment.ASYNC_SEND_MAIL, R.string.processing)
                // The email dialog is started with its ASYNC_SEND_MAIL task id and a processing
                // label.
                newFragment.show(fragmentManager)
            }
            builder.setNegativeButton(android.R.string.ok, null)

            return builder.create()
        }
    }

    companion object {
        /**
         * Task id passed to the superclass for this login job.
         */
        private val ASYNC_LOGIN_PASSWORD = 1

        /**
         * Argument keys are prefixed with DeletePersonalEntryDialogFragment's class name. The same
         * keys are used both to store and to read the values, so they match each other.
         */
        private val CLASS = DeletePersonalEntryDialogFragment::class.java.name

        private val ARG_USERNAME = "$CLASS.username"
        private val ARG_PASSWORD = "$CLASS.password"
        private val ARG_AUTHENTICATION_TOKEN = "$CLASS.authenticationToken"
    }
}
