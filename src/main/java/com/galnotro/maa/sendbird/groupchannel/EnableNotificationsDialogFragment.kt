/*
 * Shows a spinner while it makes sure notifications can reach the user, then turns push on or off
 * for one channel. onStart checks, on a single background thread, whether the app's notifications
 * are enabled and whether the privacy settings let message notifications show. All UI work is
 * posted back with runOnUiThread. If notifications are off, the first start opens the app's system
 * settings screen, and a later start, such as on return from that screen, dismisses the dialog.
 * Otherwise the privacy flag is switched on if needed, and enablePush applies the channel
 * preference and dismisses.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.sendbird.android.GroupChannel
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EnableNotificationsDialogFragment : DialogFragment() {

    /**
     * A single worker keeps the checks off the main thread and runs them in order; onDestroy shuts
     * it down.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Read and written only on the UI thread. It is true until the settings screen has been opened
     * once, so that screen opens at most once per fragment instance.
     */
    private var launchAppInfoScreen = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return ProgressDialog(activity, theme).apply {
            isIndeterminate = true
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
        }
    }

    override fun onStart() {
        super.onStart()
        activity?.also { activity ->
            executor.execute {
                val channelUrl = arguments?.getString(ARG_CHANNEL_URL)
                // Missing arguments give a null channel URL and push turned off.
                val enablePush = arguments?.getBoolean(ARG_ENABLE_PUSH) ?: false

                val enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
                val privacySettings = EventsServiceManager.instance.getPrivacySettings()
                // Missing privacy settings are treated the same as message notifications being
                // hidden.
                val notificationsMessageVisible = privacySettings?.notificationsMessagesVisible ?: false

                if (!enabled) {
                    activity.runOnUiThread {
                        try {
                            // If the user returns from settings with notifications still off, the
                            // next onStart reaches this point with the flag cleared and closes the
                            // dialog.
                            if (launchAppInfoScreen) {
                                launchAppInfoScreen = false
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data = Uri.parse("package:${activity.packageName}")
                                startActivity(intent)
                            } else {
                                dismiss()
                            }
                        } catch (e: ActivityNotFoundException) {
                            Utils.printStackTrace(e)
                        }
                    }
                } else if (!notificationsMessageVisible) {
                    // Message visibility is switched on before push is applied, so notifications
                    // for the channel can show their content.
                    privacySettings?.notificationsMessagesVisible = true
                    EventsServiceManager.instance.updatePrivacySettings(privacySettings)
                    enablePush(activity, channelUrl, enablePush)
                } else {
                    enablePush(activity, channelUrl, enablePush)
                }
            }
        }
    }

    private fun enablePush(activity: FragmentActivity, channelUrl: String?, enablePush: Boolean) {
        activity.runOnUiThread {
            // This is rechecked on the UI thread. If notifications are off by now, no channel is
            // fetched, but the dialog is still dismissed.
            if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                // getChannel answers through a callback that may run after dismiss; that callback
                // uses the activity, not the fragment.
                GroupChannel.getChannel(channelUrl) { channel, e ->
                    if (e == null) {
                        GroupChannelListFragment.setChannelPushPreferences(activity, channel!!, enablePush)
                    } else {
                        Utils.printStackTrace(e)
                    }
                }
            }
            dismiss()
        }
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    companion object {

        private const val ARG_CHANNEL_URL = "channelUrl"
        private const val ARG_ENABLE_PUSH = "enablePush"

        /**
         * Both values go into the arguments bundle, which onStart reads back and which the
         * platform keeps when the fragment is recreated.
         */
        fun newInstance(channelUrl: String, enablePush: Boolean): EnableNotificationsDialogFragment {
            return EnableNotificationsDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CHANNEL_URL, channelUrl)
                    putBoolean(ARG_ENABLE_PUSH, enablePush)
                }
            }
        }
    }
}
