/*
 * Serves as the shared base for the app's main screens. It connects messaging for permitted users,
 * keeps the toolbar notifications bell and the bottom-navigation messages badge current, and opens
 * detail fragments through the subclass's showFragment. Between onStart and onStop, a local
 * broadcast receiver turns sync, channel-fetch, push and profile broadcasts into badge refreshes
 * or tab changes, and a network observer reconnects messaging. Toolbar state lives in fields and
 * reaches the screen only when onCreateOptionsMenu reruns after invalidateOptionsMenu. Follow-up
 * loads go through the view model, and their results come back as toasts.
 */
package com.galnotro.maa.ui

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelParams
import com.sendbird.android.SendBird
import com.sendbird.syncmanager.ChannelCollection
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.NetworkSchedulerService
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.MainActivityViewModel
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.User
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.sendbird.groupchannel.GroupChatFragment
import com.galnotro.maa.sendbird.utils.SendbirdPreferenceUtils
import com.galnotro.maa.sendbird.utils.SyncManagerUtils
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment
import com.galnotro.maa.ui.fragments.toplink.ToplinkNotificationsFragment

/**
 * Subclasses must supply showFragment. The receiver and navigateToMessageForParticipantId also
 * check whether this instance is an EventsActivity or a ToplinkActivity and change their behaviour
 * on that.
 */
abstract class MainActivity : AppUpdateActivity(), NetworkSchedulerService.ConnectionStateObserver {

    companion object {
        /**
         * Every action and key below is ToplinkActivity's class name plus a suffix, so each string
         * is the same whichever subclass is running. The empty-string concatenations add nothing
         * to the result.
         */
        private val CLASS = ToplinkActivity::class.java.name
        val ACTION_SYNC_MESSAGES = CLASS + "" + ".actionSyncMessages"
        val ACTION_AGENDA_LOADED = CLASS + "" + ".agendaLoadedForCurrentEvent"
        val ARG_REGULAR_PUSH_NOTIFICATIONS = CLASS + "" + ".regular_push_notifications"
        val ACTION_FETCH_INITIAL_CHANNELS = CLASS + "" + ".actionFetchInitialConversations"
        val GO_TO_MESSAGES = CLASS + ".goToMessages"
        val GO_TO_SESSION_ID = CLASS + ".goToSessionId"
        val GO_TO_PARTICIPANT_ID = CLASS + ".goToParticipantId"
        val GO_TO_PROJECT_ID = CLASS + ".goToProjectId"
        val GO_TO_PROGRAMME = CLASS + ".goToProgramme"
        val GO_TO_AGENDA = CLASS + ".goToAgenda"
        val GO_TO_NETWORK = CLASS + ".goToNetwork"
        val GO_TO_EVENT_ID = CLASS + ".goToEventId"
        /**
         * DETAIL_TAG names the back-stack entries that showDetail adds, and that it pops when
         * replace is true.
         */
        val LIST_TAG = CLASS + ".list"
        val DETAIL_TAG = CLASS + ".detail"
    }

    var bottomNavigation: BottomNavigationView? = null

