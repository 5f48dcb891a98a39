package com.galnotro.maa.connection

import android.net.Uri
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.galnotro.maa.App
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.parsers.SessionsParser
import com.galnotro.maa.data.parsers.ToplinkSearchParser
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.events.MeetingRequestCreateFragment
import com.galnotro.maa.ui.fragments.toplink.networkmaps.NetworkMapsLocationManager
import org.json.JSONObject
import java.util.ArrayList
import java.util.Hashtable
import java.util.TimeZone

class EventsServiceManager : EventsConnectionManager() {

    /**
     * Each read of these properties performs a network request, so keep the result rather than
     * reading repeatedly.
     */
    val matchmakingActions: Array<Recommendation.Interest.Action>?
        get() {
            val url = Url.from(FWSEndpoints.MATCHMAKING_ACTIONS_ENDPOINT).toString()
            return get(url, object : Parser<Array<Recommendation.Interest.Action>>() {}) as Array<Recommendation.Interest.Action>?
        }

    val matchmakingInsights: Array<Recommendation.Interest.Insight>?
        get() {
            val url = Url.from(FWSEndpoints.MATCHMAKING_INSIGHTS_ENDPOINT).toString()
            return get(url, object : Parser<Array<Recommendation.Interest.Insight>>() {}) as Array<Recommendation.Interest.Insight>?
        }

    val notificationsBadgeCount: Int?
        get() {
            val url = Url.from(FWSEndpoints.NOTIFICATIONS_BADGE_COUNT_ENDPOINT).toString()
            return get(url, object : Parser<Int>() {}) as Int?
        }

    /**
     * Reloads the stored event on every call. Null when no event is stored or it has no id, and
     * callers then skip the request.
     */
    private fun getCurrentEventId(): String? {
        val currentEvent = CurrentEvent.load()
        return currentEvent?.id
    }

    /**
     * The stored event is replaced only when a non-null event is parsed, so a failed fetch leaves
     * the previous one in place.
     */
    fun getEvent() {
        getCurrentEventId()?.let {
            val url = Url.from(FWSEndpoints.EVENTS_GET_EVENT_ENDPOINT, it).toString()
            (get(url, simpleParser<CurrentEvent>()) as CurrentEvent?)?.save()
        }
    }

    /**
     * Each received entry must carry a string "name" field, otherwise reading it throws.
     */
    fun getTimezones() {
        // The list is stored even when nothing was received, in which case it is saved as null
        val timezones = (get(getFwsUrl() + "/events/v1/timezones", simpleParser<Array<JsonObject>>()) as Array<JsonObject>?)
            ?.map { timezone -> timezone.get("name").asString }
        App.getInstance().sharedPrefs.edit().putString("timezones", Gson().toJson(timezones)).apply()
    }

    /**
     * A null id returns null without a request; the session getters below follow the same rule.
     */
    fun getBilateralDetails(bilateralId: String?): Toplink.AgendaItem? {
        bilateralId?.let {
            val url = Url.from(FWSEndpoints.BILATERAL_GET_ENDPOINT, it).toString()
            return get(url, simpleParser<Toplink.AgendaItem>()) as Toplink.AgendaItem?
        }

        return null
    }

    fun proposeNewTimeToBilateral(bilateralId: String?, durationInMinutes: String?, message: String?, sessionStart: String?) {
        bilateralId?.let {
            val url = Url.from(FWSEndpoints.BILATERAL_RESCHEDULE_ENDPOINT, it).toString()
            val params = Hashtable<String, String?>()

            params["duration"] = durationInMinutes
            // Only added when present, because Hashtable rejects null values; duration and
            // sessionStart are put without a check, so they must be non-null or the put throws.
            message?.let { message -> params.put("message", message) }
            params["sessionStart"] = sessionStart

            val json = JSONObject(params as Map<*, *>)

            post(url, json.toString(), Parser.DummyParser(), null)
        }
    }

    fun declineOrCancelBilateral(bilateralId: String?, message: String?) {
        bilateralId?.let {
            // Cancelling reuses the single-bilateral URL with DELETE; the message travels as a
            // query parameter.
            var url = Url.from(FWSEndpoints.BILATERAL_GET_ENDPOINT, it)
                .addEncodedQueryParameter("message", message)
                .toString()

            delete(url)
            // Runs after the delete so the pending agenda reflects the removal.
            getPendingAgendaItems()
        }
    }

