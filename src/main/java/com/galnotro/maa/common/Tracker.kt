/*
 * Sends analytics for the app to Mixpanel and leaves breadcrumbs in Firebase Crashlytics. The
 * Event, Property and Value objects hold the strings that callers pass to track. identify writes
 * the current user's profile attributes, and track sends one event with its key/value pairs.
 * Before each event is sent, the shared super properties are rebuilt for either the TopLink or the
 * event context. The Mixpanel instance is created once, when the object is first used. Nearly
 * every write is skipped when the signed-in parent user is a super admin.
 */
package com.galnotro.maa.common

import android.Manifest
import android.app.AppOpsManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.Context
import android.os.Build
import android.util.Base64

import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsLocationManager

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 *
 * Singleton responsible for collecting basic analytics and crashlytics
 *
 */

@Suppress("SpellCheckingInspection")
object Tracker {

    /**
     * Event names passed as the second argument of track, and shown as-is in Mixpanel.
     */
    object Event {

        const val LOGIN = "Login"
        const val LOGOUT = "Logout"

        const val OPEN_NOTIFICATION = "Open notification"

        const val BROWSE_PAGE = "Browse page"
        const val REGISTER = "Register"
        const val SUBMIT = "Submit"

        const val ADD_SESSION_TO_AGENDA = "Add session to agenda"
        const val START_SESSION = "Start session"
        const val JOIN_BY_TELEPHONE = "Join by telephone"
        const val JOIN_ONLINE_MEETING = "Join online meeting"

        const val SEARCH = "Search"
        const val CONTACT_US = "Contact us"
        const val UPDATE_SETTINGS = "Update settings"
        const val ADD_PERSONAL_ENTRY_TO_AGENDA = "Add personal entry to agenda"

        const val LIKE_POINT = "Like point"
        const val MAKE_POINT = "Make point"
        const val INTERACTION = "Interaction"

        const val GENERATE_BRIEFING = "Generate briefing"

        const val SEND_MESSAGE = "Send message"
        const val SEND_REQUEST = "Send request"
        const val VIEW_POINT = "View point"

        const val SERVICE_ERROR = "Service error"
        const val OPEN_DOCUMENT = "Open document"
        const val OPEN_ATTACHMENT = "Open attachment"
        const val START_MEDIA = "Start media"
        const val NO_ACCESS = "No access"
        const val FOLLOW = "Follow"
    }

    /**
     * Property keys that make up the key halves of the key/value pairs passed to track.
     */
    object Property {

        const val USER_ID = "userId"
        const val NEW_CONVERSATION = "newConversation"
        const val LENGTH = "length"
        const val HAS_ATTACHMENT = "hasAttachment"
        const val MESSAGE = "message"
        const val FROM = "from"
        const val TYPE = "type"
        const val CONVERSATION_ID = "conversationId"
        const val ATTACHMENT_NAME = "attachmentName"
        const val AUTHOR_NAME = "authorName"
        const val AUTHOR_ID = "authorId"

        const val PAGE = "page"
        const val ATTACHMENT_TYPE = "attachmentType"

        const val DOCUMENT_NAME = "documentName"
        const val DOCUMENT_TYPE = "documentType"
        const val SESSION_ID = "sessionId"
        const val SESSION_NAME = "sessionName"
        const val SESSION_TIER = "sessionTier"
        const val SESSION_TYPE = "sessionType"
        const val ENTITY_ID = "entityId"
        const val ENTITY_TYPE = "entityType"
        const val ORIGIN = "origin"
        const val IS_LIVE = "isLive"
        const val ENTITY_NAME = "entityName"
        const val KEYWORD = "keyword"
        const val FILTERS_TYPES = "filtersType"
        const val FILTERS_VALUES = "filtersValue"
        const val ACTION = "action"
        const val POINT_ID = "pointId"
        const val IS_SUBPOINT = "isSubpoint"
        const val SUBPAGE = "subpage"
        const val CONTEXT_ID = "contextId"
        const val CONTEXT_NAME = "contextName"
        const val CONTEXT_TYPE = "contextType"
        const val URL = "url"
        const val MIME_TYPE = "mimeType"
        const val IS_FEATURED = "isFeatured"
        const val CODE = "code"
        const val DESCRIPTION = "description"

