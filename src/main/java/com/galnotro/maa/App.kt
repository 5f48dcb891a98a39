/*
 * Sets up process-wide services at startup and keeps a static reference to the application for
 * code that has no Context. onCreate loads the cached Toplink lists and starts Firebase, Maps,
 * Sendbird, push registration and analytics. It then ties calendar syncing to two triggers: a
 * change of the sync preference and any write to the agendaItem table. Both triggers run through
 * the same listener. Coil, the Maps SDK and the activity lifecycle handler each call back into
 * this class.
 */
package com.galnotro.maa

import android.content.Context
import android.content.SharedPreferences
import android.os.StrictMode
import android.preference.PreferenceManager

import androidx.multidex.MultiDexApplication

import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.util.CoilUtils

import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.MapsInitializer.Renderer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.firebase.FirebaseApp
import com.galnotro.maa.common.IOUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.CalendarSyncService
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.sendbird.fcm.SendbirdFirebaseMessagingService

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.OkHttpClient

class App : MultiDexApplication(), ActivityLifecycleHandler.LifecycleListener, ImageLoaderFactory,
    OnMapsSdkInitializedCallback {
    companion object {
        /**
         * Assigned in the init block, so it is set as soon as the Application object is
         * constructed, before onCreate runs.
         */
        lateinit var instance: App

        @JvmStatic
        fun getContext(): Context = instance

        var started: Boolean = true
        var softUpdate = true

        /**
         * Logs only when a current user exists, tagged with the Toplink mode flag.
         */
        fun trackStartSession() {
            if (User.current != null) {
                val toplinkMode: Boolean = instance.isInToplinkMode
                Tracker.track(toplinkMode, "Start session")
            }
        }
    }

    init {
        instance = this
    }

    var isSyncManagerSetup: Boolean = false

    /**
     * The flag defaults to true when it was never written. The getter sees a new value at once,
     * because apply() updates the in-memory preferences before writing them to disk.
     */
    var isInToplinkMode: Boolean
        get() = sharedPrefs.getBoolean("toplinkMode", true)
        set(toplinkMode) {
            sharedPrefs.edit().putBoolean(
                "toplinkMode",
                toplinkMode
            ).apply()
        }

    /**
     * Coil calls this through ImageLoaderFactory when it needs the app-wide loader. Responses are
     * cached with Coil's default disk cache, and the GifDecoder lets GIF data be decoded.
     */
    override fun newImageLoader(): ImageLoader {
        val builder: ImageLoader.Builder = ImageLoader.Builder(applicationContext)
            .crossfade(true)
            .okHttpClient {
                // Lazily create the OkHttpClient that is used for network operations.
                OkHttpClient.Builder()
                    .cache(CoilUtils.createDefaultCache(applicationContext))
                    .build()
            }

        // GIF support.
        val componentRegistryBuilder: ComponentRegistry.Builder = ComponentRegistry.Builder()
        componentRegistryBuilder.add(GifDecoder())

        builder.componentRegistry(componentRegistryBuilder.build())
        return builder.build()
    }

    /**
     * Called by the Maps SDK after the initialize call in onCreate. LATEST is only requested
     * there, so the SDK may report either renderer.
     */
    override fun onMapsSdkInitialized(renderer: Renderer) {
        when (renderer) {
            Renderer.LATEST -> {
                Utils.logInfo("The latest version of the renderer is used.")
            }
            Renderer.LEGACY -> {
                Utils.logInfo("The legacy version of the renderer is used.")
            }
            else -> {}
        }
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly, and an inline
     * listener could be collected. It reacts only to the calendar-sync key. With the flag on, it
     * syncs the current event into the calendarId account with the saved reminder. With the flag
     * off, it clears that event's entries.
     */
    private val syncListener: SharedPreferences.OnSharedPreferenceChangeListener =
        object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(
                sharedPreferences: SharedPreferences?,
                key: String?
            ) {
                val syncNamePref: String = getString(R.string.pref_sync_agenda_with_calendar)

                if (key == syncNamePref) {
                    val event: CurrentEvent? = CurrentEvent.Companion.load()
                    if (
                        (sharedPreferences != null) &&
                        sharedPreferences.getBoolean(
                            syncNamePref,
                            false
                        )
                    ) {
                        val accountName: String? =
                            sharedPreferences.getString("calendarId", null)
                        sharedPreferences.run {
                            // -1 is passed on when calendarAlarm was never saved.
                            val reminderAlarm: Int = getInt(
                                "calendarAlarm",
                                -1
                            )
                            // Runs even with no event loaded, in which case the name and timezone
                            // go through as null.
                            CalendarSyncService.sync(
                                accountName,
                                if (event != null) event.name else null,
                                event?.timezone, reminderAlarm
                            )
                        }
                    } else {
                        // Clearing is keyed by event name, so nothing happens without a loaded
                        // event.
                        val eventName: String? = event?.name
                        if (eventName != null) {
                            CalendarSyncService.clear(eventName)
                        }
                    }
                }
            }
        }

    val sharedPrefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)

        // Each list loads in its own try block, so one failure does not skip the others. On any
        // Throwable that list becomes an empty array rather than staying unloaded.
        try {
            Toplink.Communities.load()
        } catch (e: Throwable) {
            Toplink.Communities.set(emptyArray<Toplink.Community>())
        }
        try {
            Toplink.Topics.load()
        } catch (e: Throwable) {
            Toplink.Topics.set(emptyArray<Toplink.Topic>())
        }
        try {
            Toplink.Tracks.load()
        } catch (e: Throwable) {
            Toplink.Tracks.set(emptyArray<Toplink.Track>())
        }
        try {
            Toplink.Platforms.load()
        } catch (e: Throwable) {
            Toplink.Platforms.set(emptyArray<Toplink.Platform>())
        }
        try {
            Toplink.Projects.load()
        } catch (e: Throwable) {
            Toplink.Projects.set(emptyArray<Toplink.Project>())
        }
        try {
            Toplink.Notifications.load()
        } catch (e: Throwable) {
            Toplink.Notifications.set(emptyArray<Toplink.Notification>())
        }

        MapsInitializer.initialize(
            applicationContext, Renderer.LATEST, this
        )

        // Reset to an empty VM policy.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        if (User.current != null) {
            SendbirdFirebaseMessagingService.registerToFWSForRegularPushNotifications()
        }

        setupUncaughtExceptionHandler()
        SendbirdMessagesService.instance.initSendbirdApplication()

        registerActivityLifecycleCallbacks(ActivityLifecycleHandler(this))

        // Track analytics
        Tracker.identify()

        sharedPrefs.registerOnSharedPreferenceChangeListener(syncListener)
        // Any write to agendaItem replays the sync key through syncListener, so the calendar
        // follows agenda edits. Writes to other tables are ignored.
        DbProvider.getInstance().registerObserver { table ->
            if (table == "agendaItem") syncListener.onSharedPreferenceChanged(
                sharedPrefs,
                getString(R.string.pref_sync_agenda_with_calendar)
            )
        }
    }

    private fun setupUncaughtExceptionHandler() {
        val currentHandler: Thread.UncaughtExceptionHandler? =
            Thread.getDefaultUncaughtExceptionHandler()
        // The crash dump handler is currently disabled.
        if (false) {
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                val sWrite = StringWriter()
                val pWrite = PrintWriter(sWrite)

                ex.printStackTrace(pWrite)
                val stackTrace = sWrite.toString()

                pWrite.close()

                val logFileName: String = SimpleDateFormat(
                    "yyyy-MMM-dd HH:mm:ss",
                    LocaleUtils.locale
                ).format(Date())
                IOUtils.dump(logFileName, stackTrace)

                if ((thread != null) && (currentHandler != null)) {
                    currentHandler.uncaughtException(thread, ex)
                }
            }
        }
    }

    /**
     * The session event needs a current user, while app launches are tracked every time.
     */
    override fun onApplicationStarted() {
        trackStartSession()

        Tracker.trackAppLaunches()
    }

    override fun onApplicationPaused() {}
    override fun onApplicationResumed() {}
    override fun onApplicationStopped() {}
}
