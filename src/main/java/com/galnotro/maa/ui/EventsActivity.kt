/*
 * Hosts the screens of one event under a bottom navigation bar and swaps them into a single
 * container with navigateTo and showFragment, which clear the back stack before each tab switch.
 * During onCreate it loads the user's photo as the More tab icon and opens the one destination
 * chosen by the launch extras. It also installs the tab listener, with its permission gates and
 * analytics, and wires the pending-agenda badge to a local broadcast and the participants tab to
 * the loaded profile. Later callbacks handle the programme shortcut once the enter animation is
 * complete, the language check on each start and custom back handling for two fragment types.
 */
package com.galnotro.maa.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import coil.transform.CircleCropTransformation

import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Key
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.CalendarSyncService
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.MainActivityViewModel
import com.galnotro.maa.data.ToplinkActivityViewModel
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.sendbird.groupchannel.GroupChannelTabFragment
import com.galnotro.maa.sendbird.utils.SendbirdPreferenceUtils
import com.galnotro.maa.ui.fragments.dialogs.ClearCacheDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.FileDownloaderDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.ProgrammeFilterDialogFragment
import com.galnotro.maa.ui.fragments.events.BaseEventFragment
import com.galnotro.maa.ui.fragments.events.EventsMoreFragment
import com.galnotro.maa.ui.fragments.events.MeetingRequestChooseDateTimeFragment
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment
import com.galnotro.maa.ui.fragments.events.NetworkFragment
import com.galnotro.maa.ui.fragments.events.OngoingEventFragment
import com.galnotro.maa.ui.fragments.events.ProgrammeAndAgendaTabFragment
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment
import com.galnotro.maa.ui.fragments.events.UpcomingEventFragment
import com.galnotro.maa.ui.fragments.toplink.ProjectDetailsFragment
import com.galnotro.maa.ui.fragments.toplink.ValuesVerticalFiltersListFragment
import com.galnotro.maa.ui.fragments.toplink.WebViewFragment

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Event screen with bottom navigation between its sections.
 */
class EventsActivity : MainActivity() {

    /**
     * Created in onCreate after the tab listener is installed, so the listener and observers reach
     * it only once onCreate has returned. It is separate from the inherited viewModel used for the
     * event observers.
     */
    private var mViewModel: MainActivityViewModel? = null

    init
    {
        // Runs on every construction of this activity, before any lifecycle callback, so
        // App.started is reset each time a new instance is made.
        App.started = false
    }