    fun getAvailableBilateralRooms(hostId: String, guestId: String, durationInMinutes: String?, sessionStart: String): Array<Toplink.BilateralRoom>? {
        getCurrentEventId()?.let {
            val url = Url.from(FWSEndpoints.BILATERAL_ROOMS_ENDPOINT, it, hostId, guestId)
                .addEncodedQueryParameter("duration", durationInMinutes)
                .addEncodedQueryParameter("sessionStart", sessionStart)
                .toString()

            return get(url, object : Parser<Array<Toplink.BilateralRoom>>() {}) as Array<Toplink.BilateralRoom>?
        }

        return null
    }

    fun getRoomsForMeetingRequest(): Array<Toplink.BilateralRoom>? {
        getCurrentEventId()?.let {
            val url = Url.from(FWSEndpoints.MEETING_REQUEST_FREE_LOCATION_AVAILABLE_ROOMS, it)
                .addEncodedQueryParameter("type", "meeting_requests")
                .addEncodedQueryParameter("per_page", "999")
                .toString()

            return get(url, object : Parser<Array<Toplink.BilateralRoom>>() {}) as Array<Toplink.BilateralRoom>?
        }

        return null
    }

    fun acceptBilateralMeeting(bilateralId: String?, locationDetails: String?, roomId: String?, message: String?) {
        bilateralId?.let {
            val url = Url.from(FWSEndpoints.BILATERAL_ACCEPT_ENDPOINT, it).toString()
            val json = JsonObject()

            // A room takes precedence over free-text location details, and blank strings count as
            // absent. The physical-create path below checks only for null, so a blank value there
            // is still sent.
            if (roomId.isNullOrBlank().not()) {
                json.addProperty("roomSfid", roomId)
            } else if (locationDetails.isNullOrBlank().not()) {
                json.addProperty("locationDetails", locationDetails)
            }

            if (message.isNullOrBlank().not()) {
                json.addProperty("message", message)
            }

            post(url, json.toString())
            // Runs after the accept so the pending agenda no longer lists this meeting.
            getPendingAgendaItems()
        }
    }

    fun getBilateralMeetingInfo(eventId: String, hostId: String, guestId: String, duration: String): Toplink.BilateralDetailsContainer? {
        val url = Url.from(FWSEndpoints.BILATERAL_INFO_ENDPOINT, eventId, hostId, guestId)
            .addEncodedQueryParameter("duration", duration)
            .toString()

        return get(url, object : Parser<Toplink.BilateralDetailsContainer>() {}) as Toplink.BilateralDetailsContainer?
    }

    /**
     * Virtual meetings always go to the request endpoint and carry the caller's time zone.
     */
    fun createVirtualBilateralMeeting(eventId: String, hostId: String, guestId: String, duration: String, startDateTime: String, delegationIds: String?, message: String?, timezone: String): Toplink.CreateBilateralResponse? {
        val url = Url.from(FWSEndpoints.BILATERAL_CREATE_BILATERAL_REQUEST_ENDPOINT)
        val json = JsonObject()
        json.addProperty("timezone", timezone)
        json.addProperty("type", "virtual")

        return createBilateralMeeting(eventId, hostId, guestId, duration, startDateTime, delegationIds, message, url, json)
    }

    /**
     * The enum-to-endpoint mapping is an exhaustive when expression, so adding a request type will
     * not compile until it is mapped here.
     */
    fun createPhysicalBilateralMeeting(requestType: MeetingRequestCreateFragment.MeetingRequestType, eventId: String, hostId: String, guestId: String, duration: String, startDateTime: String, delegationIds: String?, locationDetails: String?, roomId: String?, message: String?): Toplink.CreateBilateralResponse? {
        val requestedEndpoint = when (requestType) {
            MeetingRequestCreateFragment.MeetingRequestType.bilateralMeeting -> FWSEndpoints.BILATERAL_CREATE_BILATERAL_ENDPOINT
            MeetingRequestCreateFragment.MeetingRequestType.bilateralRequest -> FWSEndpoints.BILATERAL_CREATE_BILATERAL_REQUEST_ENDPOINT
            MeetingRequestCreateFragment.MeetingRequestType.meetingRequest -> FWSEndpoints.BILATERAL_CREATE_SIMPLE_REQUEST_ENDPOINT
        }
        val url = Url.from(requestedEndpoint)
        val json = JsonObject()

        if (roomId != null) {
            json.addProperty("roomSfid", roomId)
        } else if (locationDetails != null) {
            json.addProperty("locationDetails", locationDetails)
        }

        return createBilateralMeeting(eventId, hostId, guestId, duration, startDateTime, delegationIds, message, url, json)
    }

