/*
 * Logs the user out with a progress dialog, runs the server logout and then wipes all local state,
 * and finally restarts the app at the intro screen. The base ProgressDialogFragment receives the
 * loader id ASYNC_LOGOUT and a processing label. It calls loadInBackground for the work and
 * onFinishedLoading for the outcome. The local wipe is in the companion object so other code can
 * call it without showing this dialog.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.content.Intent
import android.os.Bundle
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.IOUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.print
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.MainActivityViewModel
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.sendbird.fcm.SendbirdFirebaseMessagingService
import com.galnotro.maa.sendbird.utils.SendbirdPreferenceUtils
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.IntroActivity
import com.galnotro.maa.ui.fragments.toplink.NewsfeedViewModel

class LogoutDialogFragment() : ProgressDialogFragment(ASYNC_LOGOUT, R.string.processing) {
    companion object {
        private const val ASYNC_LOGOUT = 1

        /**
         * The chat connection, push registration, data loader and event service are stopped first.
         * Then the database, files, profile and cached toplink data are cleared, and tracking and
         * chat preferences are reset.
         */
        fun clearEverythingOnLogout() {
            SendbirdMessagesService.instance.disconnect()
            SendbirdFirebaseMessagingService.unregisterFromFWSForRegularPushNotifications()
            AppDataLoader.instance.stop()
            EventsServiceManager.instance.clear()
            DbProvider.getInstance().clear()
            IOUtils.clear()
            Profile.clear()
            NewsfeedViewModel.clearCache()
            Toplink.Notifications.clear()
            Toplink.Communities.set(null)
            Toplink.Topics.set(null)
            Toplink.WhereToPostObjects.set(null)
            // Only the toplinkMode key is removed. Other shared preferences are left in place.
            App.instance.sharedPrefs.edit().remove("toplinkMode").apply()
            Tracker.reset()
            SendbirdPreferenceUtils.clearAll()
            MainActivityViewModel.foundNewEvent = false
        }
    }

    override fun loadInBackground(args: Bundle?): Any? {
        // If the server logout throws, the exception is only printed; the local clear still runs
        // and null is still returned.
        try {
            EventsServiceManager.instance.logout()
        } catch (exception: Exception) {
            print(exception)
        }
        clearEverythingOnLogout()
        return null
    }

    override fun onFinishedLoading(success: Boolean, result: Any?) {
        if (success) {
            // The application context builds the intent. If the fragment is no longer attached,
            // activity is null and nothing starts.
            val intent = Intent(App.instance, IntroActivity::class.java)
            // An optional message in this dialog's arguments is passed on so the intro screen can
            // show it.
            arguments?.getString(BaseActivity.ARG_MESSAGE)?.let { message ->
                intent.putExtra(BaseActivity.ARG_MESSAGE, message)
            }
            // CLEAR_TASK together with NEW_TASK removes the existing activity stack, so Back
            // cannot return to the logged-in screens.
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity?.startActivity(intent)
        } else {
            // On failure the user stays logged in and sees a generic error titled with the app
            // name.
            NotificationDialogFragment().title(getString(R.string.app_name)).message(getString(R.string.action_error)).show(fragmentManager)
        }
    }
}
