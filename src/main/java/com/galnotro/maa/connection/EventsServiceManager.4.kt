package com.galnotro.maa.connection

import android.text.TextUtils
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.DialIn
import com.galnotro.maa.common.SessionStatus
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.parsers.AgendaItemParser
import com.galnotro.maa.data.parsers.AgendaRoleParser
import com.galnotro.maa.data.parsers.IdsParser
import com.galnotro.maa.data.parsers.InvitationParser
import com.galnotro.maa.data.parsers.OrganisersParser
import com.galnotro.maa.data.parsers.ParticipantsParser
import com.galnotro.maa.data.parsers.SessionsParser
import com.galnotro.maa.data.parsers.SimpleRecordsParser
import com.galnotro.maa.data.parsers.ToplinkSearchParser
import com.galnotro.maa.data.toplink.Toplink
import org.json.JSONObject
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.Hashtable

/**
 * Each event-scoped call first reads getCurrentEventId(); when that is null nothing is sent and
 * the call returns null or Unit rather than throwing.
 */
class EventsServiceManager : EventsConnectionManager() {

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

    @Throws(ConnectionException::class)
    fun getSessionParticipants(sessionId: String?, from: Int): Toplink.Search.Result?
    {
        // The event id is not part of this URL; it only gates the call.
        return getCurrentEventId()?.let {
            // A null sessionId is written into the path as the text "null". Paging here uses an
            // item offset (from) with 20 per request, while getSingleSessionSessionParticipants
            // pages by page_index.
            val baseUrl = "${EventsConnectionManager.fwsUrl}/search/v1/search/sessions/${sessionId}?objectType=member&from=$from&size=20"

            this.get(baseUrl, ToplinkSearchParser())
        }
    }

    @Throws(ConnectionException::class)
    fun getSingleSessionSessionParticipants(sessionId: String, index: Int): ArrayList<Toplink.Member>?
    {
        val baseUrl = "${EventsConnectionManager.fwsUrl}/events/v1/calendar/sessions/$sessionId/participants?page_index=$index&per_page=20"

        return this.get(baseUrl, singleSessionParticipantsParser)
    }

    @Throws(ConnectionException::class)
    fun getTeamMembers(sessionId: String): ArrayList<Toplink.SessionTeamMember>?
    {
        val baseUrl = "${EventsConnectionManager.fwsUrl}/events/v1/calendar/sessions/$sessionId/team_members"

        return this.get(baseUrl, teamMembersParser)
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

    @Throws(ConnectionException::class)
    fun getRecommendedForMeSessions(date: String?, timezone: String?): Array<Toplink.Session>?
    {
        return getCurrentEventId()?.let {
            // These returns exit getRecommendedForMeSessions directly; with no user id the result
            // is null.
            return User.current?.id?.let { userId ->
                val baseUrl = Url.from(
                    "${EventsConnectionManager.fwsUrl}/recommendation-engine/v1/recommendation/events/$it/users/$userId"
                )

                baseUrl.addEncodedQueryParameter("upcoming", "true")

                // date and timezone are added only when non-null, so either may be absent from the
                // query.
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
        // The flag is set before the event-id check, so it stays set even when no request follows
        // and is seen by the next AgendaItemParser.
        AgendaItemParser.shouldDeleteExistingDataFromDB = true

        getCurrentEventId()?.let {
            // Users without an id and guests have no personal agenda to fetch
            when (User.current?.id)
            {
                // Marking the agenda loaded here keeps anything waiting on agendaIsLoaded from
                // waiting for a request that will never be made.
                null -> AppDataLoader.instance.agendaIsLoaded = true
                "guest" -> AppDataLoader.instance.agendaIsLoaded = true
                else -> {
                    // Re-reads User.current here, so the id is checked again as non-null before it
                    // goes into the query.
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
                        // Set only after get returns, so if the request throws the agenda is not
                        // marked as loaded.
                        AppDataLoader.instance.agendaIsLoaded = true
                    }
                }
            }
        }
    }

    @Throws(ConnectionException::class)
    fun addSessionToAgenda(sessionId: String?, sessionEventId: String?)
    {
        var eventId = sessionEventId

        if (eventId == null)
        {
            eventId = getCurrentEventId()
        }

        // Compared after the fallback, so a null sessionEventId counts as the current event; if
        // both ids are null this is true but nothing is posted.
        val isCurrentEvent = eventId == getCurrentEventId()

        eventId?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_SELECTIONS_ENDPOINT,
                it
            ).toString()

            // Hashtable rejects null values, so sessionId must be non-null or this throws
            // NullPointerException before any request.
            val data: MutableMap<String, String?> = Hashtable()
            // The same id is sent under both key spellings.
            data["session_id"] = sessionId
            data["sessionId"] = sessionId

            val postData = JSONObject(data).toString()

            this.post(baseUrl, postData, AgendaRoleParser(isCurrentEvent))
        }
    }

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

