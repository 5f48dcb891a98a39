/*
 * Shows the events privacy settings as checkboxes in a dialog, loads them from the server, and
 * saves edited values back. onStart wires the save button and starts a fetch. The loader calls
 * getLoaderData with one of two ids, then reports to onDataFinishedLoaded or onDataError. Those
 * callbacks fill or read the checkboxes and switch the dialog between its progress, error and
 * content views through the private show helpers.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.PrivacySettings
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel

class EventsPrivacySettingsDialogFragment : DialogFragment(), LoaderFragmentInterface {

    companion object {
        /**
         * Loader id for fetching the current settings. It is passed to loadAsyncData and matched
         * in all three loader callbacks.
         */
        private const val ASYNC_GET_PRIVACY_SETTINGS = 1
        /**
         * Loader id for sending the checkbox states to the server. It is started only from the
         * save button.
         */
        private const val ASYNC_UPDATE_PRIVACY_SETTINGS = 2
    }

    override var loaderViewModel: LoaderViewModel? = null
    override val fragment: EventsPrivacySettingsDialogFragment get() = this

    /**
     * The positive button gets a null listener here and is wired in onStart instead. A listener
     * given to the builder would close the dialog on click, before the update had finished.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        val view = context.layoutInflater.inflate(R.layout.toplink_privacy_settings, null)
        return AlertDialog.Builder(context)
            .setView(view)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    override fun onStart() {
        super.onStart()
        // Sets up loaderViewModel, which starts out null, before the loads below use it.
        initLoaderViewModel()

        val alert = dialog as AlertDialog
        // Replacing the button's own click listener keeps the dialog open during the save. It is
        // dismissed only after the update reports STATUS_OK.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            loadAsyncData(loaderViewModel, null, ASYNC_UPDATE_PRIVACY_SETTINGS)
        }

        // Runs on every onStart, so the settings are requested again each time the dialog becomes
        // started.
        loadAsyncData(loaderViewModel, null, ASYNC_GET_PRIVACY_SETTINGS)
    }

    @Throws(ConnectionException::class)
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        // Any id other than the two constants yields STATUS_ERROR. A ConnectionException from the
        // service calls is not caught here and leaves this method.
        return when (loaderId) {
            ASYNC_GET_PRIVACY_SETTINGS -> {
                // Hides the checkboxes and the save button while the request is pending.
                // runIfStarted skips this if the fragment is not started.
                showProgress()
                return LoaderPayload(LoaderPayload.STATUS_OK,
                    EventsServiceManager.instance.getPrivacySettings())
            }
            ASYNC_UPDATE_PRIVACY_SETTINGS -> {
                showProgress()
                // Collect the checkbox states into the settings sent to the server
                EventsServiceManager.instance.updatePrivacySettings(
                    PrivacySettings().apply {
                        // Each checkbox id maps to one PrivacySettings field, and the same pairs
                        // are written back in onDataFinishedLoaded. A new setting must be added in
                        // both places. The dialog must still exist, because of the non-null
                        // assertions.
                        notificationsMessagesVisible = (dialog!!.findViewById<View>(R.id.notifications_messages) as CheckBox).isChecked
                        notificationsFollowersVisible = (dialog!!.findViewById<View>(R.id.notifications_followers) as CheckBox).isChecked
                        notificationsSessionChangesVisible = (dialog!!.findViewById<View>(R.id.notifications_session_changes) as CheckBox).isChecked
                        notificationsCollaborationVisible = (dialog!!.findViewById<View>(R.id.notifications_interact) as CheckBox).isChecked
                        notificationsLikeVisible = (dialog!!.findViewById<View>(R.id.notifications_like) as CheckBox).isChecked
                        emailNotificationsCollaborationVisible = (dialog!!.findViewById<View>(R.id.notifications_email_interact) as CheckBox).isChecked
                        emailNotificationsOfNewMessages = (dialog!!.findViewById<View>(R.id.notifications_email_messages) as CheckBox).isChecked
                        phoneVisible = (dialog!!.findViewById<View>(R.id.phone) as CheckBox).isChecked
                        mobilePhoneVisible = (dialog!!.findViewById<View>(R.id.mobile) as CheckBox).isChecked
                        primaryEmailVisible = (dialog!!.findViewById<View>(R.id.email) as CheckBox).isChecked
                        nationalityVisible = (dialog!!.findViewById<View>(R.id.nationality) as CheckBox).isChecked
                        sessionAttendanceVisible = (dialog!!.findViewById<View>(R.id.session_attendance) as CheckBox).isChecked
                    }
                )
                // The update returns no data, so success is signalled by the status alone.
                return LoaderPayload(LoaderPayload.STATUS_OK)
            }
            else -> LoaderPayload(LoaderPayload.STATUS_ERROR)
        }
    }

    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        when (loaderId) {
            ASYNC_GET_PRIVACY_SETTINGS -> {
                // Content is shown first, so the checkboxes are visible as they are filled from
                // the fetched settings.
                if (payload.status == LoaderPayload.STATUS_OK) {
                    showContent()

                    (payload.data as? PrivacySettings)?.run {

                        (dialog!!.findViewById<View>(R.id.notifications_messages) as CheckBox).isChecked = notificationsMessagesVisible
                        (dialog!!.findViewById<View>(R.id.notifications_followers) as CheckBox).isChecked = notificationsFollowersVisible
                        (dialog!!.findViewById<View>(R.id.notifications_session_changes) as CheckBox).isChecked = notificationsSessionChangesVisible
                        (dialog!!.findViewById<View>(R.id.notifications_interact) as CheckBox).isChecked = notificationsCollaborationVisible
                        (dialog!!.findViewById<View>(R.id.notifications_like) as CheckBox).isChecked = notificationsLikeVisible
                        (dialog!!.findViewById<View>(R.id.notifications_email_interact) as CheckBox).isChecked = emailNotificationsCollaborationVisible
                        (dialog!!.findViewById<View>(R.id.notifications_email_messages) as CheckBox).isChecked = emailNotificationsOfNewMessages
                        (dialog!!.findViewById<View>(R.id.phone) as CheckBox).isChecked = phoneVisible
                        (dialog!!.findViewById<View>(R.id.mobile) as CheckBox).isChecked = mobilePhoneVisible
                        (dialog!!.findViewById<View>(R.id.email) as CheckBox).isChecked = primaryEmailVisible
                        (dialog!!.findViewById<View>(R.id.nationality) as CheckBox).isChecked = nationalityVisible
                        (dialog!!.findViewById<View>(R.id.session_attendance) as CheckBox).isChecked = sessionAttendanceVisible

                    } ?: run {
                        // Reached when the payload data is null or is not PrivacySettings. The
                        // checkboxes stay visible with their layout defaults.
                        showErrorMessage(R.string.loading_privacy_settings_error)
                    }
                } else {
                    // showContent is not called on this path, so the progress view set by
                    // showProgress stays visible and the error text appears beside it.
                    showErrorMessage(R.string.loading_privacy_settings_error)
                }
            }
            ASYNC_UPDATE_PRIVACY_SETTINGS -> {
                if (payload.status == LoaderPayload.STATUS_OK) {
                    // Dismisses only while the fragment is started, which avoids closing a dialog
                    // whose fragment has stopped.
                    runIfStarted {
                        dismiss()
                    }
                } else {
                    // Brings back the checkboxes and the save button so the user can retry with
                    // their edits intact.
                    showContent()
                    showErrorMessage(R.string.updating_privacy_settings_error)
                }
            }
        }
    }

    /**
     * Handles the same two ids as onDataFinishedLoaded. A failed fetch shows only the error, while
     * a failed update also restores the content.
     */
    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
        when (loaderId) {
            ASYNC_GET_PRIVACY_SETTINGS -> {
                showErrorMessage(R.string.loading_privacy_settings_error)
            }
            ASYNC_UPDATE_PRIVACY_SETTINGS -> {
                showContent()
                showErrorMessage(R.string.updating_privacy_settings_error)
            }
        }
    }

    /**
     * Hides the save button, the error text and the settings container, and shows the progress
     * view.
     */
    private fun showProgress() {
        runIfStarted {
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.GONE
            dialog?.findViewById<View>(R.id.progress)?.visibility = View.VISIBLE
            dialog?.findViewById<View>(R.id.error_message)?.visibility = View.GONE
            dialog?.findViewById<View>(R.id.settings_container)?.visibility = View.GONE
        }
    }

    private fun showErrorMessage(messageId: Int) {
        // The dialog must be present here, because a null result cannot be cast to TextView. Only
        // visibility and text are changed; the other views keep their state.
        val errorView = dialog?.findViewById<View>(R.id.error_message) as TextView
        errorView.visibility = View.VISIBLE
        errorView.text = getString(messageId)
    }

    /**
     * The reverse of showProgress. It also clears any earlier error text.
     */
    private fun showContent() {
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.VISIBLE
        dialog?.findViewById<View>(R.id.progress)?.visibility = View.GONE
        dialog?.findViewById<View>(R.id.error_message)?.visibility = View.GONE
        dialog?.findViewById<View>(R.id.settings_container)?.visibility = View.VISIBLE
    }

}