        const val EVENT_ID = "eventId"
        const val EVENT_NAME = "eventName"
        const val SOURCE = "source"
        const val LOCATION = "location"
        const val CREATED = "created"
        const val COUNT = "count"

        const val VALUE = "value"
        const val LABEL = "label"
        const val PARENT_AUTHOR_ID = "parentAuthorId"
        const val PARENT_AUTHOR_NAME = "parentAuthorName"
        const val VIRTUAL_SESSION_TYPE = "virtualSessionType"
        const val PARENT_ID = "parentId"
    }

    /**
     * Value strings used as the value halves of track pairs, such as page names, actions and
     * content types; their casing varies and is sent unchanged.
     */
    object Value {

        const val ABOUT = "About"
        const val CITY = "City"
        const val COUNTRY = "Country"
        const val STREET = "Street"
        const val EVENTS = "Events"
        const val FEED = "Feed"
        const val GROUP = "Group"
        const val GROUPS = "Groups"
        const val MESSAGES = "Messages"
        const val MY_GROUPS = "My groups"
        const val PEOPLE = "People"
        const val HOME = "Home"
        const val NETWORK = "Network"
        const val MENU = "Menu"
        const val INBOX = "Inbox"
        const val POST = "Post"
        const val FILE = "File"
        const val IMAGE = "image"
        const val LINK = "Link"
        const val AFFILIATED_EVENT = "Affiliated event"
        const val MORE = "More"
        const val LIBRARY = "Library"
        const val SETTINGS = "Settings"
        const val PERSONAL_ENTRY = "Personal entry"
        const val FEEDBACK = "Feedback"
        const val HELP = "Help"
        const val COMMUNITY_MEETING = "Community meeting"
        const val WEBCAST = "Webcast"
        const val ALL = "All"
        const val PROGRAMME = "Programme"
        const val PARTICIPANTS = "Participants"
        const val DISCOVERY = "Discovery"
        const val USER = "User"
        const val CHAT = "chat"
        const val INSIGHT_AREAS = "Insight Areas"
        const val EVENT = "Event"
        const val COMMUNITIES = "Communities"
        val SUB_COMMUNITIES: Any = "Sub-communities"
        const val MY_CONTACTS = "My contacts"
        const val ACCEPT = "accept"
        const val MEMBER_OF = "Member of"
        const val MEETING_REQUEST = "meeting request"
        const val URL = "url"
        const val ACCEPT_INVITATION = "accept invitation"
        const val DELEGATE_INVITATION = "delegate invitation"
        const val RESCHEDULE = "reschedule"
        const val CANCEL = "cancel"
        const val VIRTUAL_BILATERAL = "virtual bilateral"
        const val BILATERAL = "bilateral"
        const val MESSAGE = "message"
        const val DOCUMENT = "document"
        const val MEETING = "meeting"
        const val ZOOM_CALL = "Zoom call"
        const val HOME_PAGE = "Home page"
        const val WEBCAST_LIVE = "webcast/live"
        const val WEBCAST_ON_DEMAND = "webcast/ondemand"
        const val ARTICLE = "Article"
        const val VIDEO = "Video"
        const val MAPS = "Maps"
        const val RELATED = "Related"
        const val SESSION = "Session"
        const val INSIGHT_AREA = "Insight Area"
        const val PLATFORM = "Platform"
        const val STRUCTURE = "Structure"
        const val CONVERSATION = "Conversation"
        const val AGENDA = "Agenda"
        const val FILTERS = "Filters"
        const val VENUES = "Venues"
        const val UPCOMING_EVENTS = "Upcoming Events"
        const val USEFUL_INFORMATION = "Useful Information"
        const val HIDDEN = "Hidden"
        const val CONNECT = "Connect"
        const val OVERVIEW = "Overview"
        const val PAST_EVENTS = "Past Events"
        const val CREATE = "create"
        const val CREATE_CONVERSATION = "Create conversation"
        const val LOGIN = "Login"
        const val PASSCODE = "passcode"
        const val PASSWORD = "password"
        const val PASSWORDLESS_EMAIL = "passwordless-email"
        const val PICTURE = "picture"
        const val SIGNUP = "signup"
        const val NETWORK_MAPS = "Network maps"
        const val NETWORK_MAPS_VISIBILITY_LEVEL = "network maps visibility level"
        const val SEARCH = "Search"
        const val DISCOVER = "Discover"
        const val NOTIFICATIONS = "Notifications"