    /**
     * Mutates the caller's JSON. Shared fields are added last, so they overwrite any same-named
     * property a caller set. Participants go out as one string, not an array.
     */
    private fun createBilateralMeeting(eventId: String, hostId: String, guestId: String, duration: String, startDateTime: String, delegationIds: String?, message: String?, url: Url, json: JsonObject): Toplink.CreateBilateralResponse? {
        json.addProperty("eventSfid", eventId)
        json.addProperty("hostSfid", hostId)
        json.addProperty("guestSfid", guestId)
        json.addProperty("duration", duration)
        json.addProperty("sessionStart", startDateTime)

        delegationIds?.let { json.addProperty("participants", it) }
        message?.let { json.addProperty("message", it) }

        return post(url.toString(), json.toString(), simpleParser<Toplink.CreateBilateralResponse>()) as Toplink.CreateBilateralResponse?
    }

    fun postNewTokenToBeUsedForFWSPushNotifications(token: String) {
        val url = Url.from(
            FWSEndpoints.NOTIFICATIONS_POST_DEVICE_REGISTRATIONS
        ).toString()

        val params = Hashtable<String, String?>()
        params["token"] = token

        val json = JSONObject(params as Map<*, *>)
        post(url, json.toString(), Parser.DummyParser(), null)
    }

    /**
     * The token is the path segment identifying the registration to remove.
     */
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

        // A hidden user sends only the hidden flag, keyed by the constant itself, and no
        // coordinates. Otherwise the nested map becomes a nested "location" object inside the JSON
        // body.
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
        return post(url, json.toString(), object : Parser<Toplink.Coordinate>() {}, null) as Toplink.Coordinate?
    }

    fun getObjectsForProgrammeDiscovery(): Toplink.Search.Result? {
        CurrentEvent.load()?.let {
            it.id?.let { eventId ->
                val timezone = if (it.format == "Virtual") TimeZone.getDefault().id else it.timezone
                val timezoneEncoded = Uri.encode(timezone)
                // Requests only the first page of 20 sessions, starting at offset 0.
                val filters = "search/v1/search/events/$eventId?objectType=session&from=0&size=20&timezone=$timezoneEncoded"
                val absoluteUrl = "${getFwsUrl()}/$filters"

                return get(absoluteUrl, ToplinkSearchParser(), {}) as Toplink.Search.Result?
            }
        }

        return null
    }

    fun getSessionsForProgrammeDiscovery(eventId: String, sessionsType: String): ArrayList<Toplink.Session>? {
        // The event id and session type are concatenated into the path without encoding.
        val url = Url.from(
            FWSEndpoints.eventsMicroServicePath + "/" + eventId + "/sessions/" + sessionsType
        ).toString()

        return get(url, object : Parser<ArrayList<Toplink.Session>>() {}) as ArrayList<Toplink.Session>?
    }

    fun getSession(sessionId: String?): Toplink.Session? {
        sessionId?.let {
            val url = Url.from(FWSEndpoints.CALENDAR_SESSIONS_ENDPOINT, it).toString()
            return get(url, simpleParser<Toplink.Session>()) as Toplink.Session?
        }

        return null
    }

    fun getSessionZoomLink(sessionId: String?): Toplink.ZoomSessionLink? {
        sessionId?.let {
            val url = Url.from(FWSEndpoints.ZOOM_SESSION_LINK_ENDPOINT, it).toString()
            return get(url, simpleParser<Toplink.ZoomSessionLink>()) as Toplink.ZoomSessionLink?
        }

        return null
    }

    fun getSessionChimeConfigurationForJoin(sessionId: String?): Toplink.ChimeSessionJson? {
        sessionId?.let {
            val url = Url.from(FWSEndpoints.ZOOM_CHIME_BILATERAL_LINK_ENDPOINT, it).toString()
            return get(url, simpleParser<Toplink.ChimeSessionJson>()) as Toplink.ChimeSessionJson?
        }

        return null
    }

    fun getOfficialSessions() {
        getCurrentEventId()?.let {
            val url = Url.from(FWSEndpoints.EVENTS_SESSION_PUBLIC_ENDPOINT, it).toString()
            get(url, SessionsParser())
        }
    }
}