    /**
     * Holds the last unread notifications count. onCreateOptionsMenu reads it, so a new value
     * shows only after invalidateOptionsMenu, which updateNotificationsTabBadge calls.
     */
    private var notificationCurrentBadge = 0
    var viewModel: MainActivityViewModel? = null
        private set
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Maps each toolbar item id to its visibility, which is applied to the menu on every rebuild.
     * The notifications item stays hidden until showNotificationMenuItem sets it to true.
     */
    private val toolbarMenuItems: MutableMap<Int, Boolean> = mutableMapOf(
        R.id.test_menu_notifications to false
    )
    /**
     * Holds a colour resource id, not a colour value. onCreateOptionsMenu resolves it to tint the
     * bell icon.
     */
    private var notificationCurrentDrawableTint = R.color.gray_list_section_header
    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Registered only between onStart and onStop, so broadcasts sent while the activity is stopped
     * are missed. onStart refetches the unread and badge counts to make up for that gap.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == ACTION_SYNC_MESSAGES) {
                // The unread count arrives in a callback. On an error the messages badge keeps its
                // previous state.
                SendbirdMessagesService.instance
                    .getUnreadConversationsCountWithHandler { unreadCount, e ->
                        if (e == null) {
                            updateMessagesTab(unreadCount)
                        }
                    }
            } else if (action == ACTION_FETCH_INITIAL_CHANNELS) {
                fetchInitialConversations()
            } else if (action == ARG_REGULAR_PUSH_NOTIFICATIONS) {
                viewModel?.getNotificationsBadgeCount()
            } else if (action == Profile.PROFILE_SET && this@MainActivity is EventsActivity) {
                val profile = Profile.load()
                val hasAccess = profile != null && profile.hasEventParticipantsListPermission()
                (this@MainActivity as EventsActivity).updateParticipantsTabAvailability(
                    hasAccess
                )
            }
        }
    }

    /**
     * Passes a non-null fragment to the subclass under DETAIL_TAG with back-stack entry, then
     * hides the bell. A null fragment does nothing, and any exception is logged and swallowed.
     */
    fun showDetail(fragment: Fragment?, replace: Boolean = false) {
        try {
            if (fragment != null) {
                if (replace) {
                    // Pops the most recent DETAIL_TAG entry and everything above it, so the new
                    // detail takes its place instead of stacking on top.
                    supportFragmentManager.popBackStackImmediate(DETAIL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
                showFragment(fragment, DETAIL_TAG, true)
                hideNotificationMenuItem()
            }
        } catch (ex: Exception) {
            Utils.printStackTrace(ex)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is kept in the saved state
        outState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.logInfo("MainActivity")
        val currentUser = User.current
        val meApi = User.current?.userMePermissions
        // Messaging connects only when the user's permissions grant "messaging:access" and the
        // user has an id. Firebase is initialised just before the connect, and other users skip
        // both steps.
        if (meApi != null) {
            if (meApi.canAccess("messaging:access")) {
                if (currentUser != null) {
                    FirebaseApp.initializeApp(this)
                    val user = currentUser.id
                    if (user != null) {
                        SendbirdMessagesService.instance.connect(user)
                    }
                }
            }
        }
        // The view model is scoped to this activity, and the follow-up observer below is tied to
        // its lifecycle.
        viewModel = ViewModelProvider(this)[MainActivityViewModel::class.java]
        viewModel?.loadFeatureFlags()
        viewModel?.observeFollowUpUrl(this) { payload ->
            val followupData = payload?.data as Bundle?
            var toastMessage: String? = null
            // A payload with STATUS_OK picks the success message from its bundle. A null payload
            // or any other status picks the error message. With no bundle, the message stays null.
            if (payload != null && payload.status == LoaderPayload.STATUS_OK) {
                if (followupData != null) {
                    toastMessage =
                        followupData.getString(SessionDetailFragment.FOLLOW_UP_SUCCESS_MESSAGE)
                }
            } else {
                if (followupData != null) {
                    toastMessage =
                        followupData.getString(SessionDetailFragment.FOLLOW_UP_ERROR_MESSAGE)
                }
            }
            Toast.makeText(
                App.instance,
                toastMessage,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Runs again on every invalidateOptionsMenu, so the badge, tint and visibility below
        // always reflect the current field values.
        menuInflater.inflate(R.menu.menu_notifications, menu)
        val notificationsMenuItem = menu?.findItem(R.id.test_menu_notifications)
        notificationsMenuItem?.setOnMenuItemClickListener {
            navigateToNotificationsFragment()
            true
        }

        val notificationsMenuLayout = notificationsMenuItem?.actionView
        // A custom action view receives taps itself, so it needs its own listener besides the menu
        // item's.
        notificationsMenuLayout?.setOnClickListener {
            navigateToNotificationsFragment()
        }
        val notificationTextView =
            notificationsMenuLayout?.findViewById<TextView>(R.id.notification_badge_textview_custom_layout)
        // For example, a count of 3 shows "3". Zero or a negative count hides the text but keeps
        // its space, because it uses INVISIBLE.
        if (notificationCurrentBadge > 0) {
            notificationTextView?.visibility = View.VISIBLE
            notificationTextView?.text = notificationCurrentBadge.toString()
        } else {
            notificationTextView?.visibility = View.INVISIBLE
        }
        val notificationIconView =
            notificationsMenuLayout?.findViewById<ImageView>(R.id.notification_icon_custom_layout)
        notificationIconView?.imageTintList =
            ColorStateList.valueOf(resources.getColor(notificationCurrentDrawableTint))

        // Runs last, so these flags override whatever visibility the inflated menu declared.
        for ((menuItemId, showMenuItem) in toolbarMenuItems) {
            menu?.findItem(menuItemId)?.isVisible = showMenuItem
        }
        return true
    }

    /**
     * Implementations choose the container. showDetail always passes DETAIL_TAG and true.
     */
    abstract fun showFragment(fragment: Fragment, tag: String, addToBackStack: Boolean)

    fun navigateToNotificationsFragment() {
        // Opens notifications through showDetail, which also hides the bell while the list is
        // shown, and then records a page view.
        showDetail(ToplinkNotificationsFragment())
        Tracker.track(true, "Browse page", "page", "Notifications")
    }

    /**
     * Takes a colour resource id. It is stored here and applied when the menu is rebuilt.
     */
    fun showNotificationMenuItem(notificationDrawableTintColor: Int) {
        toolbarMenuItems[R.id.test_menu_notifications] = true
        notificationCurrentDrawableTint = notificationDrawableTintColor
        invalidateOptionsMenu()
    }

    fun hideNotificationMenuItem() {
        toolbarMenuItems[R.id.test_menu_notifications] = false
        invalidateOptionsMenu()
    }

    override fun onStart() {
        super.onStart()
        // Runs in this order: permission check, immediate unread fetch, receiver registration for
        // four actions, delta data load, notification badge count, feature flags, then the network
        // observer. Feature flags also load in onCreate, so a first start loads them twice.
        prepareNotificationPermission()
        SendbirdMessagesService.instance
            .getUnreadConversationsCountWithHandler { unreadCount, e ->
                if (e == null) {
                    updateMessagesTab(unreadCount)
                }
            }
        val filter = IntentFilter(ACTION_SYNC_MESSAGES)
        filter.addAction(ACTION_FETCH_INITIAL_CHANNELS)
        filter.addAction(ARG_REGULAR_PUSH_NOTIFICATIONS)
        filter.addAction(Profile.PROFILE_SET)
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(receiver, filter)
        AppDataLoader.instance.doDelta(false)
        viewModel?.getNotificationsBadgeCount()
        viewModel?.loadFeatureFlags()
        NetworkSchedulerService.addObserver(this)
    }

    override fun onStop() {
        super.onStop()
        // Mirrors the registrations in onStart, so neither the receiver nor the observer stays
        // attached while the activity is stopped.
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(receiver)
        NetworkSchedulerService.deleteObserver(this)
    }

    fun updateNotificationsTabBadge(unreadNotificationsCount: Int) {
        notificationCurrentBadge = unreadNotificationsCount
        invalidateOptionsMenu()
    }

    fun loadFollowUpUrl(args: Bundle) {
        // The result arrives through the observeFollowUpUrl callback set in onCreate, which shows
        // it as a toast.
        viewModel?.loadDataForFollowUpUrl(args)
    }

    protected fun updateMessagesTab(unreadCount: Int) {
        // Does nothing until a subclass sets bottomNavigation, or while there is no current user.
        if (bottomNavigation != null && User.current != null) {
            val messagesMenuItem = bottomNavigation?.menu?.findItem(R.id.action_messages)
            // The messages item is enabled only while messaging is enabled, whatever the count.
            messagesMenuItem?.isEnabled = SendbirdMessagesService.isMessagingEnabled()
            var badge: BadgeDrawable? = null
            // For example, 5 unread with messaging on creates or reuses a green badge showing 5.
            // Zero, or messaging off, hides an existing badge and clears its number without
            // creating one.
            if (unreadCount > 0 && SendbirdMessagesService.isMessagingEnabled()) {
                badge = bottomNavigation?.getOrCreateBadge(R.id.action_messages)
                badge?.number = unreadCount
                badge?.backgroundColor = App.instance.resources.getColor(R.color.green_border)
                badge?.badgeTextColor = Color.WHITE
                badge?.isVisible = true
            } else {
                badge = bottomNavigation?.getBadge(R.id.action_messages)
                badge?.isVisible = false
                badge?.clearNumber()
            }
        }
    }

    fun saveRecommendedDescription(description: String) {
        viewModel?.saveRecommendationDescription(description)
    }

    fun navigateToMessageForParticipantId(participantId: String?, origin: String? = null) {
        // A null id returns at once. Otherwise the work runs through the view model's
        // executeAsync, and each failure path shows the same toast.
        if (participantId == null) {
            return
        }
        val errorMessage = "Cannot create conversation. Please try later"
        if (viewModel != null) {
            viewModel?.let {
                it.executeAsync {
                    try {
                        // Ensures the participant has a Sendbird user first. Only the ids the
                        // service reports as successful become channel members.
                        val response = EventsServiceManager.instance.createSendbirdUsersWithIds(listOf(participantId))
                        // A missing or empty success list is treated the same as a failed call.
                        val success = response?.success?.takeIf { ids -> ids.isNotEmpty() }
                        if (success == null) {
                            runOnUiThread { Toast.makeText(App.instance, errorMessage, Toast.LENGTH_LONG).show() }
                        } else {
                            // The channel is distinct, so Sendbird returns the existing channel
                            // for the same members instead of creating another. The current user
                            // becomes its operator.
                            GroupChannel.createChannel(GroupChannelParams().setName("").setCoverUrl("").setDistinct(true).setOperatorUserIds(listOf(User.current?.id)).addUserIds(listOf(*success))
                            ) { groupChannel, e ->
                                if (e != null) {
                                    Toast.makeText(App.instance, errorMessage, Toast.LENGTH_LONG).show()
                                } else {
                                    // The channel callback posts the UI work to the main thread.
                                    // The chat opens as a detail, flagged by whether this is a
                                    // ToplinkActivity, and origin is passed through unchanged.
                                    runOnUiThread {
                                        showDetail(
                                            GroupChatFragment.newInstance(
                                                groupChannel.url,
                                                false,
                                                this@MainActivity is ToplinkActivity,
                                                null,
                                                null,
                                                origin
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        runOnUiThread { Toast.makeText(App.instance, errorMessage, Toast.LENGTH_LONG).show() }
                    }
                }
            }
        }
    }

    /**
     * Triggered by the ACTION_FETCH_INITIAL_CHANNELS broadcast, and runs setup with the Sendbird
     * user id from preferences.
     */
    private fun fetchInitialConversations() {
        SyncManagerUtils.setup(
            this,
            SendbirdPreferenceUtils.getUserId()
        ) { e ->
            // After SyncManager is set up, fetches the first page of up to 20 of the user's group
            // channels. A failed setup fetches nothing.
            if (e != null) return@setup
            val query = GroupChannel.createMyGroupChannelListQuery()
            query.setLimit(20)
            val channelCollection = ChannelCollection(query)
            // No completion handler is passed, so the fetch result is not observed here.
            channelCollection.fetch(null)
        }
    }

    override fun onConnectionStateChanged(internetIsAvailable: Boolean) {
        // Reconnects only when the internet returns and no Sendbird user is connected, so an
        // existing session is not reconnected. With no current user id, nothing happens.
        if (internetIsAvailable && SendBird.getCurrentUser() == null) {
            User.current?.id?.let {
                SendbirdMessagesService.instance.connect(it)
            }
        }
    }

    private fun prepareNotificationPermission() {
        // On Android 13 and later, this registers a launcher and requests POST_NOTIFICATIONS if it
        // is not granted, and a denial shows the settings snackbar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (!isGranted) {
                    showNotificationsRequest()
                }
            }
            val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS
                )
            }
        }
        // This check runs on every version, whatever the request above returns, and shows the
        // snackbar when notifications are off.
        val compat = NotificationManagerCompat.from(this)
        if (!areNotificationsEnabled(compat)){
            showNotificationsRequest()
        }
    }

    // A single blocked channel counts as notifications being disabled
    private fun areNotificationsEnabled(compat: NotificationManagerCompat): Boolean {
        if (!compat.areNotificationsEnabled()) {
            return false
        }
        // Notification channels exist only from API 26. Any channel at IMPORTANCE_NONE makes this
        // return false, and having no channels returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return compat.notificationChannels.find { it.importance == NotificationManager.IMPORTANCE_NONE } == null
        }
        return true
    }

    private fun showNotificationsRequest() {
        // The snackbar is anchored to the root of the content view. Its action opens the system
        // details screen for this app.
        Snackbar.make(
            findViewById<View>(android.R.id.content).rootView,
            getString(R.string.notifications_are_disabled_please_grant_notification_permission_from_app_settings),
            Snackbar.LENGTH_LONG
        ).setAction(getString(R.string.settings)) {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            )
            // NEW_TASK launches the settings screen as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The "package" scheme with this app's package name points the settings intent at this
            // app's page.
            val uri = Uri.fromParts(
                "package",
                packageName, null
            )
            intent.setData(uri)
            startActivity(intent)
        }.show()
    }
}