        const val MY_PROJECTS = "My projects"
        const val MY_PARTY = "My party"
        const val DECLINE = "decline"
        const val BOOKMARK = "bookmark"
        const val ADD_TO_AGENDA = "add to agenda"
        const val PARTNERS = "Partners"
        const val INITIATIVES = "Initiatives"
        const val ADD_MY_SPOUSE = "add my spouse"
        const val CANCEL_MY_PARTICIPATION = "cancel my participation"
        const val CANCEL_MY_SPOUSE_PARTICIPATION = "cancel my spouse participation"
        const val BILATERAL_REQUEST = "bilateral request"
        const val COMMUNITY = "Community"
        const val ORGANISATION = "Organisation"
        const val ORGANISATIONS = "Organisations"
        const val PRIVACY_PREFERENCES = "Privacy Preferences"
        const val INFORMATION = "Information"
        const val MANAGERS = "Managers"
        const val MEMBERS = "Members"
        const val MEMBER = "Member"
        const val ROOM = "Room"
        const val ROOMS = "Rooms"
        const val ORGANIZATION_PARTICIPANTS = "Organization participants"
        const val PROJECT = "Project"
        const val SENDBIRD_GROUP_MEMBERS = "Sendbird group members"
        const val VENUE = "Venue"
        const val PUSH = "push"
        const val SIMILAR_SESSIONS = "Similar sessions"
        const val SESSION_SPEAKERS = "Session speakers"
        const val SPOTLIGHT ="Spotlight"
        const val REACCEPT ="reaccept"
        const val REACCEPT_WITH_SPOUSE ="reaccept with spouse"

    }

    /**
     * Created in init and never cleared, so every later null-safe call reaches the same instance.
     */
    private var mixpanel: MixpanelAPI? = null
    /**
     * Last non-null list given to identify; it is kept so that a later identify() with no argument
     * can still report registrations.
     */
    private var registeredEvents: ArrayList<Toplink.BaseEvent>? = null

    /**
     * Keys of the super properties rebuilt by setGlobalProperties and attached to every tracked
     * event; the event and badge keys are also written as people properties in identify.
     */
    private const val PROPERTY_GLOBAL_EVENT_ID = "eventId"
    private const val PROPERTY_GLOBAL_EVENT_NAME = "eventName"
    private const val PROPERTY_GLOBAL_CONTEXT = "context"
    private const val PROPERTY_GLOBAL_SENDER_ID = "senderId"
    private const val PROPERTY_GLOBAL_BADGE_TYPE = "badgeType"
    private const val PROPERTY_GLOBAL_PLATFORM = "platform"

    /**
     * Value of the context super property: TopLink for TopLink screens and Event otherwise; the
     * app name value is used for both the platform super property and the Platforms people list.
     */
    private const val VALUE_GLOBAL_TOPLINK = "TopLink"
    private const val VALUE_GLOBAL_EVENT = "Event"
    private const val VALUE_GLOBAL_TOPLINK_APP = "TopLink App"

    /**
     * Crashlytics custom key under which the current super properties are stored as a JSON string.
     */
    private val VALUE_GLOBAL_PARAMETERS_CRASHLYTICS = "Global Parameters"

