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

class EventsServiceManager : EventsConnectionManager() {

    //////// POST ////////////////////////

    fun logout() {
        val endpoint =
            "${fwsUrl}/authentication/v1/sso/revoke"
        // The token is read from the stored auth state, so the revoke request has to be built
        // before that state is cleared below.
        val jsonObject = JSONObject().apply {
            put("client_id", AuthServiceManager.CLIENT_ID)
            put("token", AuthStateManager.authState?.accessToken)
        }
        post(endpoint, jsonObject.toString())
        // Local auth state is cleared and saved whatever the revoke request returns.
        AuthStateManager.authState = null
        AuthStateManager.saveAuthState()
    }

    /**
     * Returns null when the response has no id_token or no user can be read from it.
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
        if (token == null) {
            return null
        }
        return AuthStateManager.getUserFromToken(token)?.apply {
            delegateIdToken = token
            // The current user is saved as "parentUser" only when no parentToken is passed, so a
            // call with a parentToken leaves the saved parent untouched.
            if (parentToken == null) {
                User.current?.save("parentUser")
            }
            saveCurrent()
        }?.let {
            getMe()
            return it
        }
    }

    //////// GET ////////////////////////

    fun getThemes(eventId: String?): ArrayList<Toplink.Theme>? {
        val endpoint = "${FWSEndpoints.eventsMicroServicePath}/$eventId/themes"
        return (get(endpoint, object : Parser<ArrayList<Toplink.Theme>> {
            override fun parse(response: String): ArrayList<Toplink.Theme>? =
                Gson().fromJson(response, Array<Toplink.Theme>::class.java)?.toCollection(ArrayList())
        }) as ArrayList<Toplink.Theme>?)
    }

    fun searchThemes(event: Toplink.Event?): ArrayList<Toplink.Theme>? {
        // Virtual events are shown in the device's time zone
        val encodedTimezone = Uri.encode(
            if (event?.format == "Virtual")
                TimeZone.getDefault().id
            else
                event?.timezone
        )
        // Only the first page of 20 sessions is requested. The themes come from the filters of
        // that page. Uri.encode turns a zone such as "Europe/Zurich" into "Europe%2FZurich".
        val endpoint =
            "${fwsUrl}/search/v1/search/events/${event?.id}?objectType=session&from=0&size=20&timezone=${encodedTimezone}"
        // Filled by the Link header callback while get runs, then copied onto the result once get
        // returns.
        var nextPageUrl: String? = null
        val searchResult = get(
            endpoint,
            ToplinkSearchParser(),
            object : LinkHeaderCallback {
                override fun onNextPageUrl(url: String?) {
                    nextPageUrl = url
                }
            }
        ) as Toplink.Search.Result?
        searchResult?.nextPageUrl = nextPageUrl
        searchResult?.filters?.let {
            searchResult?.filtersParsedArray = parseFilters(it)
        }
        // Null when the search fails or its filters have no "sessionThemes" entry.
        return searchResult?.filters?.get("sessionThemes")?.map {
            Toplink.Theme(it)
        } as ArrayList<Toplink.Theme>?
    }

    /**
     * The result of get is ignored. The events are collected by the parser, and only the first 100
     * registered events are fetched.
     */
    private fun getRegisteredEvents(): ArrayList<Toplink.BaseEvent> {
        val endpoint =
            "${fwsUrl}/events/v1/events_sessions?page_index=1&per_page=100&scope=user&status=registered"
        val parser = EventsParser()
        get(endpoint, parser)
        return parser.events
    }

    /**
     * Reads suggested_registration from the first element of the response array only.
     */
    fun getEventRegistrationType(eventId: String?): String? {
        val endpoint =
            "${fwsUrl}/registrations/api/V1/open-reg/whichreg/${eventId}"
        val responseCode = get(
            endpoint,
            simpleParser<JsonArray>()
        ) as JsonArray?
        return responseCode?.get(0)?.asJsonObject?.get("suggested_registration")?.asString
    }

