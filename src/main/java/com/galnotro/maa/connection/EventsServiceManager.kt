/*
 * Wraps the backend's REST endpoints for events, sessions, bilateral meetings, projects,
 * communities, matchmaking, notifications and follows, turning app actions into HTTP calls. Each
 * call pairs a URL with a parser: some parsers return model objects, others write records into the
 * local database or fill a list as a side effect. Many event-scoped calls first resolve the
 * current event id from the stored CurrentEvent and do nothing, or return null, when none is
 * stored. Paged endpoints report the next page through link-header callbacks that fill a variable
 * or map, which loops read until no URL remains. Delta sync compares server and local id/revision
 * pairs, deletes local rows the server no longer has and refetches changed ones in chunks of 90.
 */
package com.galnotro.maa.connection

import android.content.Intent
import android.net.Uri

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sendbird.android.SendBird
import com.galnotro.maa.App
import com.galnotro.maa.common.Key
import com.galnotro.maa.common.SessionOccupancy
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.PrivacySettings
import com.galnotro.maa.data.User
import com.galnotro.maa.data.parsers.EventsParser
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.parsers.PlatformsParser
import com.galnotro.maa.data.parsers.ToplinkSearchParser
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.fcm.SendbirdFirebaseMessagingService
import com.galnotro.maa.ui.AuthStateManager
import java.util.ArrayList
import java.util.TimeZone

import org.json.JSONObject
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.data.Recommendation
import org.json.JSONException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import android.text.TextUtils
import com.galnotro.maa.data.parsers.SessionsParser
import com.galnotro.maa.ui.fragments.events.MeetingRequestCreateFragment
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsLocationManager
import java.util.Hashtable
import com.galnotro.maa.common.DialIn
import com.galnotro.maa.common.SessionStatus
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.parsers.AgendaItemParser
import com.galnotro.maa.data.parsers.AgendaRoleParser
import com.galnotro.maa.data.parsers.IdsParser
import com.galnotro.maa.data.parsers.InvitationParser
import com.galnotro.maa.data.parsers.OrganisersParser
import com.galnotro.maa.data.parsers.ParticipantsParser
import com.galnotro.maa.data.parsers.SimpleRecordsParser
import com.galnotro.maa.data.parsers.ChangeSpouseParser
import com.galnotro.maa.data.parsers.simpleParser
import com.galnotro.maa.common.IOUtils
import java.io.InputStream
import java.io.InputStreamReader
import java.util.HashMap
import android.content.ContentValues
import com.galnotro.maa.common.print
import com.galnotro.maa.data.MasqueradeUser
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.parsers.DocumentsParser
import com.galnotro.maa.data.parsers.PermissionsParser
import com.galnotro.maa.data.parsers.SimpleParser
import com.galnotro.maa.data.parsers.VenuesParser
import java.util.HashSet
import org.json.JSONArray
import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.parsers.DeltaFilterParser
import com.galnotro.maa.data.parsers.ToplinkNotificationParser
import com.galnotro.maa.data.parsers.ToplinkSearchTrendingParser
import com.galnotro.maa.data.toplink.Toplink.CommunityOrProjectPermissions
import com.galnotro.maa.data.toplink.Toplink.FilterModelWithEverything
import com.galnotro.maa.data.toplink.Toplink.Library
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.data.toplink.Toplink.PossibleValueFilterObject
import com.galnotro.maa.data.toplink.Toplink.Search
import kotlin.math.min
import com.galnotro.maa.common.FeatureInfo

/**
 * Every request goes through the get, post, put, patch and delete helpers inherited from
 * EventsConnectionManager; the parser argument decides whether a call yields an object to return
 * or only stores data somewhere else.
 */
class EventsServiceManager : EventsConnectionManager() {

    //////// POST ////////////////////////

    fun logout() {
        val endpoint =
            "${fwsUrl}/authentication/v1/sso/revoke"
        // The body carries the client id and the current access token; the token is read here,
        // before the finally block below clears the auth state.
        val jsonObject = JSONObject().apply {
            put("client_id", AuthServiceManager.CLIENT_ID)
            put("token", AuthStateManager.authState?.accessToken)
        }
        // The finally block wipes and persists the auth state even when the revoke request throws,
        // so the device is signed out locally either way while the exception still reaches the
        // caller.
        try {
            post(endpoint, jsonObject.toString())
        } finally {
            AuthStateManager.authState = null
            AuthStateManager.saveAuthState()
        }
    }

    /**
     * Switches the session to another user: the server returns an id token for userId within the
     * current event, the token is decoded into a User that becomes current, and getMe then reloads
     * profile and registered events for that identity.
     */
    fun masquerade(userId: String?, parentToken: String? = null): User? {
        val endpoint =
            "${fwsUrl}/authentication/v1/sso/masquerade"
        val jsonObject = JSONObject().apply {
            put("client_id", AuthServiceManager.CLIENT_ID)
            put("client_secret", AuthServiceManager.CLIENT_SECRET)
            put("masquerade_as", userId)
            put("event_id", getCurrentEventId())
        }
        val result = post(
            endpoint,
            jsonObject.toString(),
            simpleParser<JsonObject>()
        ) as JsonObject?
        val token = result?.get("id_token")?.asString
        // A missing or null id_token ends the call before any local state is touched.
        if (token == null) {
            return null
        }
        return AuthStateManager.getUserFromToken(token)?.apply {
            delegateIdToken = token
            // Only a first-level switch, with no parentToken, stores the user who is current at
            // this moment under the parentUser key; a nested switch leaves that stored user as it
            // was.
            if (parentToken == null) {
                User.current?.save("parentUser")
            }
            // saveCurrent must run before getMe, because getMe attaches the registered events to
            // whatever User.getCurrent() returns.
            saveCurrent()
        }?.let {
            // This block runs only when a user was decoded from the token, so getMe is skipped on
            // failure and the method returns null.
            getMe()
            return it
        }
    }

    //////// GET ////////////////////////

