/*
 * Switches the session either to another user by id or back to the parent user, behind a progress
 * dialog. In the background it stops data loading and changes the acting user. It then wipes the
 * messaging connection, database, profile, tracker and messaging preferences. On success it
 * reloads all data and restarts at the intro screen in a fresh task; on failure it shows an error
 * notification.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.content.Intent
import android.os.Bundle
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.sendbird.utils.SendbirdPreferenceUtils
import com.galnotro.maa.ui.IntroActivity

class SwitchUserDialogFragment : ProgressDialogFragment(ASYNC_SWITCH_USER, R.string.authenticating) {
    companion object {
        private val CLASS: String = SwitchUserDialogFragment::class.java.name
        private val ARG_ID = "$CLASS.id"
        private const val ASYNC_SWITCH_USER = 1

        fun newInstance(id: String?): SwitchUserDialogFragment {
            return SwitchUserDialogFragment().apply {
                // The superclass constructor has already filled the arguments, so the id is added
                // to that bundle. A null id means returning to the parent.
                arguments?.putString(ARG_ID, id)
            }
        }
    }

    override fun loadInBackground(args: Bundle?): Any? {
        AppDataLoader.instance.stop()
        val id = arguments?.getString(ARG_ID)

        if (id == null) {
            User.parent?.saveCurrent()
            User.clearParent()
        } else {
            // A ConnectionException thrown here becomes an error payload before any local state
            // below is cleared, and onFinishedLoading then gets false.
            EventsServiceManager.instance.masquerade(id)
            // The portal's token of the user switched to, best effort as after a sign-in.
            try {
                ToplinkServiceManager.instance.getAccessToken()
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }

        SendbirdMessagesService.instance.disconnect()
        DbProvider.getInstance().clear()
        Profile.clear()
        Tracker.reset()
        SendbirdPreferenceUtils.clearAll()

        // The return value is unused. Success depends only on whether a ConnectionException was
        // thrown.
        return null
    }

    override fun onFinishedLoading(success: Boolean, result: Any?) {
        if (success) {
            AppDataLoader.instance.load(AppDataLoader.ALL)

            val intent = Intent(App.instance, IntroActivity::class.java)
            // Used together, the two flags finish every activity in the current task before
            // IntroActivity starts.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            runIfStarted {
                NotificationDialogFragment()
                    .title(getString(R.string.app_name))
                    .message(getString(R.string.action_error))
                    .show(fragmentManager)
            }
        }
    }
}