    init {
        // The native library must be loaded before getNativeProdKey is called, otherwise the
        // external call cannot be resolved.
        System.loadLibrary("keys")
        if (mixpanel == null) {
            // The project token comes from native code as Base64 and is decoded to a string before
            // the instance is obtained.
            mixpanel = MixpanelAPI.getInstance(
                App.instance,

                String(Base64.decode(getNativeProdKey(), Base64.DEFAULT))
            )
        }
    }

    /**
     * Writes people properties for the current identity. Any failure is swallowed so that
     * analytics never breaks the caller; passing null reuses the events stored by an earlier call.
     */
    fun identify(events: ArrayList<Toplink.BaseEvent>? = null) {
        try {
            // The events are stored before the super admin check, so they are kept even when
            // nothing is sent.
            if (events != null) {
                registeredEvents = events
            }

            if (User.parent?.super_admin == true) return

            val user = User.current
            val profile = Profile.load()
            val me = User.me
            // Prefers the id of User.me and falls back to User.current; when both are null, no
            // profile data is written at all.
            val identity = me?.id ?: user?.id

            identity?.let {
                mixpanel?.people?.identify(it)
                mixpanel?.people?.set("deviceModel",Build.MODEL)


                // union adds the app name to the Platforms list without duplicating it, so other
                // platforms already in the list are kept.
                val platforms = JSONArray()
                platforms.put(VALUE_GLOBAL_TOPLINK_APP)
                mixpanel?.people?.union("Platforms",platforms)

                // Reads the same preference key that the settings screen uses for calendar sync;
                // it defaults to false when the preference was never set.
                val syncConentString = App.instance.getString(R.string.pref_sync_agenda_with_calendar)
                val isSyncWithDeviceCalendar =
                    App.instance.sharedPrefs.getBoolean(syncConentString, false)
                mixpanel?.people?.set("isCalendarSync", isSyncWithDeviceCalendar)

                // Each flag is computed at identify time, so it only changes in Mixpanel on the
                // next identify.
                mixpanel?.people?.set("isPushEnabled", areNotificationsEnabled())
                mixpanel?.people?.set("isLocationEnabled", isLocationEnabled())
                mixpanel?.people?.set("isWatchPaired", isWatchPaired())

                val event = CurrentEvent.load()
                event?.let { peopleSet(PROPERTY_GLOBAL_EVENT_ID, it.id) }
                event?.let { peopleSet(PROPERTY_GLOBAL_EVENT_NAME, it.name) }
                // Writes to the same isLocationEnabled key as the permission check above; when
                // this value is non-null, it replaces the earlier one.
                peopleSet("isLocationEnabled", NetworkMapsLocationManager.instance.isLocationEnabledUsedForTracking())


                mixpanel?.people?.set("id", it)
                mixpanel?.people?.set("Age", me?.age)
                mixpanel?.people?.set("Gender", me?.gender)

                // Formats today's date as year-month-day in the app locale; setOnce below keeps
                // the value from the very first identify and ignores later ones.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                val currentDate = simpleDateFormat.format(Date())

                mixpanel?.people?.setOnce("First Login Date",currentDate)


                peopleSet("Engagement manager id", me?.primaryEngagementManager?.id)
                mixpanel?.people?.set("forumStaff", profile?.forumStaff == true)
                peopleSet(
                    "Organisation primary community",
                    me?.organizationPrimaryCommunity?.name
                )
                peopleSet("Organisation id", me?.organizationId)
                peopleSet(PROPERTY_GLOBAL_BADGE_TYPE, profile?.registration?.badgeType)
                peopleSet(
                    "isOperationalContact",
                    me?.operationalContact
                )
                peopleSet("Primary community", me?.primaryCommunity?.name)

                // Stores only the names of every known community and project, as lists.
                peopleSet("Communities", Toplink.Communities.all.values.map { it.name })
                peopleSet("Projects", Toplink.Projects.all.values.map { it.name })
                // Insight Areas are the known topics whose keys are among the user's followed ids;
                // the property is written only when at least one of them matches.
                user?.followedTopicsIds?.let { topicIds ->
                    Toplink.Topics.all.filterKeys { topicIds.contains(it) }
                        .takeIf { it.isNotEmpty() }
                        ?.let { topics ->
                    peopleSet("Insight Areas", topics.values.map { it.name })
                        }
                }
                // Uses the English name when present, otherwise the local name; a null list is
                // skipped by peopleSet.
                val registrationList = registeredEvents?.map {
                    it.englishName ?: it.name
                }
                peopleSet("Registrations", registrationList)

                peopleSet("Profile", me?.accountProfile)

                peopleSet("SI Subscription", me?.subscriptionSI?.subscription)
                peopleSet("SI Subscription Type", me?.subscriptionSI?.subscriptionType)

                val informalProfile = me?.informalProfile
                // Null or whitespace-only text counts as not set.
                peopleSet("isInformalProfileSet", !informalProfile.isNullOrBlank())

            }
        } catch (e: Throwable) {
            // Catches any Throwable, including errors, and only prints it.
            print(e)
        }
    }