    fun getThemes(eventId: String?): ArrayList<Toplink.Theme>? {
        // The themes endpoint answers with a bare JSON array, which Gson reads into an array and
        // copies into an ArrayList; a null parse yields null.
        val endpoint = "${FWSEndpoints.EventsMicroServicePath}/$eventId/themes"
        return (get(endpoint, object : Parser<ArrayList<Toplink.Theme>>() {
            override fun parse(inputStream: InputStream, size: Long): ArrayList<Toplink.Theme>? =
                Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Theme>::class.java)?.toCollection(ArrayList())
        }) as ArrayList<Toplink.Theme>?)
    }

    /**
     * Runs a session search for the event, from offset 0 with 20 results, and returns only the
     * values of its sessionThemes facet as Theme objects; the next-page URL and parsed filters are
     * set on the search result but do not leave this method.
     */
    fun searchThemes(event: Toplink.Event?): ArrayList<Toplink.Theme>? {
        // Virtual events are shown in the device's time zone
        val encodedTimezone = Uri.encode(
            if (event?.format == "Virtual")
                TimeZone.getDefault().id
            else
                event?.timezone
        )
        // The time zone is encoded with Uri.encode because ids such as Europe/Zurich contain a
        // slash that must not split the query value.
        val endpoint =
            "${fwsUrl}/search/v1/search/events/${event?.id}?objectType=session&from=0&size=20&timezone=${encodedTimezone}"
        var nextPageUrl: String? = null
        val searchResult = get(
            endpoint,
            ToplinkSearchParser(),
            object : LinkHeaderCallback {
                // The callback runs as part of the request and keeps the url entry of the parsed
                // link header so it can be attached to the result once get returns.
                override fun onLinkHeader(map: Map<String, String>) {
                    nextPageUrl = map["url"]
                }
            }
        ) as Toplink.Search.Result?
        searchResult?.nextPageUrl = nextPageUrl
        searchResult?.filters?.let {
            searchResult?.filtersParsedArray = parseFilters(it)
        }
        // Each entry of the sessionThemes array is a map of facet fields that Theme is built from;
        // a missing facet or result gives null.
        return searchResult?.filters?.get("sessionThemes")?.map {
            Toplink.Theme(it)
        } as ArrayList<Toplink.Theme>?
    }

    /**
     * EventsParser collects the events into its own list while parsing, so the list comes from the
     * parser rather than from get; only the first 100 registered events in user scope are
     * requested.
     */
    private fun getRegisteredEvents(): ArrayList<Toplink.BaseEvent> {
        val endpoint =
            "${fwsUrl}/events/v1/events_sessions?page_index=1&per_page=100&scope=user&status=registered"
        val parser = EventsParser()
        get(endpoint, parser)
        return parser.events
    }

    /**
     * Returns suggested_registration from the first element of the JSON array; an empty array, a
     * missing field or a null body all give null.
     */
    fun getEventRegistrationType(eventId: String?): String? {
        val endpoint =
            "${fwsUrl}/registrations/api/V1/open-reg/whichreg/${eventId}"
        val responseCode = get(
            endpoint,
            simpleParser<JsonArray>()
        ) as JsonArray?
        return responseCode?.firstOrNull()?.asJsonObject?.get("suggested_registration")?.asString
    }

    fun getOpenRegistration(eventId: String?): Toplink.Event.OpenRegistration? {
        val endpoint =
            "${fwsUrl}/registrations/api/V1/open-reg/action/${eventId}"
        return (get(
            endpoint,
            simpleParser<Toplink.Event.OpenRegistration>()
        ) as Toplink.Event.OpenRegistration?)
    }

    /**
     * Registration and cancellation share one URL: POST with an empty body registers and is parsed
     * as the new OpenRegistration, while deleteOpenRegistration sends DELETE to the same path.
     */
    fun postOpenRegistration(eventId: String?): Toplink.Event.OpenRegistration? {
        val endpoint =
            "${fwsUrl}/registrations/api/V1/open-reg/registration/${eventId}"
        val response = post(
            endpoint,
            "",
            simpleParser<Toplink.Event.OpenRegistration>()
        )
        return (response as Toplink.Event.OpenRegistration?)
    }

    fun deleteOpenRegistration(eventId: String?) {
        val endpoint =
            "${fwsUrl}/registrations/api/V1/open-reg/registration/${eventId}"
        delete(endpoint)
    }

    /**
     * Requests an SSO token tied to urlString, passed as the ssoRedirectionUrl query parameter,
     * and returns the token field of the JSON reply, or null when it is missing.
     */
    fun getTempSingleSignOnTokenForUrl(urlString: String): String? {
        val endpoint =
            Url.from(FWSEndpoints.AUTHENTICATION_SSO_ENDPOINT)
                .addQueryParameter("ssoRedirectionUrl", urlString)
                .toString()
        val response = get(
            endpoint,
            simpleParser<JsonObject>()
        ) as JsonObject?
        return response?.get("token")?.asString
    }

    /**
     * Two steps: get a token for the event's registration page on toplinkUrl, then build an access
     * URL carrying the client id and that token. The second step makes no request; a null token
     * gives a null result.
     */
    fun getLegacyRegistrationUrl(eventId: String?): String? {
        val ssoTokenResponse = getTempSingleSignOnTokenForUrl("${toplinkUrl}/events/$eventId/event-name/participation/registration")
        return ssoTokenResponse?.let {
            Url.from(FWSEndpoints.URL_FOR_ACCESS_SSO_URLS)
                .addQueryParameter("clientId", AuthServiceManager.CLIENT_ID)
                .addQueryParameter("token", it)
                .toString()
        }
    }

    /**
     * Gson maps the reply onto the nested Version class; fields absent from the JSON stay null.
     */
    fun getAppUpdateInfo(): Version? {
        val endpoint =
            "${fwsUrl}/feature-flags/v1/app-versions"
        val response = get(
            endpoint,
            object : Parser<Version>() {
                override fun parse(inputStream: InputStream, size: Long): Version? =
                    Gson().fromJson(InputStreamReader(inputStream), Version::class.java)
            }
        ) as Version?
        return response
    }

    fun getSalesforceHelpTokenForUserId(): Toplink.SalesforceHelpTokenResponse? {
        val response = get(
            FWSEndpoints.AUTHENTICATION_SALESFORCE_SSO_ENDPOINT,
            simpleParser<Toplink.SalesforceHelpTokenResponse>()
        ) as Toplink.SalesforceHelpTokenResponse?
        return response
    }

    /**
     * Refreshes the signed-in user's profile and registered events. User.me is overwritten even
     * with null, then the events are stored on the current user and persisted before Tracker is
     * identified with them.
     */
    fun getMe() {
        val response =
            get(
                "${fwsUrl}/users/v1/user/me",
                simpleParser<User.Me>()
            ) as User.Me?
        User.me = response
        val events = getRegisteredEvents()
        // With no current user stored, the events are still fetched and passed to Tracker but
        // saved nowhere.
        User.getCurrent()?.run { this.events = events; saveCurrent() }
        Tracker.identify(events)
    }

    /**
     * Returns the server's current event without storing it; getEvent is the variant that saves
     * the parsed event.
     */
    fun getCurrentEvent(): CurrentEvent? {
        val response =
            Url.from(FWSEndpoints.EVENTS_CURRENT_ENDPOINT).toString()
                .let {
                    get(
                        it,
                        simpleParser<CurrentEvent>()
                    ) as CurrentEvent?
                }
        return response
    }

    /**
     * The type value lists two activity types joined by ||, the same separator that
     * searchFeaturedProjects uses for listing categories.
     */
    fun getPlatformUpcomingEvents(platformId: String): ArrayList<Toplink.Event>? {
        val response = Url.from("${fwsUrl}/communities/v1/platforms/$platformId/activities")
            .addQueryParameter("timeframe", "upcoming")
            .addQueryParameter("type", "Forum Event||Affiliated Event").toString()
            .let {
                get(it, object : Parser<ArrayList<Toplink.Event>>() {
                    override fun parse(inputStream: InputStream, size: Long): ArrayList<Toplink.Event>? =
                        Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Event>::class.java)?.toCollection(ArrayList())
                }) as ArrayList<Toplink.Event>?
            }
        return response
    }

    fun getUsersOnNetworkMaps(): Array<Toplink.UsersOnNetworkMapResponseObject>? {
        val response =
            Url.from(FWSEndpoints.NETWORK_MAPS_ENDPOINT).toString().let {
                    get(
                        it,
                        object : Parser<Array<Toplink.UsersOnNetworkMapResponseObject>>() {
                            override fun parse(inputStream: InputStream, size: Long): Array<Toplink.UsersOnNetworkMapResponseObject>? =
                                Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.UsersOnNetworkMapResponseObject>::class.java)
                        }
                    ) as Array<Toplink.UsersOnNetworkMapResponseObject>?
                }
        return response
    }

    /**
     * Reads the location from the same endpoint that
     * postUpdatedLocationToTheServerWithLatitudeLongitudeVisibility writes to.
     */
    fun getMyVisibilityOnNetworkMaps(): Toplink.Coordinate? {
        val response = Url.from(FWSEndpoints.USER_LOCATION_UPDATE_ENDPOINT).toString().let {
            get(it, object : Parser<Toplink.Coordinate>() {
                override fun parse(inputStream: InputStream, size: Long): Toplink.Coordinate? =
                    Gson().fromJson(InputStreamReader(inputStream), Toplink.Coordinate::class.java)
            }) as Toplink.Coordinate?
        }
        return response
    }

    /**
     * Returns null without a request when no current event is stored.
     */
    fun getSessionOccupancies(): Array<SessionOccupancy>? {
        return getCurrentEventId()?.let {
            Url.from(FWSEndpoints.EVENTS_OCCUPANCIES_ENDPOINT, it).toString().let {
                get(
                    it,
                    simpleParser<Array<SessionOccupancy>>()
                ) as Array<SessionOccupancy>?
            }
        }
    }

    /**
     * PlatformsParser handles the response itself; the cast result of get is discarded and nothing
     * is returned.
     */
    fun getEventPlatforms() {
        getCurrentEventId()?.let {
            Url.from("${FWSEndpoints.EVENTS_GET_EVENT_ENDPOINT}/platforms", it).toString().let {
                get(it, PlatformsParser()) as Unit?
            }
        }
    }

    /**
     * Fetches the number of pending agenda items for the current event and announces it by local
     * broadcast; the method returns null on every path, and no broadcast is sent when no current
     * event is stored.
     */
    fun getPendingAgendaItems(): Int? {
        getCurrentEventId()?.let {
            val response = Url.from(FWSEndpoints.EVENTS_PENDING_AGENDA_ITEMS_ENDPOINT, it).toString().let {
                get(it, object : Parser<Int>() {
                    // The body is plain text, read whole, trimmed and parsed as an integer: a body
                    // of " 3\n" gives 3, anything non-numeric gives null.
                    override fun parse(inputStream: InputStream, size: Long): Int? = IOUtils.readStringFromStream(inputStream).trim().toIntOrNull()
                }) as Int?
            }
            // The count is broadcast to listeners instead of being returned
            val intent = Intent(Key.PENDING_AGENDA_ITEMS_COUNT)
            // A null count still sends the broadcast, only without the extra, so receivers must
            // allow for it being absent.
            if (response != null) {
                intent.putExtra(Key.PENDING_AGENDA_ITEMS_COUNT, response)
            }

            // Key.PENDING_AGENDA_ITEMS_COUNT serves as both the intent action and the extra name;
            // delivery stays inside the app process through LocalBroadcastManager.
            LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent)
        }
        return null
    }

    /**
     * Get the Privacy Settings of the current User from FWS
     * @return [PrivacySettings] object parsed from FWS JSON
     */
    fun getPrivacySettings(): PrivacySettings? {
        val response =
            Url.from(FWSEndpoints.USERS_PRIVACY_SETTINGS_ENDPOINT).toString()
                .let {
                    get(it, object : Parser<PrivacySettings>() {
                        override fun parse(inputStream: InputStream, size: Long): PrivacySettings? =
                            Gson().fromJson(InputStreamReader(inputStream), PrivacySettings::class.java)
                    }) as PrivacySettings?
                }
        return response
    }

    /**
     * Update the Privacy Settings of the current User on FWS
     * @param privacySettings the [PrivacySettings] object that holds the values to sync
     */
    fun updatePrivacySettings(privacySettings: PrivacySettings?) {
        // The settings are serialised before the null check, but the PUT and every step after it
        // run only for a non-null argument.
        val endpoint =
            Url.from(FWSEndpoints.USERS_PRIVACY_SETTINGS_ENDPOINT).toString()
        val data: String = Gson().toJson(privacySettings)
        privacySettings?.let {
            put(endpoint, data, Parser.DummyParser())
            // After the settings are stored, the device is re-registered for regular FWS push
            // notifications whatever the message setting is.
            SendbirdFirebaseMessagingService.registerToFWSForRegularPushNotifications()

            // Also update the SendBird push token registration to match the user's choice
            if (it.notificationsMessagesVisible) {
                SendbirdFirebaseMessagingService.registerToSendbird()
            } else {
                // Removing all push tokens of the current SendBird user is asynchronous; the
                // lambda only logs when SendBird calls back.
                SendBird.unregisterPushTokenAllForCurrentUser {
                    Utils.logInfo("SendBird push notification disabled")
                }
            }
        }
    }

    /**
     * Get the user's push notification setting (on or off) from the FWS
     */
    fun arePushNotificationsEnabled(): Boolean {
        // Returns false without a request when no user is signed in; otherwise
        // notificationsMessagesVisible from a fresh read, or false when nothing is parsed.
        User.current?.let {
            return Url.from(FWSEndpoints.USERS_PRIVACY_SETTINGS_ENDPOINT).toString()
                .let {
                    val settings = get(it, object : Parser<PrivacySettings>() {
                        override fun parse(inputStream: InputStream, size: Long): PrivacySettings? =
                            Gson().fromJson(InputStreamReader(inputStream), PrivacySettings::class.java)
                    }) as PrivacySettings?
                    settings?.notificationsMessagesVisible ?: false
                }
        } ?:
        return false
    }

    /**
     * The parser is a lambda that reads the JSON array of projects with Gson and copies it into an
     * ArrayList; withNeeds=true is the only extra parameter.
     */
    fun getSupportSeekingProjects(): ArrayList<Toplink.Project>? {
        val response = Url.from(FWSEndpoints.PROJECTS_FORUM_OWNED_ENDPOINT)
            .addEncodedQueryParameter("withNeeds", "true")
            .toString()
            .let {
                get(it, { response: InputStream ->
                    Gson().fromJson(InputStreamReader(response), Array<Toplink.Project>::class.java)?.toCollection(ArrayList())
                }) as ArrayList<Toplink.Project>?
            }
        return response
    }

    @Throws(ConnectionException::class)
    fun searchSessionRelatedProjects(sessionId: String): ArrayList<Toplink.Project>? {
        // Builds one filter, sessions equal to sessionId, and runs a project search with it.
        val filters = ArrayList<Toplink.FilterModelWithEverything>()
        val filter1 = Toplink.FilterModelWithEverything()
        filter1 .keyWhichIsFilterCriteria = "sessions"
        filter1 .valueToBeSentToTheServer = sessionId
        filters.add(filter1)
        val result = searchToplinkWithFilters("projects", null, null, null, filters)
        // A null search result returns null; the remaining results are kept only when typed as
        // project, and each document is then cast to Project.
        result ?: return null
        // A result without data still yields an empty list
        return (result.data?.filter { it?.metadata?.type === Toplink.Search.Object.Type.project }?.map { it.document as Toplink.Project } ?: emptyList()).toMutableList() as ArrayList<Toplink.Project>
    }
    
    @Throws(ConnectionException::class)
    fun searchProjectSessions(projectId: String?): ArrayList<Toplink.Session>? {
        // Without a current event there is nothing to search, so null is returned.
        val eventId = getCurrentEventId()
        eventId ?: return null
        // Asks for at most 5 sessions linked to projectId, starting at 0, with displayFilters=0.
        val url = ("${fwsUrl}/search/v1/search/events/${eventId}?" +
                "&objectType=session" +
                "&projects=${projectId}" +
                "&from=0" +
                "&size=5" +
                "&displayFilters=0")
        // The body is read by Gson straight into Programme.Result rather than through
        // ToplinkSearchParser, so no filters or next-page URL are attached; each document is cast
        // to Session.
        return get(url, { response: InputStream -> Gson().fromJson(InputStreamReader(response), Programme.Result::class.java) })?.data?.map { it?.document as Toplink.Session }?.toMutableList() as ArrayList<Toplink.Session>?
    }
    
    @Throws(ConnectionException::class)
    fun searchForumProjects(): ArrayList<Toplink.Project>? {
        val filters = ArrayList<Toplink.FilterModelWithEverything>()
        val filter1 = Toplink.FilterModelWithEverything()
        // forumProjects=true is the only filter sent.
        filter1.keyWhichIsFilterCriteria = "forumProjects"
        filter1.valueToBeSentToTheServer = "true"
        filters.add(filter1)
        val result = searchToplinkWithFilters("projects", null, null, null, filters)
        val data = result?.data
        // Unlike searchSessionRelatedProjects, an empty or missing data list returns null here
        // rather than an empty list.
        if (data == null || data.isEmpty()) return null
        return data.filter { it?.metadata?.type === Toplink.Search.Object.Type.project }.map { it.document as Toplink.Project }.toMutableList() as ArrayList<Toplink.Project>
    }
    
    @Throws(ConnectionException::class)
    fun getFeaturedProjects(): ArrayList<Toplink.Project>? {
        val url = Url
            .from(FWSEndpoints.PROJECTS_ENDPOINT)
            .addEncodedQueryParameter("featured", "true")
            .toString()
        return get(url, FeaturedProjectsParser())
    }
    
    @Throws(ConnectionException::class)
    fun searchFeaturedProjects(platformId: String): ArrayList<Toplink.Project>? {
        // Two filters: the listing category Featured for Platforms or Featured, joined by ||, and
        // communities equal to platformId.
        val filters = ArrayList<Toplink.FilterModelWithEverything>()
        val filter1 = Toplink.FilterModelWithEverything()
        filter1.keyWhichIsFilterCriteria = "listingCategories"
        filter1.valueToBeSentToTheServer = "Featured for Platforms||Featured"
        filters.add(filter1)
    
        val filter2 = Toplink.FilterModelWithEverything()
        filter2.keyWhichIsFilterCriteria = "communities"
        filter2.valueToBeSentToTheServer = platformId
        // Only the community filter is marked as second level; the category filter keeps the
        // default that FilterModelWithEverything gives it.
        filter2.isFirstLevelFilter = false
        filters.add(filter2)
    
        val result = searchToplinkWithFilters("projects", null, null, null, filters)
        val data = result?.data
        if (data == null || data.isEmpty()) return null
        // Results with no metadata, or with a type other than project, are dropped before the
        // documents are cast.
        return data.filter { it?.metadata?.type != null && it.metadata?.type === Toplink.Search.Object.Type.project }.map { it.document as Toplink.Project }.toMutableList() as ArrayList<Toplink.Project>?
    }
    
    @Throws(ConnectionException::class)
    fun getPlatforms(): Array<Toplink.Platform>? {
        // The cache time is kept as a JSON-encoded number under toplinkPlatformsTime; Gson returns
        // null for a missing preference, which forces a network fetch.
        val platformsTimeAsString = App.instance.sharedPrefs.getString("toplinkPlatformsTime", null)
        val platformsTimeAsLong = Gson().fromJson(platformsTimeAsString, Long::class.java)
        // Cached platforms are reused for one hour
        if (platformsTimeAsLong != null && System.currentTimeMillis() - platformsTimeAsLong < 3600000) {
            // The cached branch returns whatever Toplink.Platforms holds, even an empty array.
            // Example: a time stored 1,800,000 ms ago is under the 3,600,000 ms limit, so no
            // request is made.
            val platforms = ArrayList(Toplink.Platforms.all.values).toTypedArray()
            return platforms
        }
        val url = "${fwsUrl}/communities/v1/platforms"
        // The fully qualified name selects the PlatformsParser of this package, not the
        // data.parsers one imported above and used by getEventPlatforms.
        val platforms = get(url, com.galnotro.maa.connection.PlatformsParser())
        // The fetched array, even null, replaces the in-memory platforms.
        Toplink.Platforms.set(platforms)
        return platforms
    }
    
    @Throws(ConnectionException::class)
    fun getMyProjectsMaybeCached(): Array<Toplink.Project>? {
        val projectsTimeAsString = App.instance.sharedPrefs.getString("toplinkProjectsTime", null)
        val projectsTimeAsLong = Gson().fromJson(projectsTimeAsString, Long::class.java)
        // Cached projects are reused for one hour unless the cache is empty
        if (projectsTimeAsLong != null && System.currentTimeMillis() - projectsTimeAsLong < 3600000) {
            // Example: a time saved ten minutes earlier but an empty project map still leads to a
            // request, because takeUnless turns the empty array into null.
            val projects = ArrayList(Toplink.Projects.all.values).toTypedArray().takeUnless { it.isEmpty() }
            if (projects != null) return projects
        }
        val url = Url.from(FWSEndpoints.COMMUNITIES_USER_PROJECTS_ENDPOINT).toString()
        val projects = get(url, simpleParser<Array<Toplink.Project>>())
        // The fetched array, even null, replaces the Toplink.Projects cache before
        // Tracker.identify runs.
        Toplink.Projects.set(projects)
        Tracker.identify()
        return projects
    }
    
    @Throws(ConnectionException::class)
    fun getCommunityCalendar(communityId: String?): Array<Toplink.Event>? {
        // Only upcoming activities, 20 per page, from the first page; no further pages are read.
        val url = "${fwsUrl}/communities/v1/communities/${communityId}/activities?timeframe=upcoming&per_page=20"
        return get(url, simpleParser<Array<Toplink.Event>>())
    }
    
    @Throws(ConnectionException::class)
    fun getCommunitiesMine(): ArrayList<Toplink.Community>? {
        // The list is also written into the Toplink.Communities cache as an array before
        // Tracker.identify runs.
        val communities = get(FWSEndpoints.COMMUNITIES_MINE_ENDPOINT, CommunitiesMineParser())
        Toplink.Communities.set(communities?.toTypedArray())
        Tracker.identify()
        return communities
    }
    
    /**
     * Reads one page of communities and returns it with the next-page URL that LinkHeaderCollector
     * stores under the url key; passing that URL back in reads the next page, and a null second
     * value means there is none.
     */
    @Throws(ConnectionException::class)
    fun getCommunitiesAllPage(pageUrl: String): Pair<ArrayList<Toplink.Community>, String?> {
        val header = HashMap<String, String>()
        val captureCallback = LinkHeaderCollector(header)
        val communities = get(pageUrl, CommunitiesAllPageMembersParser(), captureCallback)
        val communitiesWrapped = arrayListOf<Toplink.Community>().apply {
            if (communities != null) {
                addAll(communities.toList())
            }
        }
        val linkHeader = if (header.containsKey("url")) header["url"] else null
        return Pair(communitiesWrapped, linkHeader)
    }
    
    @Throws(ConnectionException::class)
    fun getPlatformRelatedCommunities(platformId: String): ArrayList<Toplink.Community>? {
        val url = fwsUrl + "/communities/v1/platforms/" + platformId + "/communities"
        return get(url, PlatformRelatedCommunitiesParser())
    }
    
    @Throws(ConnectionException::class)
    fun getInitiativesProjects(): Array<Toplink.Topic>? {
        val url = Url
            .from(FWSEndpoints.PROJECTS_ENDPOINT)
            .addEncodedQueryParameter("initiatives", "true")
            .toString()
        return get(url, InitiativesProjectsParser())
    }
    
    @Throws(ConnectionException::class)
    fun getForumOwnedFirst4Projects(): Array<Toplink.Project>? {
        val url = Url
            .from(FWSEndpoints.PROJECTS_FORUM_OWNED_ENDPOINT)
            .addEncodedQueryParameter("forumOwned", "true")
            .addEncodedQueryParameter("per_page", "4")
            .addEncodedQueryParameter("randomize", "true")
            .toString()
        return get(url, ForumOwnedFirst4ProjectsParser())
    }
    
    /**
     * Searches projects of the current event with caller-supplied paging and filters; returns null
     * without a request when no event is stored.
     */
    @Throws(ConnectionException::class, UnsupportedEncodingException::class)
    fun getEventProjects(offset: Int, size: Int, filters: HashMap<String, String>?): Toplink.Search.Result? {
        val eventId = getCurrentEventId()
        eventId ?: return null
    
        // URLEncoder uses form encoding, so a value a b&c becomes a+b%26c; filter keys are not
        // encoded.
        fun customEncode(sourceStr: String?): String {
            return URLEncoder.encode(sourceStr, "utf-8")
        }
    
        // The current event id is always sent as the events parameter next to the caller's offset
        // and size.
        val urlWithoutFilters = Url
            .from("${FWSEndpoints.SEARCH_PROJECTS_ENDPOINT}?from=${offset}&size=${size}&events=${eventId}")
            .toString()
    
        val url: String
        if (filters != null) {
            // Example: filters {themes: "x y"} produce the suffix themes=x+y, joined to the base
            // URL with &.
            val postfix = filters
                .map { ( key, value ) -> "${key}=${customEncode(value)}" }
                .joinToString("&")
            url = "${urlWithoutFilters}&${postfix}"
        }
        else {
            url = urlWithoutFilters
        }
    
        // The URL is passed as nextPageUrl, so searchToplinkWithFilters uses it unchanged and adds
        // no size, query or filters of its own.
        val result = searchToplinkWithFilters(null, null, null, url, null)
        return result
    }
    
    @Throws(ConnectionException::class)
    fun getPlatformProjects(id: String): ArrayList<Toplink.Project>? {
        val url = fwsUrl + "/communities/v1/platforms/" + id + "/projects"
        return get(url, PlatformProjectsParser())
    }

    @Throws(ConnectionException::class)
    fun getExperts(): ArrayList<Toplink.Member>? {
        val url = Url
            .from(fwsUrl + "/communities/v1/users/projects/people")
            .addQueryParameter("randomize", "true")
            .toString()

        return get(url, ExpertsParser())
    }

    @Throws(ConnectionException::class)
    fun getPlatformExperts(platformId: String): ArrayList<Toplink.Member>? {
        // randomize=true and per_page=12 ask for up to 12 platform people in random order.
        val url = Url
            .from(fwsUrl + "/communities/v1/platforms/" + platformId + "/people")
            .addQueryParameter("randomize", "true")
            .addQueryParameter("per_page", "12")
            .toString()
        return get(url, PlatformExpertsParser())
    }

    @Throws(ConnectionException::class)
    fun getForumOwnedProjects(): Array<Toplink.Project>? {
        val url = Url
            .from(FWSEndpoints.PROJECTS_FORUM_OWNED_ENDPOINT)
            .addEncodedQueryParameter("forumOwned", "true")
            .addEncodedQueryParameter("randomize", "true")
            .toString()

        return get(url, ForumOwnedProjectsParser())
    }

    @Throws(ConnectionException::class)
    fun getRecommendedProjects(): ArrayList<Toplink.RecommenededProject>? {
        val url = Url
            .from(FWSEndpoints.COMMUNITIES_USER_PROJECTS_RECOMMENDED_ENDPOINT)
            .toString()

        return get(url, RecommendedProjectsParser())
    }

    /**
     * Filters: listing category Lighthouse Project, from 0 and displayFilters false. A positive
     * limit also adds a size filter with the fixed value 6, while the default 0 leaves it out.
     */
    @Throws(ConnectionException::class)
    fun searchlighthouseProjects(limit: Int = 0):  ArrayList<Toplink.Project>? {
        val filters = ArrayList<Toplink.FilterModelWithEverything>()

        val filter1 = Toplink.FilterModelWithEverything()
        filter1.keyWhichIsFilterCriteria = "listingCategories"
        filter1.valueToBeSentToTheServer = "Lighthouse Project"
        filters.add(filter1)
        
        if (limit > 0) {
            val filter2 = Toplink.FilterModelWithEverything()
            filter2.keyWhichIsFilterCriteria = "size"
            filter2.valueToBeSentToTheServer = "6"
            filters.add(filter2)
        }

        val filter3 = Toplink.FilterModelWithEverything()
        filter3.keyWhichIsFilterCriteria = "from"
        filter3.valueToBeSentToTheServer = "0"
        filters.add(filter3)

        val filter4 = Toplink.FilterModelWithEverything()
        filter4.keyWhichIsFilterCriteria = "displayFilters"
        filter4.valueToBeSentToTheServer = "false"
        filters.add(filter4)

        val result = searchToplinkWithFilters("projects", null, null, null, filters)
        // Null data and an empty list both return null.
        val data = result?.data ?: return null
        if (data.isEmpty()) return null
        return data
            .filter { it?.metadata?.type === Toplink.Search.Object.Type.project }
            .map { it.document as Toplink.Project }
            .toMutableList() as ArrayList<Toplink.Project>
    }
    
    @Throws(ConnectionException::class)
    fun getMatchmakingRecommendations(): Array<Recommendation>?  {
        val url = Url
            .from(FWSEndpoints.MATCHMAKING_COMMUNITIES_RECOMMENDED_ENDPOINT)
            .toString()
        return get(url, MatchmakingRecommendationsParser())
    }

    @Throws(ConnectionException::class)
    fun getMatchmakingInterests(): Array<Recommendation.Interest>? {
        val url = Url
            .from(FWSEndpoints.MATCHMAKING_PROFILE_INTERESTS_ENDPOINT)
            .toString()
        return get(url, MatchmakingInterestsParser())
    }

    @Throws(ConnectionException::class)
    fun getRecommendationDescription(): String? {
        val url = Url
            .from(FWSEndpoints.MATCHMAKING_PROFILE_DESCRIPTION_ENDPOINT)
            .toString()
        return get(url, RecommendationDescriptionParser())
    }

    @Throws(ConnectionException::class, JSONException::class)
    fun setRecommendationDescription(description: String?) {
        val url = Url
            .from(FWSEndpoints.MATCHMAKING_PROFILE_DESCRIPTION_ENDPOINT)
            .toString()
        // JSONObject.put with a null value removes the key, so a null description is sent as an
        // empty object.
        val body = JSONObject().put("description", description).toString()
        put(url, body, Parser.DummyParser())
    }

    /**
     * A getter that makes a network request on every read; nothing is cached.
     */
    val matchmakingActions: Array<Recommendation.Interest.Action>?
        get() {
            val url = Url.from(FWSEndpoints.MATCHMAKING_ACTIONS_ENDPOINT).toString()
            return get(url, MatchmakingActionsParser())
        }

    fun getMatchmakingInsights(): Array<Recommendation.Interest.Insight>? {
        val url = Url.from(FWSEndpoints.MATCHMAKING_INSIGHTS_ENDPOINT).toString()
        return get(url, MatchmakingInsightsParser())
    }

    /**
     * Like matchmakingActions, each read of this property makes a fresh request.
     */
    val notificationsBadgeCount: Int?
        get() {
            val url = Url.from(FWSEndpoints.NOTIFICATIONS_BADGE_COUNT_ENDPOINT).toString()
            return get(url, NotificationsBadgeCountParser())
        }

    /**
     * Loads the stored CurrentEvent on every call, so methods that call it twice load it twice;
     * null means no current event is stored.
     */
    fun getCurrentEventId(): String? {
        val currentEvent = CurrentEvent.load()
        return currentEvent?.id
    }

    /**
     * Fetches the current event and saves the parsed CurrentEvent; nothing is saved when parsing
     * yields null.
     */
    fun getEvent() {
        getCurrentEventId()?.let {
            val url = Url.from(FWSEndpoints.EVENTS_GET_EVENT_ENDPOINT, it).toString()
            get(url, simpleParser<CurrentEvent>())?.save()
        }
    }

    fun getTimezones() {
        // The list is stored even when nothing was received, in which case it is saved as null
        val timezones = get(fwsUrl + "/events/v1/timezones", simpleParser<Array<JsonObject>>())
            ?.map { timezone -> timezone.get("name").asString }
        // Example: entries [{name: UTC}, {name: Europe/Zurich}] are stored as the JSON text
        // ["UTC","Europe/Zurich"] under the timezones key.
        App.instance.sharedPrefs.edit().putString("timezones", Gson().toJson(timezones)).apply()
    }

    /**
     * Returns null without a request when bilateralId is null; the same guard is used by the
     * session lookups further down.
     */
    fun getBilateralDetails(bilateralId: String?): Toplink.AgendaItem? {
        bilateralId?.let {
            val url = Url.from(FWSEndpoints.BILATERAL_GET_ENDPOINT, it).toString()
            return get(url, simpleParser<Toplink.AgendaItem>())
        }

        return null
    }

    /**
     * Posts duration, sessionStart and, when given, message as one JSON object built from a
     * Hashtable; DummyParser discards the reply.
     */
    fun proposeNewTimeToBilateral(bilateralId: String?, durationInMinutes: String?, message: String?, sessionStart: String?) {
        bilateralId?.let {
            val url = Url.from(FWSEndpoints.BILATERAL_RESCHEDULE_ENDPOINT, it).toString()
            val params = Hashtable<String, String?>()

            params["duration"] = durationInMinutes
            message?.let { message -> params.put("message", message) }
            params["sessionStart"] = sessionStart

            val json = JSONObject(params as Map<*, *>)

            post(url, json.toString(), Parser.DummyParser(), null)
        }
    }

    /**
     * The message travels as a query parameter on a DELETE to the bilateral's URL; afterwards the
     * pending-items count is refreshed and broadcast.
     */
    fun declineOrCancelBilateral(bilateralId: String?, message: String?) {
        bilateralId?.let {
            var url = Url.from(FWSEndpoints.BILATERAL_GET_ENDPOINT, it)
                .addEncodedQueryParameter("message", message)
                .toString()

            delete(url)
            getPendingAgendaItems()
        }
    }

    /**
     * Returns null when no current event is stored; the event, host and guest ids fill the
     * endpoint template in that order.
     */
    fun getAvailableBilateralRooms(hostId: String, guestId: String, durationInMinutes: String?, sessionStart: String): Array<Toplink.BilateralRoom>? {
        getCurrentEventId()?.let {
            val url = Url.from(FWSEndpoints.BILATERAL_ROOMS_ENDPOINT, it, hostId, guestId)
                .addEncodedQueryParameter("duration", durationInMinutes)
                .addEncodedQueryParameter("sessionStart", sessionStart)
                .toString()

            return get(url, simpleParser<Array<Toplink.BilateralRoom>>())
        }

        return null
    }

    fun getRoomsForMeetingRequest(): Array<Toplink.BilateralRoom>? {
        getCurrentEventId()?.let {
            // per_page=999 asks for all rooms of type meeting_requests in a single page.
            val url = Url.from(FWSEndpoints.MEETING_REQUEST_FREE_LOCATION_AVAILABLE_ROOMS, it)
                .addEncodedQueryParameter("type", "meeting_requests")
                .addEncodedQueryParameter("per_page", "999")
                .toString()

            return get(url, simpleParser<Array<Toplink.BilateralRoom>>())
        }

        return null
    }

    fun acceptBilateralMeeting(bilateralId: String?, locationDetails: String?, roomId: String?, message: String?) {
        bilateralId?.let {
            val url = Url.from(FWSEndpoints.BILATERAL_ACCEPT_ENDPOINT, it).toString()
            val json = JsonObject()

            // A room id takes precedence: locationDetails is sent only when roomId is null or
            // blank, and neither is sent when both are blank.
            if (roomId.isNullOrBlank().not()) {
                json.addProperty("roomSfid", roomId)
            } else if (locationDetails.isNullOrBlank().not()) {
                json.addProperty("locationDetails", locationDetails)
            }

            // A blank message is left out of the body.
            if (message.isNullOrBlank().not()) {
                json.addProperty("message", message)
            }

            post(url, json.toString())
            // The pending count is refreshed after accepting, as after declining.
            getPendingAgendaItems()
        }
    }

    fun getBilateralMeetingInfo(eventId: String, hostId: String, guestId: String, duration: String): Toplink.BilateralDetailsContainer? {
        val url = Url.from(FWSEndpoints.BILATERAL_INFO_ENDPOINT, eventId, hostId, guestId)
            .addEncodedQueryParameter("duration", duration)
            .toString()

        return get(url, simpleParser<Toplink.BilateralDetailsContainer>())
    }

    /**
     * Virtual meetings always go to the bilateral-request endpoint with type virtual and the
     * caller's timezone; the shared fields are added by createBilateralMeeting.
     */
    fun createVirtualBilateralMeeting(eventId: String, hostId: String, guestId: String, duration: String, startDateTime: String, delegationIds: String?, message: String?, timezone: String): Toplink.CreateBilateralResponse? {
        val url = Url.from(FWSEndpoints.BILATERAL_CREATE_BILATERAL_REQUEST_ENDPOINT)
        val json = JsonObject()
        json.addProperty("timezone", timezone)
        json.addProperty("type", "virtual")

        return createBilateralMeeting(eventId, hostId, guestId, duration, startDateTime, delegationIds, message, url, json)
    }

    fun createPhysicalBilateralMeeting(requestType: MeetingRequestCreateFragment.MeetingRequestType, eventId: String, hostId: String, guestId: String, duration: String, startDateTime: String, delegationIds: String?, locationDetails: String?, roomId: String?, message: String?): Toplink.CreateBilateralResponse? {
        // The request type picks the endpoint: a bilateral meeting, a bilateral request or a
        // simple meeting request.
        val requestedEndpoint = when (requestType) {
            MeetingRequestCreateFragment.MeetingRequestType.bilateralMeeting -> FWSEndpoints.BILATERAL_CREATE_BILATERAL_ENDPOINT
            MeetingRequestCreateFragment.MeetingRequestType.bilateralRequest -> FWSEndpoints.BILATERAL_CREATE_BILATERAL_REQUEST_ENDPOINT
            MeetingRequestCreateFragment.MeetingRequestType.meetingRequest -> FWSEndpoints.BILATERAL_CREATE_SIMPLE_REQUEST_ENDPOINT
        }
        val url = Url.from(requestedEndpoint)
        val json = JsonObject()

        // Only null is checked here, unlike acceptBilateralMeeting, so an empty roomId still wins
        // over locationDetails.
        if (roomId != null) {
            json.addProperty("roomSfid", roomId)
        } else if (locationDetails != null) {
            json.addProperty("locationDetails", locationDetails)
        }

        return createBilateralMeeting(eventId, hostId, guestId, duration, startDateTime, delegationIds, message, url, json)
    }

    /**
     * Completes the caller's JsonObject in place with the event, host, guest, duration and start
     * fields and posts it; participants and message are added only when non-null.
     */
    private fun createBilateralMeeting(eventId: String, hostId: String, guestId: String, duration: String, startDateTime: String, delegationIds: String?, message: String?, url: Url, json: JsonObject): Toplink.CreateBilateralResponse? {
        json.addProperty("eventSfid", eventId)
        json.addProperty("hostSfid", hostId)
        json.addProperty("guestSfid", guestId)
        json.addProperty("duration", duration)
        json.addProperty("sessionStart", startDateTime)

        delegationIds?.let { json.addProperty("participants", it) }
        message?.let { json.addProperty("message", it) }

        // The reply is parsed as a CreateBilateralResponse and returned.
        return post(url.toString(), json.toString(), simpleParser<Toplink.CreateBilateralResponse>())
    }

    /**
     * Registers a push token with FWS by posting {token};
     * deleteNewTokenToBeUsedForFWSPushNotifications removes it by putting the token in the URL
     * path instead.
     */
    fun postNewTokenToBeUsedForFWSPushNotifications(token: String) {
        val url = Url.from(
            FWSEndpoints.NOTIFICATIONS_POST_DEVICE_REGISTRATIONS
        ).toString()

        val params = Hashtable<String, String?>()
        params["token"] = token

        val json = JSONObject(params as Map<*, *>)
        post(url, json.toString(), Parser.DummyParser(), null)
    }

    fun deleteNewTokenToBeUsedForFWSPushNotifications(token: String) {
        val url = Url.from(
            FWSEndpoints.NOTIFICATIONS_POST_DEVICE_REGISTRATIONS, token
        ).toString()

        delete(url)
    }

    fun postUpdatedLocationToTheServerWithLatitudeLongitudeVisibility(latitude: String, longitude: String, visibility: String): Toplink.Coordinate? {
        val url = Url.from(
            FWSEndpoints.USER_LOCATION_UPDATE_ENDPOINT
        ).toString()

        val params = Hashtable<String, Any>()

        // Hiding sends only the hidden flag with no coordinates. Otherwise latitude, longitude and
        // visibility are nested under location; JSONObject turns the inner map into a nested JSON
        // object.
        if (TextUtils.equals(visibility, NetworkMapsLocationManager.VISIBILITY_HIDDEN)) {
            params[NetworkMapsLocationManager.VISIBILITY_HIDDEN] = "true"
        } else {
            val locationParams = Hashtable<String, String?>()
            locationParams["latitude"] = latitude
            locationParams["longitude"] = longitude
            locationParams["visibility"] = visibility
            params["location"] = locationParams
        }

        val json = JSONObject(params as Map<*, *>)
        // The server's reply is parsed as the resulting Coordinate.
        return post(url, json.toString(), simpleParser<Toplink.Coordinate>(), null)
    }

    /**
     * Same session search as searchThemes for the stored current event, but the whole result is
     * returned, and the empty callback ignores the link header, so no next-page URL is set.
     */
    fun getObjectsForProgrammeDiscovery(): Toplink.Search.Result? {
        CurrentEvent.load()?.let {
            it.id?.let { eventId ->
                val timezone = if (it.format == "Virtual") TimeZone.getDefault().id else it.timezone
                // Virtual events use the device time zone, others the event's own, encoded the
                // same way as in searchThemes.
                val timezoneEncoded = Uri.encode(timezone)
                val filters = "search/v1/search/events/$eventId?objectType=session&from=0&size=20&timezone=$timezoneEncoded"
                val absoluteUrl = "${fwsUrl}/$filters"

                return get(absoluteUrl, ToplinkSearchParser(), {}) as Toplink.Search.Result?
            }
        }

        return null
    }

    fun getSessionsForProgrammeDiscovery(eventId: String, sessionsType: String): ArrayList<Toplink.Session>? {
        val url = Url.from(
            FWSEndpoints.EventsMicroServicePath + "/" + eventId + "/sessions/" + sessionsType
        ).toString()

        return get(url, simpleParser<ArrayList<Toplink.Session>>())
    }

    fun getSession(sessionId: String?): Toplink.Session? {
        sessionId?.let {
            val url = Url.from(FWSEndpoints.CALENDAR_SESSIONS_ENDPOINT, it).toString()
            return get(url, simpleParser<Toplink.Session>())
        }

        return null
    }

    fun getSessionZoomLink(sessionId: String?): Toplink.ZoomSessionLink? {
        sessionId?.let {
            val url = Url.from(FWSEndpoints.ZOOM_SESSION_LINK_ENDPOINT, it).toString()
            return get(url, simpleParser<Toplink.ZoomSessionLink>())
        }

        return null
    }

    fun getSessionChimeConfigurationForJoin(sessionId: String?): Toplink.ChimeSessionJson? {
        sessionId?.let {
            val url = Url.from(FWSEndpoints.ZOOM_CHIME_BILATERAL_LINK_ENDPOINT, it).toString()
            return get(url, simpleParser<Toplink.ChimeSessionJson>())
        }

        return null
    }

    /**
     * SessionsParser stores the public sessions itself; nothing is returned. getPrivateSessions
     * does the same for private sessions.
     */
    fun getOfficialSessions() {
        getCurrentEventId()?.let {
            val url = Url.from(FWSEndpoints.EVENTS_SESSION_PUBLIC_ENDPOINT, it).toString()
            get(url, SessionsParser())
        }
    }

    @Throws(ConnectionException::class)
    fun getPrivateSessions()
    {
        getCurrentEventId()?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_SESSION_PRIVATE_ENDPOINT,
                it
            ).toString()

            this.get(baseUrl, SessionsParser())
        }
    }

    @Throws(ConnectionException::class)
    fun getSessionStatus(statusUrl: String): SessionStatus?
    {
        return this.get(statusUrl, simpleParser<SessionStatus>())
    }

    @Throws(ConnectionException::class)
    fun getSessionDialInDetails(sessionId: String?): DialIn.Result?
    {
        val baseUrl = "${EventsConnectionManager.fwsUrl}/zoom/session/${sessionId}/dial-in-details"

        return this.get(baseUrl, simpleParser<DialIn.Result>())
    }

    /**
     * Only the id field of each recommended session is requested, so IdsParser yields an array of
     * id strings.
     */
    @Throws(ConnectionException::class)
    fun getRecommendedSessions(sessionId: String): Array<String>?
    {
        return getCurrentEventId()?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_SESSION_RECOMMENDED_ENDPOINT,
                it,
                sessionId
            )
            .addEncodedQueryParameter("fields", "id")
            .toString()

            this.get(baseUrl, IdsParser())
        }
    }

    /**
     * The current event id only acts as a guard: the URL uses the session id, and without a
     * current event the result is null. Pages hold 20 members from the caller's offset.
     */
    @Throws(ConnectionException::class)
    fun getSessionParticipants(sessionId: String?, from: Int): Toplink.Search.Result?
    {
        return getCurrentEventId()?.let {
            val baseUrl = "${EventsConnectionManager.fwsUrl}/search/v1/search/sessions/${sessionId}?objectType=member&from=$from&size=20"

            this.get(baseUrl, ToplinkSearchParser())
        }
    }

    @Throws(ConnectionException::class)
    fun getSingleSessionSessionParticipants(sessionId: String, index: Int): ArrayList<Toplink.Member>?
    {
        val baseUrl = "${EventsConnectionManager.fwsUrl}/events/v1/calendar/sessions/$sessionId/participants?page_index=$index&per_page=20"

        return this.get(baseUrl, SessionParticipantsFunction)
    }

    @Throws(ConnectionException::class)
    fun getTeamMembers(sessionId: String): ArrayList<Toplink.SessionTeamMember>?
    {
        val baseUrl = "${EventsConnectionManager.fwsUrl}/events/v1/calendar/sessions/$sessionId/team_members"

        return this.get(baseUrl, TeamMembersFunction)
    }

    @Throws(ConnectionException::class)
    fun getSessionsOrganizers()
    {
        getCurrentEventId()?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_SESSION_ORGANISERS_ENDPOINT,
                it
            )
            .toString()

            this.get(baseUrl, OrganisersParser())
        }
    }

    /**
     * Needs both a current event and a current user id, otherwise null. The query always asks for
     * upcoming sessions with a limit of 3; date and timezone are added only when given.
     */
    @Throws(ConnectionException::class)
    fun getRecommendedForMeSessions(date: String?, timezone: String?): Array<Toplink.Session>?
    {
        return getCurrentEventId()?.let {
            return User.current?.id?.let { userId ->
                val baseUrl = Url.from(
                    "${EventsConnectionManager.fwsUrl}/recommendation-engine/v1/recommendation/events/$it/users/$userId"
                )

                baseUrl.addEncodedQueryParameter("upcoming", "true")

                date?.let {
                    baseUrl.addEncodedQueryParameter("date", date)
                }

                timezone?.let {
                    baseUrl.addEncodedQueryParameter("timezone", timezone)
                }

                baseUrl.addQueryParameter("limit", "3")

                return this.get(baseUrl.toString(), simpleParser<Array<Toplink.Session>>())
            }
        }
    }

    fun getMyAgenda()
    {
        // This static flag on AgendaItemParser is set on every call, including the paths below
        // that make no request.
        AgendaItemParser.shouldDeleteExistingDataFromDB = true

        getCurrentEventId()?.let {
            // Users without an id and guests have no personal agenda to fetch
            when (User.current?.id)
            {
                null -> AppDataLoader.instance.setAgendaIsLoaded(true)
                "guest" -> AppDataLoader.instance.setAgendaIsLoaded(true)
                else -> {
                    User.current?.id?.let { userId ->
                        val baseUrl = Url.from(
                            FWSEndpoints.EVENTS_MY_AGENDA_ENDPOINT,
                            it
                        )
                            .addQueryParameter(
                                "delegates",
                                userId
                            )
                            .toString()

                        this.get(baseUrl, AgendaItemParser())
                        // The agenda is marked loaded only after get returns; a thrown exception
                        // skips this, and with no current event nothing is marked at all.
                        AppDataLoader.instance.setAgendaIsLoaded(true)
                    }
                }
            }
        }
    }

    @Throws(ConnectionException::class)
    fun addSessionToAgenda(sessionId: String?, sessionEventId: String?)
    {
        // A null sessionEventId falls back to the current event; the same rule opens every agenda,
        // watchlist, signup and invitation method below.
        var eventId = sessionEventId

        if (eventId == null)
        {
            eventId = getCurrentEventId()
        }

        // isCurrentEvent records whether the session belongs to the stored current event and is
        // handed to AgendaRoleParser.
        val isCurrentEvent = eventId == getCurrentEventId()

        eventId?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_SELECTIONS_ENDPOINT,
                it
            ).toString()

            val data: MutableMap<String, String?> = Hashtable()
            data["session_id"] = sessionId
            // The same id is sent under both session_id and sessionId.
            data["sessionId"] = sessionId

            val postData = JSONObject(data).toString()

            this.post(baseUrl, postData, AgendaRoleParser(isCurrentEvent))
        }
    }

    /**
     * Needs both an event id and a session id; the parser receives the event id, this manager and
     * the session id.
     */
    @Throws(ConnectionException::class)
    fun removeSessionFromAgenda(sessionId: String?, sessionEventId: String?)
    {
        var eventId = sessionEventId

        if (eventId == null)
        {
            eventId = getCurrentEventId()
        }

        eventId?.let {
            sessionId?.let {
                val baseUrl = Url.from(
                    FWSEndpoints.EVENTS_SELECTION_ACTION_ENDPOINT,
                    eventId, sessionId
                ).toString()

                this.delete(baseUrl, RemoveSessionFromAgendaParser(eventId, this, sessionId))
            }
        }
    }

    /**
     * Same body and flow as addSessionToAgenda, against the watchlist endpoint.
     */
    @Throws(ConnectionException::class)
    fun addSessionToWatchlist(sessionId: String?, sessionEventId: String?)
    {
        var eventId = sessionEventId

        if (eventId == null)
        {
            eventId = getCurrentEventId()
        }

        val isCurrentEvent = eventId == getCurrentEventId()

        eventId?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_WATCHLIST_ENDPOINT,
                it
            ).toString()

            val data: MutableMap<String, String?> = Hashtable()
            data["session_id"] = sessionId
            data["sessionId"] = sessionId

            val postData = JSONObject(data).toString()

            this.post(baseUrl, postData, AgendaRoleParser(isCurrentEvent))
        }
    }

    /**
     * Same flow as removeSessionFromAgenda, against the watchlist action endpoint.
     */
    @Throws(ConnectionException::class)
    fun removeSessionFromWatchlist(sessionId: String?, sessionEventId: String?)
    {
        var eventId = sessionEventId

        if (eventId == null)
        {
            eventId = getCurrentEventId()
        }

        eventId?.let {
            sessionId?.let {
                val baseUrl = Url.from(
                    FWSEndpoints.EVENTS_WATCHLIST_ACTION_ENDPOINT,
                    eventId, sessionId
                ).toString()

                this.delete(baseUrl, RemoveSessionFromWatchlistParser(eventId, this, sessionId))
            }
        }
    }

    /**
     * Returns the link-header entries that SignupToSessionLinkHeaderCallback copies into links
     * during the POST, or null when no event id is available; the map is filled only by that
     * callback.
     */
    @Throws(ConnectionException::class)
    fun signupToSession(sessionId: String?, sessionEventId: String?): HashMap<String, String>?
    {
        var eventId = sessionEventId

        if (eventId == null)
        {
            eventId = getCurrentEventId()
        }

        val isCurrentEvent = eventId == getCurrentEventId()

        eventId?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_SIGNUPS_ENDPOINT,
                it
            ).toString()

            val data: MutableMap<String, String?> = Hashtable()
            data["session_id"] = sessionId
            data["sessionId"] = sessionId

            val postData = JSONObject(data).toString()

            val links = HashMap<String, String>()

            this.post(baseUrl, postData, AgendaRoleParser(isCurrentEvent), SignupToSessionLinkHeaderCallback(links))

            return links
        }

        return null
    }

    /**
     * Like signupToSession but a DELETE; null also when sessionId is null, and LinkHeaderCopier
     * fills the returned map.
     */
    @Throws(ConnectionException::class)
    fun unsignupFromSession(sessionId: String?, sessionEventId: String?): HashMap<String, String>?
    {
        var eventId = sessionEventId

        if (eventId == null)
        {
            eventId = getCurrentEventId()
        }

        eventId?.let {
            sessionId?.let {
                val baseUrl = Url.from(
                    FWSEndpoints.EVENTS_SIGNUPS_ACTION_ENDPOINT,
                    eventId,
                    sessionId
                ).toString()

                val links = HashMap<String, String>()

                this.delete(
                    baseUrl, UnsignupFromSessionParser(eventId, this, sessionId),
                    LinkHeaderCopier(links)
                )

                return links
            }
        }

        return null
    }

    @Throws(ConnectionException::class)
    fun invitationAction(agendaRoleId: String, action: String, delegate: String?, sessionEventId: String?)
    {
        var eventId = sessionEventId

        if (eventId == null)
        {
            eventId = getCurrentEventId()
        }

        // TextUtils.equals is null-safe. The PATCH body carries action and, when given,
        // delegateTo; afterwards the pending count is refreshed.
        val isCurrentEvent = TextUtils.equals(eventId, getCurrentEventId())

        eventId?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_INVITATION_ACTION_ENDPOINT,
                it, agendaRoleId
            ).toString()

            val patchData: MutableMap<String, String?> = Hashtable()
            patchData["action"] = action

            delegate?.let { patchData["delegateTo"] = it }

            val patchDataJson = JSONObject(patchData).toString()

            this.patch(baseUrl, patchDataJson, InvitationParser(isCurrentEvent))
            this.getPendingAgendaItems()
        }
    }

    /**
     * Stored through SimpleRecordsParser as DB.Delegate records named delegate;
     * getMeetingDelegates reads the same endpoint but returns Member objects instead.
     */
    @Throws(ConnectionException::class)
    fun getDelegates()
    {
        getCurrentEventId()?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_DELEGATES_ENDPOINT,
                it
            ).toString()

            this.get(baseUrl, SimpleRecordsParser(DB.Delegate::class.java, "delegate"))
        }
    }

    @Throws(ConnectionException::class)
    fun getMeetingDelegates(): Array<Toplink.Member>?
    {
        return getCurrentEventId()?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_DELEGATES_ENDPOINT,
                it
            ).toString()

            this.get(baseUrl, simpleParser<Array<Toplink.Member>>())
        }
    }

    /**
     * Sets the registration status of a community session by PATCH {status: action}; returns what
     * PerformCommunitySessionActionParser produces, or null for a null sessionId. The register and
     * unregister methods below pass Confirmed and Cancelled.
     */
    @Throws(ConnectionException::class)
    private fun performCommunitySessionAction(sessionId: String?, action: String): String?
    {
        return sessionId?.let {
            val baseUrl = Url.from(
                FWSEndpoints.COMMUNITY_SESSION_REGISTER_ENDPOINT,
                it
            ).toString()

            val patchData = JSONObject(mapOf(
                "status" to action
            )).toString()

            return this.patch(baseUrl, patchData, PerformCommunitySessionActionParser())
        }
    }

    @Throws(ConnectionException::class)
    fun registerToCommunitySession(sessionId: String?): String?
    {
        return performCommunitySessionAction(sessionId, "Confirmed")
    }

    @Throws(ConnectionException::class)
    fun unregisterFromCommunitySession(sessionId: String?): String?
    {
        return performCommunitySessionAction(sessionId, "Cancelled")
    }

    @Throws(ConnectionException::class)
    fun postPersonalEntry(subject: String?, startDatetime: String?, endDatetime: String?, body: String?)
    {
        getCurrentEventId()?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_PERSONAL_ENTRIES_ENDPOINT,
                it
            ).toString()

            val entry: MutableMap<String, String?> = Hashtable()
            entry["subject"] = subject
            entry["startDatetime"] = startDatetime
            entry["endDatetime"] = endDatetime
            entry["body"] = body

            val data = JSONObject(entry).toString()

            this.post(baseUrl, data)
        }
    }

    @Throws(ConnectionException::class)
    fun updatePersonalEntry(id: String, subject: String?, startDatetime: String?, endDatetime: String?, body: String?, location: String?)
    {
        getCurrentEventId()?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_PERSONAL_ENTRY_ACTION_ENDPOINT,
                it, id
            ).toString()

            val data: MutableMap<String, String?> = Hashtable()
            data["subject"] = subject
            data["startDatetime"] = startDatetime
            data["endDatetime"] = endDatetime
            data["body"] = body

            // location is sent under the key fullLocation, and only when given.
            location?.let {
                data["fullLocation"] = it
            }

            this.put(baseUrl, JSONObject(data).toString())
        }
    }

    @Throws(ConnectionException::class)
    fun deletePersonalEntry(id: String)
    {
        getCurrentEventId()?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_PERSONAL_ENTRY_ACTION_ENDPOINT,
                it, id
            ).toString()

            this.delete(baseUrl)
        }
    }

    @Throws(ConnectionException::class)
    fun getParticipants()
    {
        getCurrentEventId()?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_PARTICIPANTS_ENDPOINT,
                it
            ).toString()

            this.get(baseUrl, ParticipantsParser())
        }
    }

    /**
     * Builds the participant search URL for the current event by hand and passes it as
     * nextPageUrl, so searchToplinkWithFilters adds nothing. Filter values are form-encoded with
     * URLEncoder, keys appended as they are.
     */
    fun searchParticipants(offset: Int, size: Int, filters: HashMap<String, String>?): Toplink.Search.Result?
    {
        return getCurrentEventId()?.let {
            var searchUrl = "${EventsConnectionManager.fwsUrl}/search/v1/search/events/${it}/participants?objectType=member&from=$offset&size=$size"

            filters?.let {
                val encodedFilters = it.map { entry ->
                    "${entry.key}=${URLEncoder.encode(entry.value, "utf-8")}"
                }.joinToString("&")

                encodedFilters?.let { filters ->
                    searchUrl += "&$filters"
                }
            }

            return searchToplinkWithFilters("member", null, null, searchUrl, null)
        }
    }

    /**
     * Same URL building as the filter-based searchParticipants, with onlyContributors=true added.
     */
    fun searchSpeakers(
        offset: Int,
        size: Int,
        filters: HashMap<String, String>?
    ): Toplink.Search.Result? {
        val currentEventId = getCurrentEventId()

        if (currentEventId != null) {
            var url = fwsUrl
            url += "/search/v1/search/events/" + currentEventId + "/participants"
            url += "?objectType=member"
            url += "&onlyContributors=true"
            url += "&from=$offset"
            url += "&size=$size"

            filters?.let { nonNullFilters ->
                nonNullFilters
                    .map { entry: Map.Entry<String, String> ->
                        entry.key + "=" + URLEncoder.encode(
                            entry.value,
                            "utf-8"
                        )
                    }
                    .joinToString("&")
                    .let {
                        // In case arguments are present, concat them manually
                        url = "$url&$it"
                    }
            }

            return searchToplinkWithFilters(
                inObjectTypeToBuildSearchPath = "member",
                objectIdToBuildSearchPath = null,
                searchTerm = null,
                nextPageUrl = url,
                filtersWithEverythingToBeSearchedIn = null,
            )
        }

        return null
    }

    // region Path user search

    @Throws(ConnectionException::class)
    fun searchParticipantsForBilaterals(
        offset: Int,
        size: Int,
        isPhysicalBilateral: Boolean = false,
        searchString: String = ""
    ): Toplink.Search.Result? {
        // Physical bilaterals add inPerson=true. The search string is encoded with Uri.encode and
        // always sent, even empty as query=; the searchTerm argument has no effect because
        // nextPageUrl is set.
        val queryParameter = if (isPhysicalBilateral) "&inPerson=true" else ""
        getCurrentEventId()?.let { eventId ->
            return searchToplinkWithFilters(
                inObjectTypeToBuildSearchPath = "member",
                objectIdToBuildSearchPath = null,
                searchTerm = searchString,
                nextPageUrl = fwsUrl + "/search/v1/search/events/" + eventId + "/participants" +
                    "?objectType=member" + queryParameter +
                    "&query=" + Uri.encode(searchString) +
                    "&from=$offset" +
                    "&size=$size",
                filtersWithEverythingToBeSearchedIn = null
            )
        }
        return null
    }

    /**
     * Search for participants, optionally filtered by a non-blank [query].
     */
    @Throws(ConnectionException::class)
    fun searchParticipants(
        offset: Int,
        size: Int,
        isPhysicalBilateral: Boolean = false,
        query: String? = null,
    ): Toplink.Search.Result? {
        // Unlike the other searchParticipants overload, the URL is built with Url, a blank query
        // is dropped, and from and size are added last.
        getCurrentEventId()?.let { eventId ->
            val url = Url.from(
                "$fwsUrl/search/v1/search/events/$eventId/participants",
            ).apply {
                addQueryParameter("objectType", "member")

                if (isPhysicalBilateral) {
                    addQueryParameter("inPerson", "true")
                }

                // ifBlank turns an empty or whitespace-only query into null, so no query parameter
                // is added.
                query?.ifBlank { null }?.let {
                    addEncodedQueryParameter("query", it)
                }

                addQueryParameter("from", offset.toString())
                addQueryParameter("size", size.toString())
            }

            return searchToplinkWithFilters(
                inObjectTypeToBuildSearchPath = "member",
                objectIdToBuildSearchPath = null,
                searchTerm = query,
                nextPageUrl = url.toString(),
                filtersWithEverythingToBeSearchedIn = null
            )
        }

        return null
    }

    // end region

    fun searchFollowed(offset: Int, size: Int): List<Toplink.AffiliatedEvent.Contact>? {
        // offset is sent as the page number; the as? cast gives null if the parser returns
        // anything that is not a List.
        getCurrentEventId()?.let { eventId ->
            return get(
                "$toplinkUrl/api/recommendations/v1/matchmaking/events/$eventId/connections" +
                    "?filter=followed&page=$offset&per_page=$size",
                SearchFollowedParser
            ) as? List<Toplink.AffiliatedEvent.Contact>
        }
        return null
    }

    /*
    Fetches user's community: users who are recommended.
     */
    fun searchCommunity(offset: Int, size: Int): List<Toplink.AffiliatedEvent.Contact>? {
        // Same request as searchFollowed with filter=community.
        getCurrentEventId()?.let { eventId ->
            return get(
                "$toplinkUrl/api/recommendations/v1/matchmaking/events/$eventId/connections" +
                    "?filter=community&page=$offset&per_page=$size",
                SearchCommunityParser
            ) as? List<Toplink.AffiliatedEvent.Contact>
        }
        return null
    }

    @Throws(ConnectionException::class)
    fun postParticipantPhoto(imageUri: Uri) {
        val path = Url.from(FWSEndpoints.USERS_IMAGES_ENDPOINT).toString()
        // The inherited postImage sends the image at imageUri to the users images endpoint.
        postImage(path, imageUri)
    }

    /**
     * Organizations of the current event, 10 per page from the caller's offset; every document is
     * cast to Organization, and the as? cast yields null if the mapped list is not an ArrayList.
     */
    fun searchOrganizations(offset: Int): ArrayList<Toplink.Organization>? {
        val currentEventId = getCurrentEventId()
        if (currentEventId != null) {
            return searchToplinkWithFilters(
                inObjectTypeToBuildSearchPath = null,
                objectIdToBuildSearchPath = null,
                searchTerm = null,
                nextPageUrl = fwsUrl + "/search/v1/search/events/" + currentEventId + "?objectType=organization&from=" + offset + "&size=10",
                filtersWithEverythingToBeSearchedIn = null
            )?.data?.let { data ->
                data.map { it.document as Toplink.Organization } as? java.util.ArrayList<Toplink.Organization>
            }
        }
        return null
    }

    @Throws(ConnectionException::class)
    fun getOrganization(organizationId: String?): Toplink.Organization? {
        // A null id returns null without a request.
        if (organizationId != null) {
            return get(
                Url.from(FWSEndpoints.ORGANIZATION_ENDPOINT, organizationId)
                    .toString(), OrganizationSimpleParser(null)
            ) as? Toplink.Organization
        }
        return null
    }

    @Throws(ConnectionException::class)
    fun getOrganizations() {
        getCurrentEventId()?.let { eventId ->
            get(
                Url.from(FWSEndpoints.EVENTS_ORGANIZATIONS_ENDPOINT, eventId).toString(),
                SimpleRecordsParser(DB.Organization::class.java, "organization")
            )
        }
    }

    @Throws(ConnectionException::class)
    fun getPlatformOrganizations(
        platformId: String,
        limited: Boolean
    ): ArrayList<Toplink.Organization> {
        // The parser adds into organizations, so that list is returned whatever get returns; a
        // limited call passes an empty link-header callback, an unlimited one passes null.
        val organizations: ArrayList<Toplink.Organization> = ArrayList()
        get(
            "$fwsUrl/communities/v1/platforms/$platformId/organizations",
            PlatformOrganizationsParser(organizations),
            if (limited) LinkHeaderCallback { } else null
        )
        return organizations
    }

    @Throws(ConnectionException::class)
    fun getPartners() {
        getCurrentEventId()?.let { eventId ->
            get(
                Url.from(FWSEndpoints.EVENTS_PARTNERS_ENDPOINT, eventId).toString(),
                SimpleRecordsParser(DB.Partner::class.java, "partner")
            )
        }
    }

    @Throws(ConnectionException::class)
    fun getVenues() {
        getCurrentEventId()?.let { eventId ->
            get(Url.from(FWSEndpoints.EVENTS_VENUES_ENDPOINT, eventId).toString(), VenuesParser())
        }
    }

    @Throws(ConnectionException::class)
    fun getRooms() {
        getCurrentEventId()?.let { eventId ->
            get(
                Url.from(FWSEndpoints.EVENTS_ROOMS_ENDPOINT, eventId).toString(),
                SimpleRecordsParser(DB.Room::class.java, "room")
            )
        }
    }

    /**
     * All ids go into one comma-separated ids parameter; unlike getFollowedParticipants there is
     * no chunking.
     */
    @Throws(ConnectionException::class)
    fun getUsers(userIds: Array<String>) {
        val path = Url.from(FWSEndpoints.USERS_USER_BASE_ENDPOINT).addQueryParameter(
            "ids",
            userIds.joinToString(",")
        ).toString()
        get(path, SimpleRecordsParser(DB.User::class.java, "user"))
    }

    @Throws(ConnectionException::class)
    fun getLoginDelegators() {
        getCurrentEventId()?.let { eventId ->
            get(
                Url.from(FWSEndpoints.EVENTS_LOGIN_DELEGATORS_ENDPOINT, eventId).toString(),
                SimpleRecordsParser(DB.LoginDelegator::class.java, "loginDelegator")
            )
        }
    }

    @Throws(ConnectionException::class)
    fun resetPasswordForUserNameOrEmail(usernameOrEmail: String) {
        // The JSON body is {name: usernameOrEmail}; DummyParser discards the reply.
        val path = Url.from(FWSEndpoints.TOPLINK_RESET_PASSWORD_ENDPOINT).toString()
        val params = Hashtable<String, String>()
        params["name"] = usernameOrEmail
        val data = JSONObject(params).toString()

        post(path, data, Parser.DummyParser())
    }

    @Throws(ConnectionException::class)
    fun setNewPassword(password: String, token: String) {
        // The token is a path segment and the new password is the only body field.
        val path = Url.from(FWSEndpoints.TOPLINK_SET_PASSWORD_ENDPOINT, token).toString()
        val params = Hashtable<String, String?>()
        params["password"] = password
        val data = JSONObject(params).toString()

        post(path, data, Parser.DummyParser())
    }

    @Throws(ConnectionException::class)
    fun getFollowedParticipants() {
        // Follow flags of object type account supply the user ids; flags without a targetId are
        // skipped.
        val ids = getFollowedObjects("account").mapNotNull { it.targetId }
        // Fetch the followed users in groups of at most 90 ids per request.
        val chunkSize = 90
        // Example: 200 ids give 200 / 90 = 2 full groups plus 1 for the remainder of 20, so 3
        // requests covering indices 0 to 89, 90 to 179 and 180 to 199; zero ids make no request.
        val numberOfFetches =
            ids.size / chunkSize + (if (ids.size % chunkSize > 0) 1 else 0)
        for (index in 0 until numberOfFetches) {
            val groupIds =
                ids.subList(
                    chunkSize * index,
                    kotlin.math.min(chunkSize * (index + 1), ids.size)
                ).joinToString(",")
            val path = Url.from(FWSEndpoints.USERS_USER_BASE_ENDPOINT)
                .addQueryParameter("ids", groupIds)
                .toString()
            get(
                path,
                SimpleRecordsParser(DB.FollowedParticipant::class.java, "followedParticipant")
            )
        }
    }

    @Throws(ConnectionException::class)
    fun getFollowingParticipants() {
        val url = "$fwsUrl/users/v1/flagged/${User.current?.id}"
        get(url, SimpleRecordsParser(DB.FollowerParticipant::class.java, "followerParticipant"))
    }

    @Throws(ConnectionException::class)
    fun followParticipant(participantId: String?) {
        // The server call comes first; if it throws, the local row is not inserted.
        followObject(participantId)

        // Also add to the local db right away.
        val contentValues = ContentValues()
        contentValues.put("followedParticipant_id", participantId)

        val provider = DbProvider.getInstance()
        provider.insert("followedParticipant", contentValues)
    }

    @Throws(ConnectionException::class)
    fun unfollowParticipant(participantId: String?) {
        // As in followParticipant, the local row is deleted only after the server call returns
        // without throwing.
        unfollowObject(participantId)

        // Also delete from the local db right away.
        val provider = DbProvider.getInstance()
        provider.delete(
            "followedParticipant",
            "followedParticipant_id=?",
            arrayOf<String?>(participantId)
        )
    }

    @Throws(ConnectionException::class)
    fun getDocuments() {
        // Documents are fetched only when a current event and a stored Profile exist and that
        // profile has the event library permission; otherwise nothing happens.
        getCurrentEventId()?.let { eventId ->
            Profile.load()?.let {
                if (it.hasEventLibraryPermission()) {
                    val path =
                        Url.from(FWSEndpoints.DOCUMENTS_GET_ENDPOINT, eventId).toString()
                    get(path, DocumentsParser())
                }
            }
        }
    }

    @Throws(ConnectionException::class)
    fun getMyProfile(): Profile? {
        getCurrentEventId()?.let { currentEventId ->
            val endpoint = Url.from(FWSEndpoints.EVENTS_PROFILE_ENDPOINT, currentEventId).toString()
            get(endpoint, MyProfileSimpleParser(null))?.let { profile ->
                var logistics: Profile.Logistics? = null
                // A failure while fetching logistics is printed and swallowed, so the profile is
                // still saved, with null logistics.
                try {
                    logistics = getEventLogistics(currentEventId)
                } catch (ex: Exception) {
                    ex.print()
                }
                profile.logistics = logistics
                profile.save()
                return profile
            }
        }
        return null
    }

    /**
     * Returns null when the parser result is not a Profile.Logistics; eventId is placed in the
     * path as given.
     */
    @Throws(ConnectionException::class)
    fun getEventLogistics(eventId: String?) =
        "$fwsUrl/events/v1/events/$eventId/my_profile/logistics"
            .let { get(it, EventLogisticsSimpleParser(null)) as? Profile.Logistics }

    @Throws(ConnectionException::class)
    fun getOrganisationInfo() {
        val path = Url.from(FWSEndpoints.USERS_ME_ENDPOINT).toString()
        get(path, OrganisationInfoParser())
    }

    @Throws(ConnectionException::class)
    fun getPermissions() {
        getCurrentEventId()?.let { eventId ->
            val path =
                Url.from(FWSEndpoints.EVENTS_PERMISSIONS_ENDPOINT, eventId).toString()
            // The parsed permissions, even null, are stored on the current user and persisted.
            val permissions = get(path, PermissionsParser())
            val current = User.current
            current?.permissions = permissions
            current?.saveCurrent()
        }
    }

    @Throws(ConnectionException::class)
    fun getUsersForSearchText(searchText: String): ArrayList<MasqueradeUser>? {
        val path = Url.from(FWSEndpoints.USERS_USER_SEARCH_ENDPOINT)
            .addEncodedQueryParameter("query", searchText)
            .toString()
        return get(path, SearchUsersParser()) as? ArrayList<MasqueradeUser>
    }

    @Throws(ConnectionException::class)
    fun getInsightsForProjectWithId(projectId: String): Array<Toplink.Topic>? {
        val path = Url.from(FWSEndpoints.PROJECTS_INSIGHTS_ENDPOINT, projectId).toString()
        return get(path, InsightsParser()) as? Array<Toplink.Topic>
    }

    @Throws(ConnectionException::class)
    fun getProjectContactPersons(projectId: String): Array<Toplink.Member>? {
        val path = Url.from(FWSEndpoints.PROJECTS_CONTACT_PERSONS_ENDPOINT, projectId).toString()
        return get(path, SimpleParser(Array<Toplink.Member>::class.java)) as? Array<Toplink.Member>
    }

	//---------------------------------------------------------------------------
	/**
	 * Members.
	 */
	fun getProjectMembers(projectId: String?, nextPageUrl: String?,
						  block: (String?) -> Unit): Array<Toplink.Member>? {

		// projectId has priority and builds the first-page URL; nextPageUrl is used only when
		// projectId is null. With both null no request is made. The block is handed to
		// ProjectMembersLinkHeaderCallback.
		val url : String? = projectId?.let{
			BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_MEMBERS_ENDPOINT, it).toString()
		}?: run {
			nextPageUrl
		}

		return url?.let{
			get(
					url,
					SimpleParser(Array<Toplink.Member>::class.java),
					ProjectMembersLinkHeaderCallback(block)
			)
		}
	}

	fun getOwnersForProjectWithId(projectId: String): Array<Toplink.Organization>? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_OWNERS_ENDPOINT, projectId).toString()
		return get(url, OwnersForProjectParser())
	}

	fun getSuggestionsForProjectWithId(projectId: String): Array<Toplink.Project>? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_SUGGESTED_ENDPOINT, projectId).toString()
		return get(url, SuggestedProjectsParser())
	}

	fun getProject(projectId: String): Toplink.Project? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_GET_PROJECT_ENDPOINT, projectId).toString()
		return get(url, ProjectParser())
	}

	fun getProjectOrganizations(projectId: String): Array<Toplink.Organization>? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_ORGANIZATIONS_ENDPOINT, projectId).toString()
		return get(url, ProjectOrganizationsParser())
	}

	fun getProjectNeeds(projectId: String): Array<Toplink.ProjectNeed>? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_NEEDS_ENDPOINT, projectId).toString()
		return get(url, ProjectNeedsParser())
	}

	fun getSendbirdToken(): Toplink.SendbirdToken? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.SENDBIRD_TOKEN_ENDPOINT).toString()
		val token = get(url, SendbirdTokenParser())
		// The fetched token, even null, replaces the cached token on Toplink.SendbirdToken.
		Toplink.SendbirdToken.cachedToken = token
		return token
	}

	/**
	 * Posts the ids as a users array; the ids the reply lists as successful are then fetched with
	 * getUsers.
	 */
	fun createSendbirdUsersWithIds(userIds: List<String>): Toplink.SendbirdCreatedOrNotUsers? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.SENDBIRD_CREATE_USERS_ENDPOINT).toString()
		val body = JSONObject()
				.put("users", JSONArray(userIds))
				.toString()
		val users = post(url, body, SendbirdUsersWithIdsParser())
		users?.success?.let {
			instance.getUsers(it)
		}
		return users
	}

	fun engageForProject(projectId: String,   onBehalfOf : String?, needs: Array<Toplink.ProjectNeed>?) {
		val url = BaseConnectionManager.Url
				.from(FWSEndpoints.PROJECTS_ENGAGEMENTS_ENDPOINT, projectId)
				.toString()

		val requestDictionary = HashMap<String, Any?>()

		requestDictionary["contact"] = User.current?.id // Id of contact user
		requestDictionary["contributor"] = onBehalfOf  // Optional param

		// Each need becomes a {name, description} object; a need without a description text gets
		// an empty string.
		val categories = mutableListOf<Hashtable<String, String>>()
		needs?.forEach { projectNeed ->
			val category = Hashtable<String, String>()
			category["name"] = projectNeed.category
			category["description"] = projectNeed.descriptionIntroducedInRequestToEngage
					?: ""
			categories.add(category)
		}
		// The list is turned into an array, which JSONObject writes as a JSON array of objects.
		requestDictionary["categories"] = categories.toTypedArray()

		val body = JSONObject(requestDictionary).toString()
		post(url, body, Parser.DummyParser(), null)
	}

	/**
	 * PATCHes {status: newStatus} on one engagement of the project; the reply is discarded.
	 */
	fun setStatusForEngagement(projectId: String, engagementId: String, newStatus: String) {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_ENGAGEMENTS_DETAILS_ENDPOINT, projectId, engagementId).toString()

		val requestDictionary = Hashtable<String, String>()
		requestDictionary["status"] = newStatus

		val body = JSONObject(requestDictionary).toString()
		patch(url, body, Parser.DummyParser())
	}

	fun getMemberEngagements(memberId: String?): Toplink.Engagements? {
		val url = "${EventsConnectionManager.fwsUrl}/engagements/v1/users/$memberId/engagements"
		return get(url, simpleParser<Toplink.Engagements>())
	}

	/**
	 * Reads every page: the project's engagements URL first, then each next URL until none is
	 * returned. Example: pages of 20, 20 and 5 engagements give an array of 45.
	 */
	fun getProjectEngagements(projectId: String): Array<Toplink.ProjectEngagement> {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_ENGAGEMENTS_ENDPOINT, projectId).toString()

		val result : MutableList<Toplink.ProjectEngagement> = mutableListOf()
		var (engagements, next) = getProjectEngagementPage(url)

		result.addAll(engagements)

		while (next != null) {
			val page = getProjectEngagementPage(next)
			engagements = page.first
			next = page.second
			result.addAll(engagements)
		}
		return result.toTypedArray()
	}

	//---------------------------------------------------------------------------
	/**
	 * Fetches one page of engagements together with the URL of the next page, if any.
	 */
	private fun getProjectEngagementPage(pageUrl: String): Pair<ArrayList<Toplink.ProjectEngagement>, String?> {
		val urlInfo = HashMap<String, String>()
		val response = get(pageUrl, ProjectEngagementsParser(), ProjectEngagementLinkHeaderCallback(urlInfo))
		val engagementItems = ArrayList<Toplink.ProjectEngagement>()

		if ( response != null)  {
			response.toList().let { engagementItems.addAll(it) }
		}

		// A missing url entry means the callback found no next page, which ends the loop in
		// getProjectEngagements.
		val nextUrl = if (urlInfo.containsKey("url")) urlInfo["url"] else null
		return Pair(engagementItems, nextUrl)
	}

	/**
	 * Matchmaking
	 */
	fun hideMatchMakingRecommendation(accountId: String) {
		// Hides one account by posting it as a single-element accountIds array.
		val url = BaseConnectionManager.Url.from(FWSEndpoints.MATCHMAKING_PROFILE_BLOCKED_ENDPOINT).toString()
		val body = JSONObject()
				.put("accountIds", JSONArray().put(accountId))
				.toString()
		post(url, body, Parser.DummyParser())
	}

	fun registerInterestInsights(actionId: String, insightsIds: ArrayList<String>): Recommendation.Interest? {
		// Posts the action id and the selected insight ids; the reply is parsed as an Interest.
		val url = BaseConnectionManager.Url.from(FWSEndpoints.MATCHMAKING_PROFILE_INTERESTS_ENDPOINT).toString()
		val body = JSONObject()
				.put("actionId", actionId)
				.put("insightIds", JSONArray(insightsIds))
				.toString()
		return post(url, body, RegisterInterestInsightsParser())
	}

	/**
	 * This is used to update the insights of an expressed interest
	 */
	fun updateInterestInsights(interestId: String, insightsIds: ArrayList<String>): Recommendation.Interest? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.MATCHMAKING_PROFILE_INTEREST_ACTION_ENDPOINT, interestId).toString()
		val body = JSONObject()
				.put("insightIds", JSONArray(insightsIds))
				.toString()
		return put(url, body, InterestInsightsParser())
	}

	/**
	 * This is used to delete the intent of expressing interest
	 */
	fun deleteInterestInsights(interestId: String) {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.MATCHMAKING_PROFILE_INTEREST_ACTION_ENDPOINT, interestId).toString()
		delete(url)
	}

	/**
	 * Public and private sessions share the session table, so each delta limits the local
	 * comparison by session_recordType: the public run looks only at rows not typed Private, the
	 * private run only at Private rows. Without that selection, each run would delete the other's
	 * rows as missing from its server list.
	 */
	fun getOfficialSessionsDelta() {
		getCurrentEventId()?.let { id ->
			val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSION_PUBLIC_ENDPOINT, id)
			val tableName = "session"
			val identifierField = "session_id"
			val revisionField = "session_revision"
			val parser = SessionsParser()
			val sqlWhereClause = "session_recordType IS NOT ?"
			val sqlArgs = arrayOf("Private")
			getDelta(url, tableName, identifierField, revisionField, parser, sqlWhereClause, sqlArgs)
		}
	}

	fun getPrivateSessionsDelta() {
		getCurrentEventId()?.let { id ->
			val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSION_PRIVATE_ENDPOINT, id)
			val tableName = "session"
			val identifierField = "session_id"
			val revisionField = "session_revision"
			val parser = SessionsParser()
			val sqlWhereClause = "session_recordType IS ?"
			val sqlArgs = arrayOf("Private")
			getDelta(url, tableName, identifierField, revisionField, parser, sqlWhereClause, sqlArgs)
		}
	}

	/**
	 * Same delta pattern for another table; the id and revision columns are named after the table,
	 * as in delegate_id and delegate_revision, and no row selection is applied.
	 */
	fun getDelegatesDelta() {
		getCurrentEventId()?.let { id ->
			val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_DELEGATES_ENDPOINT, id)
			val tableName = "delegate"
			val identifierField = "delegate_id"
			val revisionField = "delegate_revision"
			val parser = SimpleRecordsParser(DB.Delegate::class.java, "delegate")
			getDelta(url, tableName, identifierField, revisionField, parser)
		}
	}

	fun getParticipantsDelta() {
		getCurrentEventId()?.let { id ->
			val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_PARTICIPANTS_ENDPOINT, id)
			val tableName = "participant"
			val identifierField = "participant_id"
			val revisionField = "participant_revision"
			val parser = ParticipantsParser()
			getDelta(url, tableName, identifierField, revisionField, parser)
		}
	}

	fun getOrganizationsDelta() {
		getCurrentEventId()?.let { id ->
			val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_ORGANIZATIONS_ENDPOINT, id)
			val tableName = "organization"
			val identifierField = "organization_id"
			val revisionField = "organization_revision"
			val parser = SimpleRecordsParser(DB.Organization::class.java, "organization")
			getDelta(url, tableName, identifierField, revisionField, parser)
		}
	}

	fun getPartnersDelta() {
		getCurrentEventId()?.let { id ->
			val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_PARTNERS_ENDPOINT, id)
			val tableName = "partner"
			val identifierField = "partner_id"
			val revisionField = "partner_revision"
			val parser = SimpleRecordsParser(DB.Partner::class.java, "partner")
			getDelta(url, tableName, identifierField, revisionField, parser)
		}
	}

	fun getVenuesDelta() {
		getCurrentEventId()?.let { id ->
			val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_VENUES_ENDPOINT, id)
			val tableName = "venue"
			val identifierField = "venue_id"
			val revisionField = "venue_revision"
			val parser = VenuesParser()
			getDelta(url, tableName, identifierField, revisionField, parser)
		}
	}

	fun getRoomsDelta() {
		getCurrentEventId()?.let { id ->
			val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_ROOMS_ENDPOINT, id)
			val tableName = "room"
			val identifierField = "room_id"
			val revisionField = "room_revision"
			val parser = SimpleRecordsParser(DB.Room::class.java, "room")
			getDelta(url, tableName, identifierField, revisionField, parser)
		}
	}

	fun getLoginDelegatorsDelta() {
		getCurrentEventId()?.let { id ->
			val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_LOGIN_DELEGATORS_ENDPOINT, id)
			val tableName = "loginDelegator"
			val identifierField = "loginDelegator_id"
			val revisionField = "loginDelegator_revision"
			val parser = SimpleRecordsParser(DB.LoginDelegator::class.java, "loginDelegator")
			getDelta(url, tableName, identifierField, revisionField, parser)
		}
	}

	// DOWNLOADS CORE LOGIC.
	/**
	 * Get contents delta for the local tables where the revision of the records to be downloaded
	 * is not the same as what's stored on server.
	 * Then delete the entries not on server from local DB and fire a 'Get' for the difference
	 * of contents, to be then on a parser named <code>parser</code>.
	 */
	fun getDelta(url: BaseConnectionManager.Url, tableName: String, idField: String, revisionField: String,
				 parser: Parser<*>, selection: String? = null, selectionArgs: Array<String>? = null) {
		// First only the id and revision of every server record are downloaded, as a map of id to
		// revision.
		val identifiersFromServer = getDeltaFilter(url)
		val identifiersFromDB = Hashtable<String, String>()
		// Local rows are read for the same two columns, limited by selection and selectionArgs
		// when given.
		val dbCursor = DbProvider.getInstance().query(false, tableName, arrayOf(idField, revisionField),
			selection, selectionArgs, null, null,
			null, null)
		// A null cursor or an empty table leaves the local map empty, so nothing is deleted and
		// every server id is fetched.
		if (dbCursor != null && !dbCursor.isClosed && dbCursor.moveToFirst()) {
			val idIndex = dbCursor.getColumnIndex(idField)
			val revisionIndex = dbCursor.getColumnIndex(revisionField)
			do {
				val id = dbCursor.getString(idIndex)
				val revision = dbCursor.getString(revisionIndex)
				// A local row with a null revision is recorded as 0, so it is fetched again unless
				// the server revision is also 0.
				identifiersFromDB[id] = revision ?: "0"
			} while (dbCursor.moveToNext())
		}
		dbCursor?.close()

		// Example: server {a: 2, b: 1} and local {a: 1, c: 1} give c as not on the server, and c
		// is deleted.
		val identifiersNotOnServer = identifiersFromDB.keys - identifiersFromServer.keys
		if (identifiersNotOnServer.isNotEmpty()) {
			DbProvider.getInstance().deleteSequential(
				tableName,
				"$idField=?",
				identifiersNotOnServer
			)

			val idsOnBothServerAndDB = HashSet(identifiersFromDB.keys)
			idsOnBothServerAndDB.removeAll(identifiersNotOnServer)
		}

		val identifiersForSelection = ArrayList<String>()
		// Continuing the example, a is fetched because 2 differs from 1, and b because it has no
		// local revision, which compares as null.
		for (id in identifiersFromServer.keys) {
			val revisionOnServer = identifiersFromServer[id]
			val revisionOnDB = identifiersFromDB[id]
			if (!TextUtils.equals(revisionOnServer, revisionOnDB)) {
				identifiersForSelection.add(id)
			}
		}

		if (identifiersForSelection.isNotEmpty()) {
			// Only new or changed records are requested, and their responses go to the given
			// parser.
			getSelection(url, identifiersForSelection, parser)
		}
	}

    /**
     * Adds fields=id,revision to the list URL so the server returns only those fields;
     * DeltaFilterParser collects them into its records map, which is returned instead of get's
     * result.
     */
    @Throws(ConnectionException::class)
    fun getDeltaFilter(url: Url?) = Url.from(url.toString()).addEncodedQueryParameter("fields", "id,revision").toString().let { _url ->
        DeltaFilterParser().let { parser ->
            get(_url, parser)
            parser.records
        }
    }

    @Throws(ConnectionException::class)
    fun getSelection(url: Url?, ids: ArrayList<String>, parser: Parser<*>) {
        // the ids are requested in chunks of 90
        var start = 0
        while (start < ids.size) {
            // Example: 200 ids produce 3 requests with 90, 90 and 20 ids; the same parser instance
            // receives every chunk.
            val end = min(start + 90, ids.size)
            val selection = ids.subList(start, end).joinToString(",")
            get(Url.from(url.toString()).addEncodedQueryParameter("ids", selection).toString(), parser)
            start += 90
        }
    }

    /**
     * A non-null nextPageUrl is used unchanged; otherwise the URL is built from the search
     * endpoint, optional object-type and object-id path segments, size=20, an optional query and
     * one parameter per filter. The result gets its next-page URL from the Link header and its raw
     * filters parsed into filtersParsedArray.
     */
    @Throws(ConnectionException::class)
    fun searchToplinkWithFilters(
        inObjectTypeToBuildSearchPath: String?,
        objectIdToBuildSearchPath: String?,
        searchTerm: String?,
        nextPageUrl: String?,
        filtersWithEverythingToBeSearchedIn: ArrayList<FilterModelWithEverything>?
    ): Search.Result? {

        val url = (

            nextPageUrl?.let { Url.from(it) }
                ?: Url.from(FWSEndpoints.SEARCH_SEARCH_ENDPOINT)
                    .apply {
                        if (!inObjectTypeToBuildSearchPath.isNullOrEmpty()) {
                            this.addPath(inObjectTypeToBuildSearchPath)
                        }
                        if (!objectIdToBuildSearchPath.isNullOrEmpty()) {
                            this.addPath(
                                objectIdToBuildSearchPath
                            )
                        }
                    }.addEncodedQueryParameter("size", "20")
                    .apply {
                        if (!searchTerm.isNullOrEmpty())
                            this.addEncodedQueryParameter("query", searchTerm)
                    }
                    .apply { // adding filters
                        if (filtersWithEverythingToBeSearchedIn != null && filtersWithEverythingToBeSearchedIn.size > 0) {
                            for (filterWithEverything in filtersWithEverythingToBeSearchedIn) {
                                // Event searches use each filter's event-specific server key, all
                                // others the general key; a filter whose chosen key is null is
                                // skipped.
                                if (inObjectTypeToBuildSearchPath == "events") {
                                    filterWithEverything.keyToBeSentToTheServerForEventSearch?.let {
                                        this.addEncodedQueryParameter(
                                            it,
                                            filterWithEverything.valueToBeSentToTheServer
                                        )
                                    }
                                } else {
                                    filterWithEverything.keyToBeSentToTheServer?.let {
                                        this.addEncodedQueryParameter(
                                            it,
                                            filterWithEverything.valueToBeSentToTheServer
                                        )
                                    }
                                }
                            }
                        }
                    }
        ).toString()

        // the callback extracts the next page url from the response headers
        var nextNextUrlToBeExtractedFromTheCallback: String? = null
        // Example: the header <A>; rel="next", <B>; rel="last" splits into two parts, and the
        // first containing rel="next" yields A. No such part leaves the variable null.
        val callback = LinkHeaderCallback { headers ->
            nextNextUrlToBeExtractedFromTheCallback = headers["Link"]
                ?.split(",")
                ?.firstOrNull { link -> link.contains("rel=\"next\"") }
                ?.substringAfter("<")
                ?.substringBefore(">")
        }

        // The next-page URL is attached even when null, which means no next link was found.
        return (get(url, ToplinkSearchParser(), callback) as Search.Result?)?.apply {
                this.nextPageUrl = nextNextUrlToBeExtractedFromTheCallback
                this.filters?.let {
                    this.filtersParsedArray = parseFilters(it)
                }
            }
    }

    /**
     * Turns the raw facet map into filter models: each typesInResults entry becomes its own
     * first-level filter with one possible value, and every other key except dates and hours
     * becomes one second-level filter holding all its values.
     */
    fun parseFilters(filters: HashMap<String, Array<java.util.HashMap<String, String>>>): java.util.ArrayList<FilterModelWithEverything> {
        var filtersToBeReturned = ArrayList<FilterModelWithEverything>()

        // parsing/creating the typesInResults filter (first level filter)
        val filterFirstLevel = filters["typesInResults"]
        filterFirstLevel?.let {
            for (oneFilterTypeFirstLevel in it) {
                val objectToAddToTheArray = FilterModelWithEverything().apply {
                    this.isFirstLevelFilter = true
                    this.keyWhichIsFilterCriteria = "typesInResults"
                }

                var possibleValues =
                    ArrayList<PossibleValueFilterObject>() // possible values end up in the array for the filter typesInResults

                // Example: typesInResults [{key: project, doc_count: 3}, {key: event, doc_count:
                // 1}] yields two filters, each holding one value with its count; an entry without
                // key yields a filter with no values.
                oneFilterTypeFirstLevel["key"]?.let {
                    val possibleValueObject = PossibleValueFilterObject().apply {
                        this.value = it
                        this.docCount = oneFilterTypeFirstLevel["doc_count"]
                    }
                    possibleValues.add(possibleValueObject)
                }
                objectToAddToTheArray.possibleValues = possibleValues

                // creating the filterModel for the typesInResults property
                filtersToBeReturned.add(objectToAddToTheArray)
            }
        }

        // create objectToAddToTheArray for all available filters (except for typesInResults, which is handled above, and dates and hours, which are ignored)
        val specialArrays = listOf("dates", "hours")

        val allFilterKeys = filters.keys
        // Keys come in HashMap iteration order, so the order of the second-level filters is not
        // fixed.
        for (filterKey in allFilterKeys) {
            if (filterKey != "typesInResults" && !specialArrays.contains(filterKey)) {
                val filterArrayEntries = filters[filterKey]

                // An absent or empty array adds no filter for that key.
                if (!filterArrayEntries.isNullOrEmpty()) {
                    val objectToAddToTheArray = FilterModelWithEverything().apply {
                        this.keyWhichIsFilterCriteria = filterKey
                        this.possibleValues = ArrayList<PossibleValueFilterObject>()
                    }

                    // Example: themes [{key: A, doc_count: 2}, {doc_count: 1}] yields one filter
                    // with only value A, because the entry without key is skipped.
                    for (oneObject in filterArrayEntries) {
                        oneObject["key"]?.let {
                            val possibleValueObject = PossibleValueFilterObject().apply {
                                this.value = it
                                this.docCount = oneObject["doc_count"]
                            }
                            objectToAddToTheArray.possibleValues?.add(
                                possibleValueObject
                            )
                        }
                    }
                    objectToAddToTheArray.isFirstLevelFilter = false
                    filtersToBeReturned.add(objectToAddToTheArray)
                }
            }
        }
        return filtersToBeReturned
    }

    @Throws(ConnectionException::class)
    fun getProjectsForTopic(topic: Toplink.Topic?): ArrayList<Toplink.Project>? {
        // A null topic searches projects with no filter at all; otherwise the topic name is the
        // projectInsights filter value.
        var filtersWithEverything: ArrayList<FilterModelWithEverything>? = null

        topic?.let {
            filtersWithEverything = arrayListOf(
                FilterModelWithEverything().apply {
                    this.keyWhichIsFilterCriteria = "projectInsights"
                    this.valueToBeSentToTheServer = it.name
                }
            )
        }

        // Empty results give null; results not typed as project are skipped.
        return searchToplinkWithFilters("projects", null, null, null, filtersWithEverything)
            ?.data?.let { results ->
                if (results.isEmpty()) null else results
            }?.let { results ->
                val projects: ArrayList<Toplink.Project> = ArrayList<Toplink.Project>()
                for (searchResultObject in results)
                    if (searchResultObject.metadata?.type == Toplink.Search.Object.Type.project)
                        projects.add(searchResultObject.document as Toplink.Project)
                projects
            }
    }

    @Throws(ConnectionException::class)
    fun searchToplinkTrending() = Url.from(FWSEndpoints.SEARCH_TRENDINGS_ENDPOINT).toString().let { url ->
        val parser = ToplinkSearchTrendingParser()
        get(url, parser) as ArrayList<Toplink.Search.Object>?
    }

    /**
     * A null or empty url starts at the first page with 20 per page; otherwise the given next-page
     * URL is fetched as is. The callback receives the notifications and a map of link relation to
     * URL.
     */
    @Throws(ConnectionException::class)
    fun getNotifications(url: String?, callback: ResultAndNextUrlCallback<Toplink.Notification>?) {
        (if (url.isNullOrEmpty()) {
            Url.from(FWSEndpoints.NOTIFICATIONS_GET_ENDPOINT).addEncodedQueryParameter(
                "per_page",
                "20"
            ).toString()
        } else {
            url
        }).let {
            // Example: the header <A>; rel="next", <B>; rel="prev" fills the map as {next: A,
            // prev: B}.
            val nextUrlToBeExtractedFromTheCallback = HashMap<String, String>()
            // the callback collects the urls of the link header, keyed by their relation
            val callbackWithNextUrl = LinkHeaderCallback { headers ->
                headers["Link"]?.split(",")?.forEach { link ->
                    nextUrlToBeExtractedFromTheCallback[link.substringAfter("rel=\"").substringBefore("\"")] =
                        link.substringAfter("<").substringBefore(">")
                }
            }
            val notificationsArray =
                    get(it, ToplinkNotificationParser(), callbackWithNextUrl)
                            as Array<Toplink.Notification>?
            callback?.onResultAndNextUrl(notificationsArray, nextUrlToBeExtractedFromTheCallback)
        }
    }

    /**
     * Posts an empty body to reset the badge count; the reply is discarded.
     */
    @Throws(ConnectionException::class)
    fun clearNotificationsBadgeCount() {
        Url.from(FWSEndpoints.NOTIFICATIONS_RESET_BADGE_COUNT_ENDPOINT)
            .toString().let {
                post(it, "", Parser.DummyParser())
            }
    }

    /**
     * A null userId returns null without a request.
     */
    @Throws(ConnectionException::class)
    fun getUserInfo(userId: String?) = userId?.let {
        val url = Url.from(FWSEndpoints.USERS_USER_ENDPOINT, it).toString()
        val parser = simpleParser<Member>()
        get(url, parser)
    }

    @Throws(ConnectionException::class)
    fun getContributions(memberId: String?) =
        "$fwsUrl/events/v1/user/$memberId/events/${getCurrentEventId()}/sessions/speakers".let {
            val parser = simpleParser<Array<Toplink.Session>>()
            get(it, parser)
        }

    /**
     * Wraps the document array in a Library: a null array leaves data null, otherwise data becomes
     * a new ArrayList of the documents.
     */
    @Throws(ConnectionException::class)
    fun getToplinkCommunityLibrary(communityId: String) = Url.from(FWSEndpoints.DOCUMENTS_GET_ENDPOINT, communityId)
        .toString().let {
            get(it, object : Parser<Array<Library.Document>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Library.Document>? =
                    Gson().fromJson(JsonReader(InputStreamReader(inputStream)), Array<Library.Document>::class.java)
            }) as Array<Library.Document>?
        }.let {
            Library().apply { data = it?.let { documents -> ArrayList(listOf(*documents)) } }
        }

    @Throws(ConnectionException::class)
    fun getProjectPermissions(projectId: String) = Url.from(FWSEndpoints.PROJECT_PERMISSIONS_GET_ENDPOINT, projectId)
            .toString().let {
                val parser = simpleParser<CommunityOrProjectPermissions>()
                get(it, parser)
            }

    @Throws(ConnectionException::class)
    fun getCommunityPermissions(communityId: String) = Url.from(FWSEndpoints.COMMUNITY_PERMISSIONS_GET_ENDPOINT, communityId).toString().let {
                val parser = simpleParser<CommunityOrProjectPermissions>()
                get(it, parser)
            }

    /**
     * The event, affiliated-event and statistics reads all add the current user's id as userid and
     * read the body with Gson through a JsonReader.
     */
    @Throws(ConnectionException::class)
    fun getToplinkEvent(eventId: String) = Url.from(FWSEndpoints.EVENTS_GET_EVENT_ENDPOINT, eventId).addEncodedQueryParameter("userid", User.getCurrent()?.id).toString()
        .let {
        val parser = object : Parser<Toplink.Event>() {
            override fun parse(inputStream: InputStream, size: Long): Toplink.Event? =
                Gson().fromJson(JsonReader(InputStreamReader(inputStream)), Toplink.Event::class.java)
        }
        get(it, parser) as Toplink.Event?
    }

    @Throws(ConnectionException::class)
    fun getAffiliatedEvent(eventId: String) = Url.from(FWSEndpoints.EVENTS_GET_AFILIATED_EVENT_DETAILS, eventId).addEncodedQueryParameter("userid", User.getCurrent()?.id).toString()
        .let {
        val parser = object : Parser<Toplink.AffiliatedEvent>() {
            override fun parse(inputStream: InputStream, size: Long): Toplink.AffiliatedEvent? =
                Gson().fromJson(JsonReader(InputStreamReader(inputStream)), Toplink.AffiliatedEvent::class.java)
        }
        get(it, parser) as Toplink.AffiliatedEvent?
    }

    @Throws(ConnectionException::class)
    fun getEventStatistics(eventId: String) = Url.from(FWSEndpoints.EVENTS_GET_EVENT_STATISTICS, eventId).addEncodedQueryParameter("userid", User.getCurrent()?.id).toString()
        .let {
        val parser = object : Parser<Toplink.EventStatistics>() {
            override fun parse(inputStream: InputStream, size: Long): Toplink.EventStatistics? =
                Gson().fromJson(JsonReader(InputStreamReader(inputStream)), Toplink.EventStatistics::class.java)
        }
        get(it, parser) as Toplink.EventStatistics?
    }

    /**
     * The count comes from the X-Total response header while DummyParser ignores the body; the
     * header text is returned as is, or null when absent or when eventId is null.
     */
    @Throws(ConnectionException::class)
    fun getParticipantsMetAtEvent(eventId: String?) = eventId?.let {
        var headerValue: String? = null
        it.let { Url.from(FWSEndpoints.EVENTS_PARTICIPANTS_MET_ENDPOINT, it).toString() }
                .let { Pair(it, Parser.DummyParser()) }.let {
                    get(it.first, it.second, LinkHeaderCallback { headers ->
                        headerValue = headers["X-Total"]
                    })
                }
        headerValue
    }

    @Throws(ConnectionException::class)
    fun followObject(objectId: String?) {
        // Following posts {targetId: objectId} to the flags service.
        JsonObject().apply {
            this.addProperty("targetId", objectId)
        }.toString().let {
            post(FWSEndpoints.FlagsMicroServicePath, it)
        }
    }

    /**
     * Unfollowing sends DELETE to the flags path with the object id appended.
     */
    @Throws(ConnectionException::class)
    fun unfollowObject(objectId: String?) {
        "${FWSEndpoints.FlagsMicroServicePath}/$objectId".let {
            delete(it)
        }
    }

    /**
     * True only when a returned flag has exactly this targetId; a null response or no match gives
     * false.
     */
    @Throws(ConnectionException::class)
    fun isFollowed(objectId: String) = Url.from(FWSEndpoints.FlagsMicroServicePath)
        .addQueryParameter("targetIds", objectId).toString().let {
            val parser = simpleParser<Array<Toplink.Flag>>()
            get(it, parser)
        }?.find { followedObject ->
            followedObject.targetId == objectId
        } != null

    /**
     * The lambda parser adds the parsed flags to notifications as a side effect, so the method
     * returns that list, empty when nothing was parsed, whatever get returns.
     */
    @Throws(ConnectionException::class)
    fun getFollowedObjects(objectType: String) = Url.from(FWSEndpoints.FlagsMicroServicePath)
        .addQueryParameter("objectType", objectType).toString()
        .let {
            var notifications = ArrayList<Toplink.Flag>()
            get(it, { input ->
                simpleParser<Array<Toplink.Flag>>()(input)?.also { flags -> notifications.addAll(flags) }
            })
            notifications
        }

    /**
     * Returns the fetched flags; apply also stores their non-null target ids on the current user
     * and saves it. The community variant below does the same for forumCommunity flags.
     */
    @Throws(ConnectionException::class)
    fun getAndSaveFollowedTopicsToUserCache() = getFollowedObjects("topic").apply {
        User.getCurrent()?.apply {
            this.followedTopicsIds = mapNotNull { followedTopic ->
                followedTopic.targetId
            } as ArrayList<String>
            this.saveCurrent()
        }
    }

    @Throws(ConnectionException::class)
    fun getAndSaveFollowedCommunitiesToUserCache() = getFollowedObjects("forumCommunity").apply {
        User.getCurrent()?.apply {
            this.followedCommunitiesIds = mapNotNull { followedCommunity ->
                followedCommunity.targetId
            } as ArrayList<String>
            this.saveCurrent()
        }
    }

    @Throws(ConnectionException::class)
    fun followTopicAndSaveToUserCache(topicId: String) {
        // The server call runs first; the cached id list changes only when it does not throw, and
        // an id already present is not added twice.
        followObject(topicId)
        User.getCurrent()?.apply {
            if (!this.followedTopicsIds.contains(topicId)) this.followedTopicsIds.add(topicId)
            this.saveCurrent()
        }
    }

    @Throws(ConnectionException::class)
    fun unfollowTopicAndSaveToUserCache(topicId: String) {
        unfollowObject(topicId)
        User.current?.apply {
            // removeAll drops every occurrence of the id from the cached list.
            followedTopicsIds.removeAll { it == topicId }
            saveCurrent()
        }
    }

    @Throws(ConnectionException::class)
    fun followCommunityAndSaveToUserCache(communityId: String) {
        followObject(communityId)
        User.current?.apply {
            if (!followedCommunitiesIds.contains(communityId)) {
                followedCommunitiesIds.add(communityId)
            }
            saveCurrent()
        }
    }

    @Throws(ConnectionException::class)
    fun unfollowCommunityAndSaveToUserCache(cmmunityId: String) {
        instance.unfollowObject(cmmunityId)
        User.current?.apply {
            followedCommunitiesIds.removeAll { it == cmmunityId }
            saveCurrent()
        }
    }

    @Throws(ConnectionException::class)
    fun getToplinkEventCoChairs(eventId: String?): Array<Toplink.Member>? {
        return if (eventId == null) null else get(
            BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_COCHAIRS_ENDPOINT, eventId).addEncodedQueryParameter(
                "userid",
                User.current?.id
            ).toString(), simpleParser<Array<Toplink.Member>>()
        )
    }

    @Throws(ConnectionException::class)
    fun getTracks() {
        val currentEventId = getCurrentEventId()
        if (currentEventId != null) {
            val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_TRACKS_ENDPOINT, currentEventId)
                .addEncodedQueryParameter("userid", User.current?.id).toString()
            // The parsed tracks, even null, replace Toplink.Tracks.
            Toplink.Tracks.set((get(url, NewTracksParser())))
        }
    }

    @Throws(ConnectionException::class)
    fun getToplinkEventLibrary(eventId: String): Toplink.Library {
        val documents = get(
            BaseConnectionManager.Url.from(FWSEndpoints.DOCUMENTS_GET_ENDPOINT, eventId).toString(),
            simpleParser<Array<Toplink.Library.Document>>()
        )
        // A null document array leaves data null; getSessionLibrary wraps its documents the same
        // way.
        return Toplink.Library().also { it.data = documents?.toList()?.let(::ArrayList) }
    }

    @Throws(ConnectionException::class)
    fun getSessionLibrary(sessionId: String?): Toplink.Library? {
        return if (sessionId == null) null else {
            get(
                BaseConnectionManager.Url.from(FWSEndpoints.DOCUMENTS_GET_ENDPOINT, sessionId).toString(),
                simpleParser<Array<Toplink.Library.Document>>()
            ).run {
                Toplink.Library().also { it.data = this?.toList()?.let(::ArrayList) }
            }
        }
    }

    @Throws(ConnectionException::class)
    fun getMySessionProfile(sessionId: String?): Toplink.Session.Profile? {
        return get(
            "$fwsUrl/events/v1/calendar/sessions/$sessionId/my_profile",
            simpleParser<Toplink.Session.Profile>()
        )
    }

    /**
     * Returns one page of sessions and the next-page URL that ProgrammeLinkHeaderCallback stores
     * under url; null means there is no further page.
     */
    @Throws(ConnectionException::class)
    fun getToplinkEventProgrammePage(pageUrl: String): Pair<ArrayList<Toplink.Session>, String?> {
        var nextPageUrl: String? = null

        val params: HashMap<String, String> = HashMap()
        val sessions = get(
            pageUrl,
            ProgrammeParser(),
            ProgrammeLinkHeaderCallback(params)
        )

        val resultList = ArrayList<Toplink.Session>()
        sessions?.let {
            resultList += it.toList()
        }

        if (params.containsKey("url")) {
            nextPageUrl = params["url"]
        }

        return Pair(resultList, nextPageUrl)
    }

    @Throws(ConnectionException::class)
    fun getToplinkEventProgrammeAllPages(eventId: String): ArrayList<Toplink.Session> {
        // Example: pages of 50, 50 and 12 sessions give a list of 112 after two follow-up
        // requests.
        var pageable = getToplinkEventProgrammePage(
            BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSION_PUBLIC_ENDPOINT, eventId)
                .addEncodedQueryParameter("userid", User.current?.id).toString()
        )

        val resultList = ArrayList<Toplink.Session>()
        resultList.addAll(pageable.first)

        // Follow the next-page links until the last page is reached
        while (null != pageable.second) {
            pageable = getToplinkEventProgrammePage(pageable.second!!)
            resultList.addAll(pageable.first)
        }

        return resultList
    }

    /**
     * Same paging scheme as getToplinkEventProgrammePage, for event participants.
     */
    @Throws(ConnectionException::class)
    fun getToplinkEventParticipantsPage(pageUrl: String): Pair<ArrayList<Toplink.Member>, String?> {
        var nextPageUrl: String? = null

        val params: HashMap<String, String> = HashMap()
        val members = get(
            pageUrl,
            ParticipantsMembersParser(),
            ParticipantsMembersLinkHeaderCallback(params)
        )

        val resultList = ArrayList<Toplink.Member>()
        members?.let {
            resultList += it.toList()
        }

        if (params.containsKey("url")) {
            nextPageUrl = params["url"]
        }

        return Pair(resultList, nextPageUrl)
    }

    @Throws(ConnectionException::class)
    fun getToplinkEventParticipantsAllPages(eventId: String): ArrayList<Toplink.Member> {
        // Same loop as getToplinkEventProgrammeAllPages, starting from the participants endpoint.
        var pageable = getToplinkEventParticipantsPage(
            BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_PARTICIPANTS_ENDPOINT, eventId)
                .addEncodedQueryParameter("userid", User.current?.id).toString()
        )

        val resultList = ArrayList<Toplink.Member>()
        resultList.addAll(pageable.first)

        // Follow the next-page links until the last page is reached
        while (null != pageable.second) {
            pageable = getToplinkEventParticipantsPage(pageable.second!!)
            resultList.addAll(pageable.first)
        }

        return resultList
    }

    @Throws(ConnectionException::class)
    fun getToplinkEventLogistics(eventId: String): Array<Toplink.Logistic>? {
        return get(
            BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_LOGISTICS_ENDPOINT, eventId)
                .addEncodedQueryParameter("userid", User.current?.id).toString(),
            simpleParser<Array<Toplink.Logistic>>()
        )?.filter {
            // Keeps logistics aimed at all platforms or at mobile; a null or blank target counts
            // as aimed at all.
            it.targetedPlatform.isNullOrBlank() || it.targetedPlatform == "All" || it.targetedPlatform == "Mobile"
        }?.toTypedArray()
    }

    @Throws(ConnectionException::class)
    fun getUpcomingEvents(): ArrayList<Toplink.BaseEvent> {
        // The event lists below all read only the first page of up to 100 events; they differ in
        // timeperiod, status and scope.
        val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSIONS_ENDPOINT)
            .addEncodedQueryParameter("per_page", "100")
            .addEncodedQueryParameter("page_index", "1")
            .addEncodedQueryParameter("timeperiod", "upcoming")

        return EventsParser()
            .also { parser ->
                get(url.toString(), parser)
            }
            .events
    }

    @Throws(ConnectionException::class)
    fun getMyEvents(): ArrayList<Toplink.BaseEvent> {
        val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSIONS_ENDPOINT)
            .addEncodedQueryParameter("per_page", "100")
            .addEncodedQueryParameter("page_index", "1")
            .addEncodedQueryParameter("status", "registered")
            .addEncodedQueryParameter("scope", "personal")
            .addEncodedQueryParameter("timeperiod", "upcoming")

        return EventsParser()
            .also { parser ->
                get(url.toString(), parser)
            }
            .events
    }

    @Throws(ConnectionException::class)
    fun getMyEventsForNewsfeed(isForumStaffMember: Boolean): ArrayList<Toplink.BaseEvent> {
        val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSIONS_ENDPOINT)
            .addEncodedQueryParameter("per_page", "100")
            .addEncodedQueryParameter("page_index", "1")
            .addEncodedQueryParameter("timeperiod", "upcoming")

        // Forum staff get every upcoming event; other users only their registered ones in personal
        // scope.
        if (!isForumStaffMember) {
            url.addEncodedQueryParameter("status", "registered")
            url.addEncodedQueryParameter("scope", "personal")
        }

        return EventsParser()
            .also { parser ->
                get(url.toString(), parser)
            }
            .events
    }

    @Throws(ConnectionException::class)
    fun getOpenRegistrationEvents(): ArrayList<Toplink.BaseEvent> {
        val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSIONS_ENDPOINT)
            .addEncodedQueryParameter("per_page", "100")
            .addEncodedQueryParameter("page_index", "1")
            .addEncodedQueryParameter("status", "open_registration")
            .addEncodedQueryParameter("scope", "personal")
            .addEncodedQueryParameter("timeperiod", "upcoming")

        return EventsParser()
            .also { parser ->
                get(url.toString(), parser)
            }
            .events
    }

    @Throws(ConnectionException::class)
    fun getPastEvents(): ArrayList<Toplink.BaseEvent> {
        val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSIONS_ENDPOINT)
            .addEncodedQueryParameter("per_page", "100")
            .addEncodedQueryParameter("page_index", "1")
            .addEncodedQueryParameter("timeperiod", "past")

        return EventsParser()
            .also { parser ->
                get(url.toString(), parser)
            }
            .events
    }

    /**
     * CurrentEventLogisticsParser handles the result itself; nothing happens without a current
     * event.
     */
    @Throws(ConnectionException::class)
    fun getCurrentEventLogistics() {
        val currentEventId = getCurrentEventId()
        if (currentEventId != null)
            get(
                BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_LOGISTICS_ENDPOINT, currentEventId)
                    .toString(),
                CurrentEventLogisticsParser()
            )
    }

    @Throws(ConnectionException::class)
    fun getRecipientSearch(filter: String): Array<Toplink.Member>? {
        val url = BaseConnectionManager.Url.from(FWSEndpoints.USERS_RECIPIENTS_SEARCH_ENDPOINT)
            .addEncodedQueryParameter("query", filter)
        return get(url.toString(), RecipientSearchParser())
    }

    @Throws(ConnectionException::class)
    fun getRecipients(ids: ArrayList<String>): ArrayList<String> {
        // Looks ids up in groups of 50 and collects the ids of the members found, skipping members
        // without id. Example: 120 ids give 3 requests of 50, 50 and 20.
        val recipients = ArrayList<String>()

        ids.chunked(50).forEach { items ->
            val url = BaseConnectionManager.Url.from(FWSEndpoints.USERS_RECIPIENTS_SEARCH_ENDPOINT)
                .addEncodedQueryParameter("ids", items.joinToString(","))

            get(url.toString(), simpleParser<Array<Toplink.Member>>())?.mapNotNull {
                it.id
            }?.run {
                recipients += this
            }
        }

        return recipients
    }

    @Throws(ConnectionException::class)
    fun getRecipient(userId: String?): Toplink.Recipient? {
        return get(
            "$fwsUrl/users/v1/recipients/$userId",
            simpleParser<Toplink.Recipient>()
        )
    }

    @Throws(ConnectionException::class)
    fun getFeatureFlags(): Array<FeatureInfo>? {
        return get(
            "$fwsUrl/feature-flags/v1/feature-flags",
            FeatureFlagsParser()
        )
    }

    /**
     * Clears only local state: the current user, the stored parent user and the current event; no
     * request is made.
     */
    fun clear() {
        User.clearCurrent()
        User.clearParent()
        CurrentEvent.clear()
    }

    @Throws(ConnectionException::class)
    fun getMessageRecipientId(participantId: String): String? {
        // Returns the first id the lookup finds for the participant, or null when it finds none.
        return getRecipients(arrayListOf(participantId)).firstOrNull()
    }

    @Throws(ConnectionException::class)
    fun getSingleSignOnToken(): String? {
        // Same SSO endpoint as getTempSingleSignOnTokenForUrl, but without a redirection URL.
        val response = get(
            FWSEndpoints.AUTHENTICATION_SSO_ENDPOINT,
            simpleParser<JsonObject>()
        ) as JsonObject?
        return response?.get("token")?.asString
    }

    /**
     * Returns the spouse's username, read from the updated login delegator record.
     */
    @Throws(ConnectionException::class)
    fun changeSpousePassword(password: String): String? {
        // Sends the new password with a PUT to the login-delegators endpoint of the current event;
        // returns null when no current event is stored.
        return getCurrentEventId()?.let {
            val url = Url.from(FWSEndpoints.EVENTS_LOGIN_DELEGATORS_ENDPOINT, it).toString()
            val data = JSONObject().put("password", password).toString()
            put(url, data, ChangeSpouseParser(DB.LoginDelegator::class.java, "loginDelegator", true))
        }
    }

    @Throws(ConnectionException::class)
    fun getAttendanceForSession(sessionId: String, attendeesIds: ArrayList<String>): Toplink.ZoomAttendant.Result? {
        // All attendee ids go into one comma-separated ids parameter.
        val url = Url.from(FWSEndpoints.ZOOM_GET_ATTENDANCE_FOR_SESSION_ID, sessionId)
            .addEncodedQueryParameter("ids", attendeesIds.joinToString(","))
            .toString()
        return get(url, simpleParser<Toplink.ZoomAttendant.Result>())
    }

    @Throws(ConnectionException::class)
    fun updateSessionNote(sessionId: String, note: String) {
        // The note is sent by PUT as {note: ...} under the current event; nothing is sent without
        // one. updateParticipantNote does the same for a participant.
        getCurrentEventId()?.let {
            val url = Url.from(FWSEndpoints.EVENTS_SESSION_NOTE_ACTION_ENDPOINT, it, sessionId).toString()
            put(url, JSONObject().put("note", note).toString(), Parser.DummyParser())
        }
    }

    @Throws(ConnectionException::class)
    fun updateParticipantNote(participantId: String, note: String) {
        getCurrentEventId()?.let {
            val url = Url.from(FWSEndpoints.EVENTS_PARTICIPANT_NOTE_ACTION_ENDPOINT, it, participantId).toString()
            put(url, JSONObject().put("note", note).toString(), Parser.DummyParser())
        }
    }

    /**
     * Gson fills these vals by reflection despite their null initialisers; only the android block
     * of the reply is mapped, other keys are ignored.
     */
    class Version {
        class Info {
            val softUpdateAppVersion: Int? = null
            val forceUpdateAppVersion: Int? = null
            val forceUpdateOsVersion: Int? = null
        }
        val android: Info? = null
    }

    companion object {
        private const val ID_VALUE = "id"
        private const val DELTA_FILTER_VALUE = "$ID_VALUE,revision"
        private const val FIELDS_KEY = "fields"
        @JvmStatic
        val instance: EventsServiceManager = EventsServiceManager()
    }
}
