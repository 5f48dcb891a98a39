/*
 * Decides which screen the app opens on and launches it. It first copies push-notification keys
 * from the launching intent into a fresh intent. It then runs a one-time upgrade when the stored
 * version code is lower than the installed one. Next it parses an ACTION_VIEW deep link or, for a
 * normal launch, checks the login state. The destination and its arguments build up in clazz and
 * extras, and destinations that pick EventsActivity are sent to ToplinkActivity with its
 * forum-live flag set. The activity starts the target and finishes itself, except when the upgrade
 * stops to show a logout dialog.
 */
package com.galnotro.maa.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.IOUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.getMainActivityClass
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.dialogs.LogoutDialogFragment
import com.galnotro.maa.ui.fragments.toplink.AffiliatedEventDetailsFragment
import com.galnotro.maa.ui.fragments.toplink.NewsfeedViewModel
import java.io.File

class IntroActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This new intent starts the chosen screen; because it shadows the activity's own
        // property, the incoming intent is always read as this.intent below.
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        // Stays null unless a deep link or the logged-out check picks a screen; a null value later
        // falls back to getMainActivityClass.
        var clazz: Class<*>? = null
        var extras = Bundle()
        val user = User.current
        val currentEvent = CurrentEvent.load()
        // Inside the also blocks, it is the extracted string rather than the bundle, so the pushed
        // values are copied as they are onto the outgoing intent.
        this.intent.extras?.let {
            it.getString("groupChannelUrl")
                ?.also {
                    intent.putExtra(MainActivity.GO_TO_MESSAGES, it)
                    Tracker.track(false, "Open notification", "type", "push")
                }
            it.getString(ARG_MESSAGE)
                ?.also {
                    intent.putExtra(ARG_MESSAGE, it)
                }
            // Since && binds tighter than ||, this matches either the regular-push key alone or a
            // bundle whose text contains both resourceType and resourceId. The text search covers
            // both keys and values.
            if (it.containsKey(MainActivity.ARG_REGULAR_PUSH_NOTIFICATIONS)
                || it.toString().contains("resourceType")
                && it.toString().contains("resourceId")
            ) {
                // A session invitation opens that session by its resourceId, and every other
                // matching push only sets the regular-push flag.
                if (it.getString("actionType") == "InvitedToSingleSession") {
                    intent.putExtra(
                        MainActivity.GO_TO_SESSION_ID,
                        it.getString("resourceId")
                    )
                } else {
                    intent.putExtra(
                        MainActivity.ARG_REGULAR_PUSH_NOTIFICATIONS,
                        MainActivity.ARG_REGULAR_PUSH_NOTIFICATIONS
                    )
                }
                Tracker.track(false, "Open notification", "type", "push")
            }
        }

        // Do upgrade, if necessary.
        val oldVersionCode = App.instance.sharedPrefs.getInt("versionCode", -1)
        // If the package lookup fails, the installed code counts as 0, so only a missing stored
        // value (-1) passes the check below.
        val versionCode = try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Utils.printStackTrace(e)
            0
        }

        // The new code is stored before upgrade runs, so the upgrade happens at most once per
        // version even when it returns null.
        if (oldVersionCode < versionCode) {
            // Store new version code.
            App.instance.sharedPrefs.edit()
                .putInt("versionCode", versionCode)
                .apply()

            // A fresh install reads -1 and skips the upgrade. Only a real earlier version replaces
            // extras with the bundle that upgrade returns.
            if (oldVersionCode > 0) {
                // A null result means a logout dialog is showing, so onCreate returns without
                // starting anything or finishing, and the dialog stays on this activity.
                extras = upgrade(oldVersionCode) ?: return
            }
        }

        if (this.intent.action == Intent.ACTION_VIEW) {
            this.intent.data?.let { data ->
                val segments: List<String> = data.pathSegments
                var i = 0
                // With the app's own scheme, the host is the link type and path segments start at
                // index 0. Otherwise the first segment is the type and i moves to 1. For example,
                // both <scheme>://event-mode/42/sessions/7 and an https link with path
                // /event-mode/42/sessions/7 give eventId 42 and sessionId 7.
                val type: String? =
                    if (data.scheme == getString(R.string.toplink_scheme)) {
                        data.host
                    } else {
                        segments.getOrNull(i++)
                    }

                when (type) {
                    "events" -> {
                        val url = data.toString()
                        // Every '#' becomes a query separator so a fragment can be read as a
                        // parameter. For example, …/events#preview=abc becomes
                        // …/events?preview=abc and gives documentId abc, and '&' is used instead
                        // when a query already exists.
                        val documentId =
                            Uri.parse(url.replace("#", if (data.query != null) "&" else "?"))
                                .getQueryParameter("preview")
                        extras.putString("openUrlFromInsideDocuments", url)
                        extras.putString("documentIdFromInsideDocuments", documentId)
                        clazz = EventsActivity::class.java
                    }
                    "affiliated-events" -> {
                        // Without an id segment nothing is set, and the default main screen is
                        // chosen later.
                        segments.getOrNull(i)?.let { communityEventId ->
                            clazz = ToplinkActivity::class.java
                            extras.putString(
                                AffiliatedEventDetailsFragment.ARG_AFFILIATED_EVENT_ID,
                                communityEventId
                            )
                        }
                    }
                    "event-mode" -> {
                        // i moves past the event id and then past the sub-page name, so each
                        // branch reads the id that follows the sub-page.
                        segments.getOrNull(i++)?.also { eventId ->
                            when (segments.getOrNull(i++)) {
                                "participant" -> {
                                    segments.getOrNull(i)?.also { participantId ->
                                        extras.putString(MainActivity.GO_TO_EVENT_ID, eventId)
                                        extras.putString(MainActivity.GO_TO_PARTICIPANT_ID, participantId)
                                        clazz = EventsActivity::class.java
                                    }
                                }
                                "sessions" -> {
                                    segments.getOrNull(i)?.also { sessionId ->
                                        extras.putString(MainActivity.GO_TO_EVENT_ID, eventId)
                                        extras.putString(MainActivity.GO_TO_SESSION_ID, sessionId)
                                        clazz = EventsActivity::class.java
                                    }
                                }
                                "initiatives" -> {
                                    segments.getOrNull(i)?.also { projectId ->
                                        extras.putString(MainActivity.GO_TO_EVENT_ID, eventId)
                                        // The explore link opens the event without a project id.
                                        if (projectId == "explore") {
                                            clazz = EventsActivity::class.java
                                        } else {
                                            extras.putString(MainActivity.GO_TO_PROJECT_ID, projectId)
                                            clazz = EventsActivity::class.java
                                        }
                                    }
                                }
                                else -> {
                                    // Otherwise the following segment selects the event screen.
                                    when (segments.getOrNull(i)) {
                                        "agenda" -> {
                                            extras.putString(MainActivity.GO_TO_EVENT_ID, eventId)
                                            extras.putBoolean(MainActivity.GO_TO_AGENDA, true)
                                            clazz = EventsActivity::class.java
                                        }
                                        "programme" -> {
                                            extras.putString(MainActivity.GO_TO_EVENT_ID, eventId)
                                            extras.putBoolean(MainActivity.GO_TO_PROGRAMME, true)
                                            clazz = EventsActivity::class.java
                                        }
                                        "participants" -> {
                                            extras.putString(MainActivity.GO_TO_EVENT_ID, eventId)
                                            extras.putBoolean(MainActivity.GO_TO_NETWORK, true)
                                            clazz = EventsActivity::class.java
                                        }
                                        "home" -> {
                                            extras.putString(MainActivity.GO_TO_EVENT_ID, eventId)
                                            clazz = EventsActivity::class.java
                                        }
                                    }
                                }
                            }
                        }
                    }
                    "sessions" -> {
                        // Only the session id is set, so clazz stays null and getMainActivityClass
                        // picks the screen with these extras.
                        segments.getOrNull(i++)?.also { sessionId ->
                            extras.putString(MainActivity.GO_TO_SESSION_ID, sessionId)
                        }
                    }
                }
            }
        } else {
            // If user is logged out.
            if (AuthStateManager.loadAuthState() == null || currentEvent?.id == null) {
                // Apply default language, when logging out.
                LocaleUtils.language = LocaleUtils.deviceLanguage
                EventsServiceManager.instance.clear()
                NewsfeedViewModel.clearCache()
                Toplink.Notifications.clear()
                Toplink.Communities.set(null)
                Toplink.Topics.set(null)
                clazz = AuthActivity::class.java
            } else {
                // A logged-in launch passes every incoming extra through to the main screen.
                this.intent.extras?.let { extras.putAll(it) }
            }
        }

        // Runs after the extras are complete, because getMainActivityClass receives them along
        // with the user.
        clazz = clazz ?: getMainActivityClass(user, extras)

        // Event mode is opened through forum live in the toplink activity.
        val isEventMode = clazz == EventsActivity::class.java
        // Any path that chose EventsActivity, whether from a deep link or the default, is cleared
        // here so that the next step redirects it.
        if (isEventMode) {
            clazz = null
        }

        // The flag is set on the ToplinkActivity companion before the launch, so ToplinkActivity
        // can read it on start.
        clazz = clazz ?: ToplinkActivity::class.java.also { ToplinkActivity.goToFOrumLive = true }

        intent.setClass(applicationContext, clazz)
        intent.putExtras(extras)
        startActivity(intent)

        // Finishing keeps this routing activity out of the back stack. Together with
        // FLAG_ACTIVITY_CLEAR_TOP set above, the target becomes the visible screen.
        finish()

    }

    /**
     * Runs migrations keyed by the previous version code and returns the extras to launch with,
     * which may carry a log-out message. It returns null when it shows the logout dialog instead.
     * Each threshold applies to all older codes, so a very old install passes through every block
     * below.
     */
    private fun upgrade(oldVersionCode: Int): Bundle? {
        val extras = Bundle()
        // Very old installs are fully reset. The current and parent users are cleared, all shared
        // preferences are wiped and the app folder on external storage is emptied. The returned
        // extras then carry the log-out message.
        if (oldVersionCode <= 2300) {
            User.clearCurrent()
            User.clearParent()
            // Clearing all preferences also removes the versionCode just stored in onCreate.
            App.instance.sharedPrefs.edit().clear().apply()
            val externalStoragePath = Environment.getExternalStorageDirectory().absolutePath
            val storagePath = File(externalStoragePath, "/Android/data/com.galnotro.maa/")
            if (storagePath.exists()) {
                IOUtils.deleteDirectoryContent(storagePath)
            }
            extras.putString(ARG_MESSAGE, getString(R.string.log_out_message))
        }
        // Bit mask of the data types to reload after the upgrade.
        var updatedDataTypes = 0L
        if (oldVersionCode <= 2646) {
            updatedDataTypes = updatedDataTypes or 0x400L
        }
        if (oldVersionCode <= 2727) {
            updatedDataTypes = updatedDataTypes or 0x5L
        }
        if (oldVersionCode <= 2781) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 2847) {
            updatedDataTypes = updatedDataTypes or 0x14L
        }
        if (oldVersionCode <= 2875) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 2942) {
            updatedDataTypes = updatedDataTypes or 0x8004L
        }
        if (oldVersionCode <= 3143) {
            updatedDataTypes = updatedDataTypes or 0x15L
        }
        if (oldVersionCode <= 3172) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 3248) {
            // Besides adding data types, this step drops the stored toplinkMode preference.
            updatedDataTypes = updatedDataTypes or 0xa0000L
            App.instance.sharedPrefs.edit()
                .remove("toplinkMode")
                .apply()
        }
        if (oldVersionCode <= 3810) {
            updatedDataTypes = updatedDataTypes or 0x2L
        }
        if (oldVersionCode <= 4102) {
            updatedDataTypes = updatedDataTypes or 0x10L
        }
        if (oldVersionCode <= 4295) {
            updatedDataTypes = updatedDataTypes or 0x4000L
        }
        if (oldVersionCode <= 4394) {
            updatedDataTypes = updatedDataTypes or 0x800L
        }
        if (oldVersionCode <= 4487) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 4567) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 4778) {
            updatedDataTypes = updatedDataTypes or 0x84L
        }
        if (oldVersionCode <= 4813) {
            updatedDataTypes = updatedDataTypes or 0x20000L
        }
        if (oldVersionCode <= 4820) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 4860) {
            updatedDataTypes = updatedDataTypes or 0x1000L
        }
        if (oldVersionCode <= 4866) {
            updatedDataTypes = updatedDataTypes or 0xb0L
        }
        if (oldVersionCode <= 4928) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 5138) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 5209) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 5368) {
            updatedDataTypes = updatedDataTypes or 0x7L
        }
        if (oldVersionCode <= 5490) {
            updatedDataTypes = updatedDataTypes or 0x7L
        }
        if (oldVersionCode <= 5515) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 5682) {
            updatedDataTypes = updatedDataTypes or 0xcL
        }
        if (oldVersionCode <= 5751) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 5759) {
            updatedDataTypes = updatedDataTypes or 0x2000L
        }
        if (oldVersionCode <= 5836) {
            updatedDataTypes = updatedDataTypes or 0x40000L
        }
        if (oldVersionCode <= 5876) {
            updatedDataTypes = updatedDataTypes or 0x8L
        }
        if (oldVersionCode <= 5922) {
            updatedDataTypes = updatedDataTypes or 0x2L
        }
        // This threshold refreshes the access token instead of adding a data type.
        if (oldVersionCode <= 5941) {
            AppDataLoader.instance.refreshAccessToken()
        }
        if (oldVersionCode <= 5970) {
            updatedDataTypes = updatedDataTypes or 0xcL
        }
        if (oldVersionCode <= 6003) {
            updatedDataTypes = updatedDataTypes or 0x84000L
        }
        if (oldVersionCode <= 6028) {
            updatedDataTypes = updatedDataTypes or 0x10000L
        }
        if (oldVersionCode <= 6141) {
            updatedDataTypes = updatedDataTypes or 0x800L
        }
        if (oldVersionCode <= 6167) {
            updatedDataTypes = updatedDataTypes or 0x8L
        }
        if (oldVersionCode <= 6184) {
            updatedDataTypes = updatedDataTypes or 0x10001L
        }
        if (oldVersionCode <= 6303) {
            updatedDataTypes = updatedDataTypes or 0xcL
        }
        if (oldVersionCode <= 6311) {
            updatedDataTypes = updatedDataTypes or 0x4L
        }
        if (oldVersionCode <= 6374) {
            updatedDataTypes = updatedDataTypes or 0x8L
        }
        // Any code up to this threshold shows the logout dialog and returns null, which makes
        // onCreate return without navigating.
        if (oldVersionCode <= 6414) {
            LogoutDialogFragment().show(supportFragmentManager)
            return null
        }

        // The reload starts only when both a user and a saved current event exist.
        if (User.current != null) {
            val currentEvent = CurrentEvent.load()
            if (currentEvent != null) {
                AppDataLoader.instance.load(updatedDataTypes)
            }
        }

        return extras
    }
}