                this.delete(baseUrl, removeSessionFromAgendaParser(eventId, this, sessionId))
            }
        }
    }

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

                this.delete(baseUrl, removeSessionFromWatchlistParser(eventId, this, sessionId))
            }
        }
    }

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

            // Filled by the callback while post runs, so it may come back empty; null is returned
            // only when there is no event id.
            val links = HashMap<String, String>()

            this.post(baseUrl, postData, AgendaRoleParser(isCurrentEvent), signupLinkCallback(links))

            // Returns from the whole function, not just the let block.
            return links
        }

        return null
    }

    @Throws(ConnectionException::class)
    fun unsignupFromSession(sessionId: String?, sessionEventId: String?): HashMap<String, String>?
    {
        var eventId = sessionEventId

        if (eventId == null)
        {
            eventId = getCurrentEventId()
        }

        eventId?.let {
            // Returns null if either id is null; otherwise returns the map, possibly empty.
            sessionId?.let {
                val baseUrl = Url.from(
                    FWSEndpoints.EVENTS_SIGNUPS_ACTION_ENDPOINT,
                    eventId,
                    sessionId
                ).toString()

                val links = HashMap<String, String>()

                this.delete(
                    baseUrl, unsignupFromSessionParser(eventId, this, sessionId),
                    unsignupLinkCallback(links)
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

        // TextUtils.equals also treats two nulls as equal, matching == in the other calls.
        val isCurrentEvent = TextUtils.equals(eventId, getCurrentEventId())

        eventId?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_INVITATION_ACTION_ENDPOINT,
                it, agendaRoleId
            ).toString()

            // action is non-null by type; delegateTo is added only when a delegate is given, since
            // Hashtable cannot hold null.
            val patchData: MutableMap<String, String?> = Hashtable()
            patchData["action"] = action

            delegate?.let { patchData["delegateTo"] = it }

            val patchDataJson = JSONObject(patchData).toString()

            this.patch(baseUrl, patchDataJson, InvitationParser(isCurrentEvent))
            // Refreshes pending items only after the patch succeeds; a thrown ConnectionException
            // skips it.
            this.getPendingAgendaItems()
        }
    }

    @Throws(ConnectionException::class)
    fun getDelegates()
    {
        getCurrentEventId()?.let {
            val baseUrl = Url.from(
                FWSEndpoints.EVENTS_DELEGATES_ENDPOINT,
                it
            ).toString()

            // Same URL as getMeetingDelegates; this one hands the records to SimpleRecordsParser
            // under "delegate" instead of returning them.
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

    @Throws(ConnectionException::class)
    private fun performCommunitySessionAction(sessionId: String?, action: String): String?
    {
        // A null sessionId sends nothing and returns null.
        return sessionId?.let {
            val baseUrl = Url.from(
                FWSEndpoints.COMMUNITY_SESSION_REGISTER_ENDPOINT,
                it
            ).toString()

            val patchData = JSONObject(mapOf(
                "status" to action
            )).toString()

            // Returns from performCommunitySessionAction with whatever the parser produced.
            return this.patch(baseUrl, patchData, performCommunitySessionActionParser())
        }
    }

    @Throws(ConnectionException::class)
    fun registerToCommunitySession(sessionId: String?): String?
    {
        // "Confirmed" and "Cancelled" are the two status values sent through the same PATCH.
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

            // All four values must be non-null, because Hashtable rejects null values.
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

            // subject, both datetimes and body must be non-null; fullLocation is left out entirely
            // when location is null.
            val data: MutableMap<String, String?> = Hashtable()
            data["subject"] = subject
            data["startDatetime"] = startDatetime
            data["endDatetime"] = endDatetime
            data["body"] = body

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

    fun searchParticipants(offset: Int, size: Int, filters: HashMap<String, String>?): Toplink.Search.Result?
    {
        return getCurrentEventId()?.let {
            var searchUrl = "${EventsConnectionManager.fwsUrl}/search/v1/search/events/${it}/participants?objectType=member&from=$offset&size=$size"

            filters?.let {
                // Only values are URL-encoded, not keys; for example {"city": "New York"} becomes
                // "city=New+York". A null value makes URLEncoder throw.
                val encodedFilters = it.map { entry ->
                    "${entry.key}=${URLEncoder.encode(entry.value, "utf-8")}"
                }.joinToString("&")

                // joinToString never returns null, so this always runs; an empty map adds a lone
                // "&".
                encodedFilters?.let { filters ->
                    searchUrl += "&$filters"
                }
            }

            return searchToplinkWithFilters("member", null, null, searchUrl, null)
        }
    }

}