    companion object {
        private val CLASS = EventsActivity::class.java.name
        /**
         * Each extra key is prefixed with this class's full name so it cannot clash with keys from
         * other screens that share the same intent.
         */
        val ARG_GO_TO_PROGRAMME: String = CLASS + ".goToProgramme"
        val SESSION_ID: String = CLASS + ".sessionId"
        val GO_TO_PARTICIPANT: String = CLASS + ".goToParticipant"
        val NOTE: String = CLASS + ".note"
        /**
         * Read in onCreate, where its string value is opened in an external ACTION_VIEW activity.
         */
        val GO_TO_URL: String = CLASS + ".goToUrl"

        /**
         * Picks the first screen for the spotlight tab from the stored CurrentEvent: with a phase
         * set, a future event gives UpcomingEventFragment and any other event gives
         * OngoingEventFragment. With no stored event, or with no phase, the method reaches the
         * final return and gives OngoingEventFragment.
         */
        fun getHomeFragmentClass(): Class<out BaseEventFragment> {
            val currentEvent = CurrentEvent.load()
            if (currentEvent != null) {
                if (currentEvent.phase != null) {
                    return if (currentEvent.isFuture()) {
                        UpcomingEventFragment::class.java
                    } else {
                        OngoingEventFragment::class.java
                    }
                } else {
                    var date: Date? = null
                    try {
                        // The start date is read as a plain yyyy-MM-dd string. It is parsed in the
                        // event's own time zone when one is set and in the formatter's default
                        // zone otherwise.
                        val df = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                        val timeZone = currentEvent.timeZone
                        if (timeZone != null) {
                            df.timeZone = timeZone
                        }
                        val startDate: String? = currentEvent.startDate
                        if (startDate != null) {
                            date = df.parse(startDate)
                        }
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                    if (date != null) {
                        date.after(Date())
                    }
                }
            }
            return OngoingEventFragment::class.java
        }
    }

    /**
     * Discards everything super wrote into the bundle, including saved fragment state, so none of
     * it is carried into a recreated instance through this bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observe events while app is running
        viewModel?.getMyEvent(this,
            { myUpcomingOnlineMeeting ->
                NewUpcomingOnlineMeetingDialogFragment.newInstance(myUpcomingOnlineMeeting!!)
                        .show(supportFragmentManager, null)
            },
            { event ->
                if (event.id != CurrentEvent.load()?.id) {
                    // The starting-soon dialog appears only for an event whose id differs from the
                    // stored current event. The user is not prompted about the event already on
                    // screen.
                    NewEventAvailableAndStartingSoonDialogFragment.newInstance(event!!).show(supportFragmentManager, null)
                }
            })

        val app = App.instance
        // Entering this activity always switches the app out of Toplink mode, even when the flag
        // was set by another screen.
        app.isInToplinkMode = false
        setContentView(R.layout.main)
        bottomNavigation = findViewById(R.id.bottom_navigation)
        // A null tint list makes the menu icons draw in their own colours, so the circular profile
        // photo set on the More item is not recoloured.
        bottomNavigation?.itemIconTintList = null
        val moreItem = bottomNavigation?.menu?.findItem(R.id.action_more)

        // The More tab icon follows the load: the placeholder while it runs, the circle-cropped
        // user photo on success and the same thumbnail drawable on error.
        val loader = Coil.imageLoader(applicationContext)
        val request = ImageRequest.Builder(this)
            .data(User.getCurrent()?.photoUrl)
            .placeholder(R.drawable.profile_thumbnail)
            .error(R.drawable.profile_thumbnail)
            .transformations(CircleCropTransformation())
            .target(object: Target {
                override fun onStart(placeholder: Drawable?) {
                    moreItem?.icon = placeholder
                }
                override fun onSuccess(result: Drawable) {
                    moreItem?.setIcon(result)
                }
                override fun onError(error: Drawable?) {
                    moreItem?.icon = error
                }
            })
            .build()
        loader.enqueue(request)

        // The home screen is loaded only on a fresh launch. A non-null saved bundle skips this
        // call.
        if (savedInstanceState == null) {
            navigateTo(getHomeFragmentClass(), null, LIST_TAG, null)
        }
        val intent = intent
        val extras = intent.extras
        // At most one launch destination is handled per onCreate, in the order of the branches
        // below. Each branch removes its key from the intent so the same extra is not acted on
        // again later.
        if (extras != null) {
            val currentEvent = CurrentEvent.load()
            val goToIdEvent: String? = extras.getString(GO_TO_EVENT_ID)
            // A document link opened from inside the documents list switches to the More tab and
            // then opens the document by its stored id, with the URL as a fallback.
            if (extras.containsKey("openUrlFromInsideDocuments")) {
                val openUrlFromInsideDocuments = extras.getString("openUrlFromInsideDocuments")
                val documentId = extras.getString("documentIdFromInsideDocuments")
                intent.removeExtra("openUrlFromInsideDocuments")
                intent.removeExtra("documentIdFromInsideDocuments")
                navigateToMoreAndOpenUrlDocument(openUrlFromInsideDocuments, documentId)
            } else if (goToIdEvent != null && currentEvent?.id != goToIdEvent) {
                // Switching to a different event: the calendar sync for the old event is cleared,
                // and a CurrentEvent holding only the new id is saved. The cache-clearing dialog
                // then shows once the activity is started, carrying the remaining extras.
                extras.remove(GO_TO_EVENT_ID)
                CalendarSyncService.clear(currentEvent?.name)
                CurrentEvent().apply {
                    id = goToIdEvent
                    save()
                }
                app.isInToplinkMode = false
                runIfStarted {
                    val fragment = ClearCacheDialogFragment()
                    fragment.arguments?.putAll(extras)
                    fragment.show(supportFragmentManager)
                }
                // Removal from the intent is done separately because extras is a copy, so removing
                // from it alone would leave the key in the intent.
                intent.removeExtra(GO_TO_EVENT_ID)
            } else if (extras.containsKey(GO_TO_SESSION_ID)) {
                // The session, project and participant branches open a detail screen without
                // adding it to the back stack. They do nothing visible when the id value is null,
                // but still remove the key.
                val data = getIntent().extras
                if (data != null) {
                    val sessionId: String? = data.getString(GO_TO_SESSION_ID)
                    if (sessionId != null) {
                        val sessionDetailFragment = SessionDetailFragment.newInstance(sessionId)
                        showDetail(sessionDetailFragment, false)
                    }
                }
                intent.removeExtra(GO_TO_SESSION_ID)
            } else if (extras.containsKey(GO_TO_PROJECT_ID)) {
                val data = getIntent().extras
                if (data != null) {
                    val projectId: String? = data.getString(GO_TO_PROJECT_ID)
                    if (projectId != null) {
                        val projectDetailFragment = ProjectDetailsFragment.newInstance(
                            this,
                            projectId
                        )
                        showDetail(projectDetailFragment, false)
                    }
                }
                intent.removeExtra(GO_TO_PROJECT_ID)
            } else if (extras.containsKey(GO_TO_PROGRAMME)) {
                navigateTo(ProgrammeAndAgendaTabFragment::class.java, null, LIST_TAG, null)
                intent.removeExtra(GO_TO_PROGRAMME)
            } else if (extras.containsKey(GO_TO_AGENDA)) {
                val bundle = Bundle()
                bundle.putBoolean("agendaTab", true)
                navigateTo(ProgrammeAndAgendaTabFragment::class.java, bundle, LIST_TAG, null)
                intent.removeExtra(GO_TO_AGENDA)
            } else if (extras.containsKey(GO_TO_NETWORK)) {
                navigateTo(NetworkFragment::class.java, null, LIST_TAG, null)
                intent.removeExtra(GO_TO_NETWORK)
            } else if (extras.containsKey(GO_TO_MESSAGES) && SendbirdMessagesService.isMessagingEnabled()) {
                // This branch is taken only while messaging is enabled. Otherwise a GO_TO_MESSAGES
                // extra falls through to the branches that follow.
                val channelUrl: String? = extras.getString(GO_TO_MESSAGES)
                if (channelUrl != null) {
                    // The item listener set further down is not installed yet at this point, so
                    // this line only marks the Messages tab. The navigateTo call below loads the
                    // channel list with the channel URL.
                    bottomNavigation?.selectedItemId = R.id.action_messages
                    val args = Bundle()
                    args.putString(GO_TO_MESSAGES, channelUrl)
                    navigateTo(GroupChannelTabFragment::class.java, args, LIST_TAG, null)
                }
                intent.removeExtra(GO_TO_MESSAGES)
            } else if (extras.containsKey(ARG_REGULAR_PUSH_NOTIFICATIONS)) {
                // Push-notification launches remove the flag first and then open the notifications
                // list.
                intent.removeExtra(ARG_REGULAR_PUSH_NOTIFICATIONS)
                navigateToNotificationsFragment()
            } else if (extras.containsKey(GO_TO_PARTICIPANT_ID) ) {
                val data = getIntent().extras
                if (data != null) {
                    val participantId: String? = data.getString(GO_TO_PARTICIPANT_ID)
                    if (participantId != null) {
                        val memberDetailFragment = MemberDetailFragment.newInstance(participantId)
                        showDetail(memberDetailFragment, false)
                    }
                }
                intent.removeExtra(GO_TO_PARTICIPANT_ID)
            } else if (extras.containsKey(GO_TO_URL)) {
                val url = extras.getString(GO_TO_URL)
                intent.removeExtra(GO_TO_URL)
                // The URL is handed to whatever app handles ACTION_VIEW; this activity stays
                // underneath with its home screen.
                val newIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(newIntent)
            }
        }

        // Every tab tap rebuilds the section from scratch through navigateTo, which also empties
        // the back stack. Returning true at the end always shows the tapped item as selected.
        bottomNavigation?.setOnNavigationItemSelectedListener { item ->
            if (Profile.load() == null) {
                // A missing cached profile triggers a reload on any tab tap, so later permission
                // checks and the participants tab state can catch up.
                mViewModel?.loadMyProfile()
            }
            // Every selected item id is stored here before the switch. The denial callbacks below
            // reselect whatever id is stored when their delayed post runs.
            alreadySelectedItemUsedIfAccessNotGranted = item.itemId
            when (item.itemId) {
                R.id.action_spotlight -> {
                    navigateTo(getHomeFragmentClass(), null, LIST_TAG, null)
                    val currentEvent = CurrentEvent.load()
                    Tracker.track(
                        false, "Browse page",
                        "page", "Event", "subpage", "Spotlight",
                        "eventId", currentEvent?.id,
                        "eventName", currentEvent?.englishName,
                        "entityId", currentEvent?.id,
                        "entityName", currentEvent?.englishName,
                        "entityType", "Event"
                    )
                }
                R.id.action_programme -> {
                    val currentEvent = CurrentEvent.load()
                    Tracker.track(
                        false, "Browse page",
                        "page", "Event", "subpage", "Programme",
                        "eventId", currentEvent?.id,
                        "eventName", currentEvent?.englishName,
                        "entityId", currentEvent?.id,
                        "entityName", currentEvent?.englishName,
                        "entityType", "Event"
                    )
                    val bundle = Bundle()
                    // The TODAY key is passed with itself as value; ProgrammeAndAgendaTabFragment
                    // receives it as an argument and reads it, not this activity.
                    bundle.putString(ProgrammeFilterDialogFragment.TODAY, ProgrammeFilterDialogFragment.TODAY)
                    navigateTo(ProgrammeAndAgendaTabFragment::class.java, bundle, LIST_TAG, null)
                }
                R.id.action_messages -> {
                    // Messages is gated by the messaging:access permission. On success the inbox
                    // opens, and a toast warns when the chat connection is marked as disconnected;
                    // on denial the second callback runs.
                    checkUserPermissionAndAccessFeature(this, "messaging:access", "Messages", {
                        Tracker.track(false, "Browse page", "page", "Inbox")
                        navigateTo(GroupChannelTabFragment::class.java, null, LIST_TAG, null)
                        if (!SendbirdPreferenceUtils.getConnected()) {
                            Toast.makeText(App.instance, "You are offline", Toast.LENGTH_LONG).show()
                        }
                    }, {
                        // The reselection is delayed by 500 ms on the main looper instead of being
                        // done inline inside the listener.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            bottomNavigation?.selectedItemId = alreadySelectedItemUsedIfAccessNotGranted
                        },500)
                    })
                }
                R.id.action_more -> {
                    Tracker.track(false, "Browse page", "page", "More")
                    navigateTo(EventsMoreFragment::class.java, null, LIST_TAG, null)
                }
                R.id.action_participants -> {
                    checkUserPermissionAndAccessFeature(this, "people:access", "Participants", {
                        val event = CurrentEvent.load()
                        Tracker.track(
                            false,
                            "Browse page",
                            "page",
                            "Event",
                            "subpage",
                            "Participants",
                            "eventId",
                            event?.id,
                            "eventName",
                            event?.englishName,
                            "entityId",
                            event?.id,
                            "entityName",
                            event?.englishName,
                            "entityType",
                            "Event"
                        )
                        navigateTo(NetworkFragment::class.java, null, LIST_TAG, null)
                    }, {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            bottomNavigation?.selectedItemId = alreadySelectedItemUsedIfAccessNotGranted
                        },500)
                    })
                }
            }
            // Returning true for all ids, including ones not matched above, marks the tapped item
            // as selected.
            true
        }

        // View model
        mViewModel = ViewModelProvider(this).get(MainActivityViewModel::class.java)
        // The badge is updated only while messaging is enabled and the observed value is non-null,
        // so a null value leaves the current badge as it is.
        mViewModel?.notificationsTabBarBadgeValue?.observe(this, Observer {
            if (SendbirdMessagesService.isMessagingEnabled() && it != null) {
                updateNotificationsTabBadge(it)
            }
        })



        // The receiver is registered for the app-wide local broadcaster, matching the unregister
        // call in onDestroy. The pending agenda count is then requested.
        val intentFilter = IntentFilter(Key.PENDING_AGENDA_ITEMS_COUNT)
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(mReceiver, intentFilter)
        mViewModel?.loadPendingAgendaItems()

        val activityRootView = findViewById<View>(R.id.events_content_view)
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            activityRootView.getWindowVisibleDisplayFrame(r)
            // Height hidden below the visible frame: with a 2000 px root and a visible bottom at
            // 1200, heightDiff is 800, above 300 (15%), so the bar is hidden. A 100 px system bar
            // gives 100 and keeps it visible.
            val heightDiff: Int = activityRootView.rootView.height - (r.bottom)
            if (heightDiff > (activityRootView.rootView.height * 0.15)) { // if more than 15% of the screen, its probably a keyboard
                bottomNavigation?.visibility = View.GONE
            } else {
                bottomNavigation?.visibility = View.VISIBLE
            }
        }

        // Enable the Participants tab only if the user may see the event participants list
        updateParticipantsTabAvailability(Profile.load()?.hasEventParticipantsListPermission() == true)
        // The tab is first set from the cached profile so it is right immediately, then refreshed
        // when the freshly loaded profile is observed. Profile errors are ignored and leave the
        // last state.
        mViewModel?.loadMyProfile()
        mViewModel?.observeMyProfile(this,
            { profile ->
                updateParticipantsTabAvailability(profile?.hasEventParticipantsListPermission() == true)
            },
            { }
        )
    }

    /**
     * Disables the item rather than hiding it, so the tab stays in place but cannot be tapped. Any
     * failure while looking up the menu is printed and ignored.
     */
    fun updateParticipantsTabAvailability(isEnabled: Boolean) {
        try {
            bottomNavigation?.menu?.findItem(R.id.action_participants)?.isEnabled = isEnabled
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Holds the id of the last item passed to the tab listener and starts at 0 before any
     * selection.
     */
    var alreadySelectedItemUsedIfAccessNotGranted = 0
    /**
     * The programme shortcut is handled here, after the enter transition, rather than in onCreate.
     */
    override fun onEnterAnimationComplete()
    {
        super.onEnterAnimationComplete()
        if(getIntent().getBooleanExtra(EventsActivity.ARG_GO_TO_PROGRAMME, false))
        {
            // Requests a full data reload before the programme is shown. The flag is removed right
            // after so later animation callbacks do not repeat this.
            AppDataLoader.instance.load(AppDataLoader.ALL)
            getIntent().removeExtra(EventsActivity.ARG_GO_TO_PROGRAMME)
            val currentEvent = CurrentEvent.load()
            Tracker.track(
                false, "Browse page",
                "page", "Event", "subpage", "Programme",
                "eventId", currentEvent?.id,
                "eventName", currentEvent?.englishName,
                "entityId", currentEvent?.id,
                "entityName", currentEvent?.englishName,
                "entityType", "Event"
            )
            val bundle = Bundle()
            bundle.putString(ProgrammeFilterDialogFragment.TODAY, ProgrammeFilterDialogFragment.TODAY)
            navigateTo(ProgrammeAndAgendaTabFragment::class.java, bundle, LIST_TAG, null)
            // The view is looked up again before selecting the tab. Because the listener from
            // onCreate is installed by now, selecting Programme also runs that listener's
            // programme branch.
            bottomNavigation = findViewById(R.id.bottom_navigation)
            bottomNavigation?.selectedItemId = R.id.action_programme
        }
    }

    /**
     * Reads the count from the broadcast extra of the same name, with 0 when absent, and forwards
     * it to the badge update. Other actions are ignored.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Key.PENDING_AGENDA_ITEMS_COUNT) {
                val pendingCount = intent.getIntExtra(Key.PENDING_AGENDA_ITEMS_COUNT,0)
                updateBadgePendingAgendaItems(pendingCount)
            }
        }
    }

    /**
     * Nothing happens when the bar is not in the layout or no user is signed in. A count of 3
     * creates or reuses the Programme badge showing 3 in green with white text; 0 or less hides an
     * existing badge and clears its number without creating one.
     */
    fun updateBadgePendingAgendaItems(pendingItemsCount: Int) {
        if (findViewById<BottomNavigationView>(R.id.bottom_navigation) != null) {
            if (User.getCurrent() != null) {
                var badge: BadgeDrawable?
                if (pendingItemsCount > 0) {
                    badge = bottomNavigation?.getOrCreateBadge(R.id.action_programme)

                    badge?.number = pendingItemsCount
                    badge?.backgroundColor = App.instance.resources.getColor(R.color.green_border)
                    badge?.badgeTextColor = Color.WHITE
                    badge?.isVisible = true

                } else {
                    badge = bottomNavigation?.getBadge(R.id.action_programme)
                    if (badge != null) {
                        badge.isVisible = false
                        badge.clearNumber()
                    }
                }
            }
        }
    }

    /**
     * Unregisters before super so the badge receiver cannot fire into a destroyed activity.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(mReceiver)
        super.onDestroy()
    }

    /**
     * True whenever the device language differs from the language the app stored, checked on each
     * onStart.
     */
    private fun checkForLanguageChange(): Boolean {
        return LocaleUtils.deviceLanguage != LocaleUtils.language
    }

    /**
     * Yes adopts the device language and, once the activity is started, shows the cache-clearing
     * dialog. No only closes the dialog, so it appears again on the next start while the languages
     * still differ.
     */
    private fun showLanguageChangeConfirmationDialog(): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
            .setMessage(R.string.change_language_confirmation)
        builder.setPositiveButton(
            R.string.yes,
            DialogInterface.OnClickListener { dialog, which ->
                LocaleUtils.language = LocaleUtils.deviceLanguage
                runIfStarted {
                    ClearCacheDialogFragment().show(supportFragmentManager)
                }
            })
        builder.setNegativeButton(R.string.no, null)
        return builder.show()
    }

    /**
     * Runs on every start, so returning from the device settings after a language change prompts
     * at once.
     */
    override fun onStart() {
        super.onStart()
        if (checkForLanguageChange()) {
            showLanguageChangeConfirmationDialog()
        }
    }

    /**
     * Rebuilds the options menu so menu items can reflect the new connection state.
     */
    override fun onConnectionStateChanged(internetIsAvailable: Boolean) {
        super.onConnectionStateChanged(internetIsAvailable)
        invalidateOptionsMenu()
    }

    /** The bottom tabs, selected by position. */
    val tabBar: TabBar?
        get() = bottomNavigation?.let { TabBar(it) }

    /**
     * Wraps the bar so callers can select a tab by menu position instead of by item id. A new
     * wrapper is made on each tabBar access and is null when the bar is null.
     */
    class TabBar(private val navigation: BottomNavigationView) {
        /**
         * Only checks the menu item at that position. It does not call navigateTo, so the shown
         * fragment is unchanged.
         */
        fun setCurrentItem(position: Int, smoothScroll: Boolean) {
            navigation.menu.getItem(position).isChecked = true
        }
    }

    /** Sends the note given under NOTE for the participant given under GO_TO_PARTICIPANT. */
    fun updateParticipantNote(args: Bundle) {
        // The view model comes from this activity's provider, so repeated calls reuse the same
        // instance for as long as the activity lives.
        ViewModelProvider(this).get(ToplinkActivityViewModel::class.java).updateParticipantNote(args)
    }

    /**
     * Switches to the More tab first, then looks the document up by id in the local document
     * table; with a null id only the More screen is shown.
     */
    private fun navigateToMoreAndOpenUrlDocument(documentUrl: String?, documentId: String?) {
        bottomNavigation?.selectedItemId = R.id.action_more
        navigateTo(EventsMoreFragment::class.java, null, LIST_TAG, null)

        if (documentId != null) {

            // The query runs inside the block given to executeAsync, and all UI work is posted
            // back with runOnUiThread.
            viewModel?.executeAsync {
                val columns = arrayOf(
                    "_id",
                    "document_id",
                    "document_url",
                    "document_category",
                    "document_type",
                    "document_extension"
                )
                val where = "document_id = ?"
                val whereArgs = arrayOf(documentId)
                val cursor = DbProvider.getInstance().query(
                    false,
                    "document",
                    columns,
                    where,
                    whereArgs,
                    null,
                    null,
                    null,
                    null
                )
                // Only the first matching row is used. A type of "file" opens the downloader
                // dialog with the stored URL and extension, and any other type opens the stored
                // URL in a web view.
                if (!cursor.isClosed && cursor.moveToFirst()) {
                    val url = cursor.getString(cursor.getColumnIndex("document_url"))
                    val extension = cursor.getString(cursor.getColumnIndex("document_extension"))
                    val type = cursor.getString(cursor.getColumnIndex("document_type"))
                    runOnUiThread {
                        if ("file" == type) {
                            runIfStarted {
                                FileDownloaderDialogFragment(url, extension).show(supportFragmentManager)
                            }
                        } else {
                            showDetail(WebViewFragment.newInstance(url), false)
                        }
                    }
                } else {
                    // With no row for the id, the URL that came with the launch extra is opened in
                    // a web view instead.
                    runOnUiThread {
                        showDetail(WebViewFragment.newInstance(documentUrl), false)
                    }
                }
                // The cursor is closed on both paths, after the UI work has been posted.
                cursor.close()
            }
        }
    }

    /**
     * Resets the section: all back-stack entries are popped, then a new instance of fragmentClass
     * replaces the container content without a back-stack entry. A null tag only pops the stack.
     */
    fun navigateTo(fragmentClass: Class<out Fragment>, args: Bundle?, tag: String?, params: String?) {
        try {
            val fragmentManager = supportFragmentManager
            val backStackEntryCount = fragmentManager.backStackEntryCount
            // One popBackStack per entry, each queued rather than run at once, so every detail
            // screen above the current section is removed.
            for (i in 0 until backStackEntryCount) {
                fragmentManager.popBackStack()
            }
            if (tag != null) {
                // With params, the class must have a public constructor taking one String;
                // otherwise a public no-argument constructor. A missing constructor throws, is
                // logged and leaves the screen unchanged.
                val fragment: Fragment = if (params != null) {
                    fragmentClass.getConstructor(String::class.java).newInstance(params) as Fragment
                } else {
                    fragmentClass.newInstance() as Fragment
                }
                // Arguments may be null, as for most tab taps; the fragment then receives no
                // arguments bundle.
                fragment.arguments = args
                showFragment(fragment, tag, false)
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * Hides the keyboard, then replaces whatever is in events_container. A back-stack entry under
     * the tag is added only when asked, so navigateTo screens cannot be backed out of.
     */
    override fun showFragment(fragment: Fragment, tag: String, addToBackStack: Boolean) {
        hideKeyboard()
        try {
            val transaction = supportFragmentManager.beginTransaction()
            // Replace removes the fragment currently in the container, so at most one screen from
            // these calls is attached there at a time.
            transaction.replace(R.id.events_container, fragment, tag)
            if (addToBackStack) {
                transaction.addToBackStack(tag)
            }
            transaction.commit()
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * Two screens consume back themselves, returning a selected filter value or reverting unsaved
     * meeting date changes, and super is not called for them. Every other screen gets the default
     * back handling.
     */
    override fun onBackPressed() {
        val current: Fragment? = supportFragmentManager.findFragmentById(R.id.events_container)
        if (current is ValuesVerticalFiltersListFragment) {
            current.navigateBackWithSelectedValueOrNot()
        } else if (current is MeetingRequestChooseDateTimeFragment) {
            current.revertBackChangesIfUserDoestSaveThem()
        }else {
            super.onBackPressed()
        }
    }
}