    /**
     * Rebuilds all super properties from scratch on each call. Both contexts get senderId,
     * platform and context; only the event context adds badgeType, eventId and eventName, taken
     * from the current profile and event.
     */
    private fun setGlobalProperties(isToplink: Boolean) {

        if (User.parent?.super_admin == true) return

        try {
            val properties = JSONObject()

            val user       = User.current
            val profile    = Profile.load()

            // Without a current user, neither senderId nor badgeType is added.
            user?.let {
                it.id?.let { identity ->
                    properties.put(PROPERTY_GLOBAL_SENDER_ID,identity )
                }
                // In the TopLink context the badge type is dropped, because it belongs to an event
                // registration.
                if(isToplink){
                    mixpanel?.unregisterSuperProperty(PROPERTY_GLOBAL_BADGE_TYPE)
                }else{
                    profile?.registration?.badgeType?.let {
                        identity ->
                        properties.put(PROPERTY_GLOBAL_BADGE_TYPE, identity)
                    }
                }
            }

            val event = CurrentEvent.load()

            // Uses the English name of the current event for eventName; either field is left out
            // when it is null.
            if(isToplink){
                mixpanel?.unregisterSuperProperty(PROPERTY_GLOBAL_EVENT_ID)
                mixpanel?.unregisterSuperProperty(PROPERTY_GLOBAL_EVENT_NAME)
            }else{
                event?.let {
                    identity ->
                    identity.id?.let {
                        id ->
                        properties.put(PROPERTY_GLOBAL_EVENT_ID, id)
                    }
                    identity.englishName?.let {
                        name ->
                        properties.put(PROPERTY_GLOBAL_EVENT_NAME, name)
                    }
                }
            }

            // Platform and context are added every time, whatever user or event data exists.
            properties.put(PROPERTY_GLOBAL_PLATFORM, VALUE_GLOBAL_TOPLINK_APP)
            properties.put(PROPERTY_GLOBAL_CONTEXT, if (isToplink) VALUE_GLOBAL_TOPLINK else VALUE_GLOBAL_EVENT)

            // Clearing before registering removes keys from the previous context. For example,
            // after switching from an event to TopLink, eventId no longer rides on new events.
            mixpanel?.clearSuperProperties()
            mixpanel?.registerSuperProperties(properties)

            // Mirrors the same properties into Crashlytics, so crash reports show the context of
            // the last tracked event.
            FirebaseCrashlytics.getInstance().setCustomKey(VALUE_GLOBAL_PARAMETERS_CRASHLYTICS,properties.toString())

        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * Chooses the context from whether the caller is a ToplinkActivity; a null context means
     * nothing is tracked.
     */
    fun track(context: Context?, event: String, vararg properties: Any?) {
        context?.let {
            track(it is ToplinkActivity, event, *properties)
        }

    }


    /**
     * Sends one event. Pairs come in as key, value, key, value. For example, (KEYWORD, "abc",
     * PAGE, null) becomes {"keyword":"abc"}.
     */
    fun track(isToplink: Boolean, event: String, vararg properties: Any?) {

        // Super admins are never tracked, and their super properties are left untouched.
        if (User.parent?.super_admin == true) return

        try {
            val value = JSONObject()

            // properties are key/value pairs
            for (i in 0..properties.size - 1 step 2) {
                // A pair is dropped when either its key or its value is null; keys are converted
                // with toString.
                if (properties[i] != null && properties[i + 1] != null) {
                    value.put(properties[i].toString(), properties[i + 1])
                }
            }

            // Super properties are refreshed before each send, so the event always carries the
            // current user, event and context.
            setGlobalProperties(isToplink)

            mixpanel?.track(event, value)
            // Also logs the event name followed by its JSON as a Crashlytics breadcrumb.
            FirebaseCrashlytics.getInstance().log("$event$value")
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * Mixpanel's reset clears the stored identity and super properties, so the next identify
     * starts from a fresh state.
     */
    fun reset() {
        mixpanel?.reset()
    }

    /**
     * Asks Mixpanel to send the queued data now instead of waiting for its next scheduled upload.
     */
    fun flush() {
        mixpanel?.flush()
    }

    /**
     * Reads the notification app-op through reflection, because checkOpNoThrow and
     * OP_POST_NOTIFICATION are hidden AppOpsManager members. Any reflection or cast failure
     * reports false.
     */
    private fun areNotificationsEnabled(): Boolean {
        try {
            val mAppOps = App.instance.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val appInfo = App.instance.applicationInfo
            val pkg = App.instance.applicationContext.packageName
            val uid = appInfo.uid

            val appOpsClass = Class.forName(AppOpsManager::class.java.name)

            val checkOpNoThrowMethod = appOpsClass.getMethod(
                "checkOpNoThrow",
                Integer.TYPE,
                Integer.TYPE,
                String::class.java
            )
            // The field is static, so the argument given to get is ignored and the op code is read
            // directly.
            val opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
            val value: Int = opPostNotificationValue.get(Int::class.java) as Int

            // Notifications count as enabled only when the op mode for this uid and package is
            // MODE_ALLOWED.
            return checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) as Int == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            return false
        }
    }

    /**
     * True only when both fine and coarse location are granted; 0 is
     * PackageManager.PERMISSION_GRANTED.
     */
    private fun isLocationEnabled(): Boolean {
        val checkSelfPermission = ContextCompat.checkSelfPermission(App.instance,
            Manifest.permission.ACCESS_FINE_LOCATION) == 0 && ContextCompat.checkSelfPermission(App.instance,
            Manifest.permission.ACCESS_COARSE_LOCATION) == 0

        return checkSelfPermission
    }

    /**
     * Looks for a bonded Bluetooth device whose class is a wrist watch.
     */
    private fun isWatchPaired() : Boolean{
       // A missing Bluetooth permission throws SecurityException; it is turned into null, which
       // gives false, as does a device with no adapter.
       val pairedDevices = try {
           BluetoothAdapter.getDefaultAdapter()?.bondedDevices
       } catch (e: SecurityException) {
           null
       }
        return pairedDevices?.any { it?.bluetoothClass?.deviceClass == BluetoothClass.Device.WEARABLE_WRIST_WATCH } == true

    }

    /**
     * Sets one people property, unless the user is a super admin. A null value writes nothing, so
     * the stored value in Mixpanel is kept rather than cleared.
     */
    fun peopleSet(key: String, value: Any?) {

        if (User.parent?.super_admin == true) return

        value?.let {
            mixpanel?.people?.set(key, it)
        }
    }


    /**
     * Adds one to the App launches counter on the people profile for each call.
     */
    fun trackAppLaunches(){

        if (User.parent?.super_admin == true) return

        mixpanel?.people?.increment("App launches", 1.0)


    }

    /**
     * Native getters for the Base64 project tokens; only the production one is used, in init.
     */
    private external fun getNativeProdKey(): String
    private external fun getNativeStagingKey(): String
    private external fun getNativeQaKey(): String
}