    fun getOpenRegistration(eventId: String?): Toplink.Event.OpenRegistration? {
        val endpoint =
            "${fwsUrl}/registrations/api/V1/open-reg/action/${eventId}"
        return (get(
            endpoint,
            simpleParser<Toplink.Event.OpenRegistration>()
        ) as Toplink.Event.OpenRegistration?)
    }

    fun postOpenRegistration(eventId: String?): Toplink.Event.OpenRegistration? {
        val endpoint =
            "${fwsUrl}/registrations/api/V1/open-reg/registration/${eventId}"
        // The registration is sent with an empty body. The event id in the path is enough.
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
     * Takes two steps: a temporary SSO token for the Toplink registration page, then an access URL
     * carrying the client id and that token. Returns null when no token is returned.
     */
    fun getLegacyRegistrationUrl(eventId: String?): String? {
        val ssoTokenResponse = getTempSingleSignOnTokenForUrl("${ToplinkConnectionManager.toplinkUrl}/events/$eventId/event-name/participation/registration")
        return ssoTokenResponse?.let {
            Url.from(FWSEndpoints.URL_FOR_ACCESS_SSO_URLS)
                .addQueryParameter("clientId", AuthServiceManager.CLIENT_ID)
                .addQueryParameter("token", it)
                .toString()
        }
    }

    fun getAppUpdateInfo(): Version? {
        val endpoint =
            "${fwsUrl}/feature-flags/v1/app-versions"
        val response = get(
            endpoint,
            object : Parser<Version> {
                override fun parse(response: String): Version? =
                    Gson().fromJson(response, Version::class.java)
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
     * User.me is overwritten even when the request fails, which leaves it null. The registered
     * events are then passed to Tracker.identify.
     */
    fun getMe() {
        val response =
            get(
                "${fwsUrl}/users/v1/user/me",
                simpleParser<User.Me>()
            ) as User.Me?
        User.me = response
        val events = getRegisteredEvents()
        Tracker.identify(events)
    }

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

    fun getPlatformUpcomingEvents(platformId: String): ArrayList<Toplink.Event>? {
        val response = Url.from("${fwsUrl}/communities/v1/platforms/$platformId/activities")
            .addQueryParameter("timeframe", "upcoming")
            .addQueryParameter("type", "Forum Event||Affiliated Event").toString()
            .let {
                get(it, object : Parser<ArrayList<Toplink.Event>> {
                    override fun parse(response: String): ArrayList<Toplink.Event>? =
                        Gson().fromJson(response, Array<Toplink.Event>::class.java)?.toCollection(ArrayList())
                }) as ArrayList<Toplink.Event>?
            }
        return response
    }

    fun getUsersOnNetworkMaps(): Array<Toplink.UsersOnNetworkMapResponseObject>? {
        val response =
            Url.from(FWSEndpoints.NETWORK_MAPS_ENDPOINT).toString().let {
                    get(
                        it,
                        object : Parser<Array<Toplink.UsersOnNetworkMapResponseObject>> {
                            override fun parse(response: String): Array<Toplink.UsersOnNetworkMapResponseObject>? =
                                Gson().fromJson(response, Array<Toplink.UsersOnNetworkMapResponseObject>::class.java)
                        }
                    ) as Array<Toplink.UsersOnNetworkMapResponseObject>?
                }
        return response
    }

    fun getMyVisibilityOnNetworkMaps(): Toplink.Coordinate? {
        val response = Url.from(FWSEndpoints.USER_LOCATION_UPDATE_ENDPOINT).toString().let {
            get(it, object : Parser<Toplink.Coordinate> {
                override fun parse(response: String): Toplink.Coordinate? =
                    Gson().fromJson(response, Toplink.Coordinate::class.java)
            }) as Toplink.Coordinate?
        }
        return response
    }

    /**
     * Null when there is no current event id.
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
     * Nothing is returned. The response is handled by PlatformsParser.
     */
    fun getEventPlatforms() {
        getCurrentEventId()?.let {
            Url.from("${FWSEndpoints.EVENTS_GET_EVENT_ENDPOINT}/platforms", it).toString().let {
                get(it, PlatformsParser()) as Unit?
            }
        }
    }

    /**
     * Always returns null. The count reaches callers only through the local broadcast, and nothing
     * happens when there is no current event id.
     */
    fun getPendingAgendaItems(): Int? {
        getCurrentEventId()?.let {
            val response = Url.from(FWSEndpoints.EVENTS_PENDING_AGENDA_ITEMS_ENDPOINT, it).toString().let {
                get(it, object : Parser<Int> {
                    // Surrounding whitespace is trimmed first, so "3\n" gives 3. Any non-integer
                    // body gives null.
                    override fun parse(response: String): Int? = response.trim().toIntOrNull()
                }) as Int?
            }
            // The count is broadcast to listeners instead of being returned
            val intent = Intent(Key.PENDING_AGENDA_ITEMS_COUNT)
            // The broadcast is still sent when the count is missing, just without the extra, so
            // receivers have to handle its absence.
            if (response != null) {
                intent.putExtra(Key.PENDING_AGENDA_ITEMS_COUNT, response)
            }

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
                    get(it, object : Parser<PrivacySettings> {
                        override fun parse(response: String): PrivacySettings? =
                            Gson().fromJson(response, PrivacySettings::class.java)
                    }) as PrivacySettings?
                }
        return response
    }

    /**
     * Update the Privacy Settings of the current User on FWS
     * @param privacySettings the [PrivacySettings] object that holds the values to sync
     */
    fun updatePrivacySettings(privacySettings: PrivacySettings?) {
        val endpoint =
            Url.from(FWSEndpoints.USERS_PRIVACY_SETTINGS_ENDPOINT).toString()
        val data: String = Gson().toJson(privacySettings)
        // When privacySettings is null, no request is made and push registration is left
        // unchanged.
        privacySettings?.let {
            put(endpoint, data, Parser.DummyParser())
            // FWS push registration is redone after every settings update, whether or not message
            // notifications are enabled.
            SendbirdFirebaseMessagingService.registerToFWSForRegularPushNotifications()

            // Also update the SendBird push token registration to match the user's choice
            if (it.notificationsMessagesVisible) {
                SendbirdFirebaseMessagingService.registerToSendbird()
            } else {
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
        // False when there is no current user, when the request fails, or when the flag is absent.
        User.current?.let {
            return Url.from(FWSEndpoints.USERS_PRIVACY_SETTINGS_ENDPOINT).toString()
                .let {
                    val settings = get(it, object : Parser<PrivacySettings> {
                        override fun parse(response: String): PrivacySettings? =
                            Gson().fromJson(response, PrivacySettings::class.java)
                    }) as PrivacySettings?
                    settings?.notificationsMessagesVisible ?: false
                }
        } ?:
        return false
    }

    fun getSupportSeekingProjects(): ArrayList<Toplink.Project>? {
        // The value is added without further encoding.
        val response = Url.from(FWSEndpoints.PROJECTS_FORUM_OWNED_ENDPOINT)
            .addEncodedQueryParameter("withNeeds", "true")
            .toString()
            .let {
                get(it, { response: String ->
                    Gson().fromJson(response, Array<Toplink.Project>::class.java)?.toCollection(ArrayList())
                }) as ArrayList<Toplink.Project>?
            }
        return response
    }

    /**
     * Gson fills these fields from the response. Any field missing from the JSON stays null.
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
        /**
         * Expands to "id,revision".
         */
        private const val DELTA_FILTER_VALUE = "$ID_VALUE,revision"
        private const val FIELDS_KEY = "fields"
        @JvmStatic
        val instance: EventsServiceManager = EventsServiceManager()
    }
}
