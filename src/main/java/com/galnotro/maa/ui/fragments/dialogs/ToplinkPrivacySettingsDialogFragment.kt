/*
 * Shows the user's privacy and notification settings as checkboxes in a dialog, fetches them from
 * EventsServiceManager and saves edited values back. onStart first wires the Save button and then
 * starts the fetch. The LoaderFragmentInterface callbacks run each operation in order: before
 * loading, get data, then finished or error. Both operations share the checkboxes on the dialog
 * and the visibility of the progress, error and settings views. The three show helpers switch
 * those views between loading, content and error states.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.PrivacySettings
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel

class ToplinkPrivacySettingsDialogFragment : DialogFragment(), LoaderFragmentInterface {

    private var mLoaderViewModel: LoaderViewModel? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The layout is inflated with no parent because AlertDialog supplies the container. If the
        // activity is null, the view is null and the dialog has no content.
        val view = this.activity?.layoutInflater?.inflate(R.layout.toplink_privacy_settings, null)

        val builder = AlertDialog.Builder(requireActivity())

        // A null positive listener is passed here and the real one is set in onStart. A builder
        // listener would dismiss the dialog on every click, even when saving fails.
        builder.setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)


        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // This must run before the loads below, since both read mLoaderViewModel. If it stays
        // null, no fetch starts and Save does nothing.
        initLoaderViewModel()


        // Buttons only exist once the dialog is shown, which super.onStart() does, so this lookup
        // must follow it.
        val dialog = this.dialog as AlertDialog?
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Clicking Save only starts the update. The dialog is dismissed later, and only when
            // the update reports STATUS_OK.
            mLoaderViewModel?.let { loadAsyncData(it, null, ASYNC_UPDATE_PRIVACY_SETTINGS) }
        }

        // This runs on every onStart, so coming back to a started dialog fetches again and
        // overwrites unsaved checkbox edits.
        this.mLoaderViewModel?.let { loadAsyncData(it, null, ASYNC_GET_PRIVACY_SETTINGS) }

    }

    override var loaderViewModel: LoaderViewModel?
        get() = mLoaderViewModel
        set(value) {
            mLoaderViewModel = value
        }

    override fun onBeforeLoadingData(loaderId: Int, args: Bundle?) {
        // Both operations hide Save and the settings and show the spinner. Any other id leaves the
        // views unchanged.
        when (loaderId) {
            ASYNC_GET_PRIVACY_SETTINGS -> showProgress()
            ASYNC_UPDATE_PRIVACY_SETTINGS -> showProgress()
        }
    }

    /**
     * Service failures are not caught here; the ConnectionException propagates to the caller.
     */
    @Throws(ConnectionException::class)
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        return when (loaderId) {
            ASYNC_GET_PRIVACY_SETTINGS -> {
                LoaderPayload(LoaderPayload.STATUS_OK, EventsServiceManager.instance.getPrivacySettings())
            }
            ASYNC_UPDATE_PRIVACY_SETTINGS -> {
                // The settings are built from the checkbox states at the moment the loader runs,
                // not at the moment of the click.
                val privacySettings = PrivacySettings()
                // `view` is the Dialog itself; its findViewById searches the inflated layout. The
                // `!!` throws if the dialog is gone.
                val view = dialog!!
                privacySettings.notificationsMessagesVisible = view.findViewById<CheckBox>(R.id.notifications_messages).isChecked
                privacySettings.notificationsFollowersVisible = view.findViewById<CheckBox>(R.id.notifications_followers).isChecked
                privacySettings.notificationsSessionChangesVisible = view.findViewById<CheckBox>(R.id.notifications_session_changes).isChecked
                privacySettings.notificationsCollaborationVisible = view.findViewById<CheckBox>(R.id.notifications_interact).isChecked
                privacySettings.notificationsLikeVisible = view.findViewById<CheckBox>(R.id.notifications_like).isChecked
                privacySettings.emailNotificationsCollaborationVisible = view.findViewById<CheckBox>(R.id.notifications_email_interact).isChecked
                privacySettings.emailNotificationsOfNewMessages = view.findViewById<CheckBox>(R.id.notifications_email_messages).isChecked

                privacySettings.phoneVisible = view.findViewById<CheckBox>(R.id.phone).isChecked
                privacySettings.mobilePhoneVisible = view.findViewById<CheckBox>(R.id.mobile).isChecked
                privacySettings.primaryEmailVisible = view.findViewById<CheckBox>(R.id.email).isChecked
                privacySettings.nationalityVisible = view.findViewById<CheckBox>(R.id.nationality).isChecked
                privacySettings.sessionAttendanceVisible = view.findViewById<CheckBox>(R.id.session_attendance).isChecked

                EventsServiceManager.instance.updatePrivacySettings(privacySettings)
                // The update payload carries no data; only its status is checked in
                // onDataFinishedLoaded.
                LoaderPayload(LoaderPayload.STATUS_OK)
            }
            else -> LoaderPayload(LoaderPayload.STATUS_ERROR)
        }
    }

    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        when (loaderId) {
            ASYNC_GET_PRIVACY_SETTINGS -> {
                if (payload.status == LoaderPayload.STATUS_OK) {
                    // The content is shown before the data is checked. If the data is not a
                    // PrivacySettings, the checkboxes keep their layout defaults and the error is
                    // shown beneath them.
                    showContent()
                    val privacySettings = payload.data as? PrivacySettings
                    if (privacySettings != null) {
                        val view = dialog!!
                        view.findViewById<CheckBox>(R.id.notifications_messages).isChecked = privacySettings.notificationsMessagesVisible
                        view.findViewById<CheckBox>(R.id.notifications_followers).isChecked = privacySettings.notificationsFollowersVisible
                        view.findViewById<CheckBox>(R.id.notifications_session_changes).isChecked = privacySettings.notificationsSessionChangesVisible
                        view.findViewById<CheckBox>(R.id.notifications_interact).isChecked = privacySettings.notificationsCollaborationVisible
                        view.findViewById<CheckBox>(R.id.notifications_like).isChecked = privacySettings.notificationsLikeVisible
                        view.findViewById<CheckBox>(R.id.notifications_email_interact).isChecked = privacySettings.emailNotificationsCollaborationVisible
                        view.findViewById<CheckBox>(R.id.notifications_email_messages).isChecked = privacySettings.emailNotificationsOfNewMessages
                        view.findViewById<CheckBox>(R.id.phone).isChecked = privacySettings.phoneVisible
                        view.findViewById<CheckBox>(R.id.mobile).isChecked = privacySettings.mobilePhoneVisible
                        view.findViewById<CheckBox>(R.id.email).isChecked = privacySettings.primaryEmailVisible
                        view.findViewById<CheckBox>(R.id.nationality).isChecked = privacySettings.nationalityVisible
                        view.findViewById<CheckBox>(R.id.session_attendance).isChecked = privacySettings.sessionAttendanceVisible

                    } else {
                        showErrorMessage(R.string.loading_privacy_settings_error)
                    }
                } else {
                    // On a non-OK status showContent is not called, so the spinner stays visible
                    // and Save stays hidden beside the error.
                    showErrorMessage(R.string.loading_privacy_settings_error)
                }
            }
            ASYNC_UPDATE_PRIVACY_SETTINGS -> {
                if (payload.status == LoaderPayload.STATUS_OK) {
                    runIfStarted {
                        dismiss()
                    }
                } else {
                    // The settings and Save are restored so the user can retry. showContent hides
                    // the error view, so the message must be shown after it.
                    showContent()
                    showErrorMessage(R.string.updating_privacy_settings_error)
                }
            }
        }
    }

    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
        when (loaderId) {
            ASYNC_GET_PRIVACY_SETTINGS -> {
                // A failed fetch leaves the spinner up and Save hidden, so only Cancel remains
                // usable.
                showErrorMessage(R.string.loading_privacy_settings_error)
            }
            ASYNC_UPDATE_PRIVACY_SETTINGS -> {
                showContent()
                showErrorMessage(R.string.updating_privacy_settings_error)
            }
        }
    }

    override val fragment: Fragment get() {
        // The interface uses this to reach the hosting fragment.
        return this
    }


    private fun showProgress() {
        // Hiding Save while loading stops a second update from starting mid-request.
        val dialog = this.dialog as AlertDialog?
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.GONE
        this.dialog?.findViewById<View>(R.id.progress)?.visibility = View.VISIBLE
        this.dialog?.findViewById<View>(R.id.error_message)?.visibility = View.GONE
        this.dialog?.findViewById<View>(R.id.settings_container)?.visibility = View.GONE
    }

    /**
     * Only the error view is made visible; the other views keep their state. A later showContent
     * or showProgress hides it again.
     */
    private fun showErrorMessage(messageId: Int) {
        val tv = this.dialog?.findViewById<TextView>(R.id.error_message)
        tv!!.visibility = View.VISIBLE
        tv.text = getString(messageId)
    }

    private fun showContent() {
        val dialog = this.dialog as AlertDialog?
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.VISIBLE
        this.dialog?.findViewById<View>(R.id.progress)?.visibility = View.GONE
        this.dialog?.findViewById<View>(R.id.error_message)?.visibility = View.GONE
        this.dialog?.findViewById<View>(R.id.settings_container)?.visibility = View.VISIBLE
    }

    companion object {
        /**
         * These ids select the branch in every loader callback.
         */
        private const val ASYNC_GET_PRIVACY_SETTINGS = 1
        private const val ASYNC_UPDATE_PRIVACY_SETTINGS = 2
    }
}
