package com.galnotro.maa.connection

import android.content.ContentValues
import android.net.Uri
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.print
import com.galnotro.maa.data.MasqueradeUser
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.parsers.DocumentsParser
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.parsers.PermissionsParser
import com.galnotro.maa.data.parsers.SimpleParser
import com.galnotro.maa.data.parsers.SimpleRecordsParser
import com.galnotro.maa.data.parsers.VenuesParser
import com.galnotro.maa.data.toplink.Toplink
import java.net.URLEncoder
import java.util.Hashtable
import org.json.JSONObject

class EventsServiceManager : EventsConnectionManager() {

    fun searchSpeakers(
        offset: Int,
        size: Int,
        filters: HashMap<String, String>?
    ): Toplink.Search.Result? {
        // With no current event, no request is made and null is returned. The other event-scoped
        // methods below follow the same rule.
        val currentEventId = getCurrentEventId()

        if (currentEventId != null) {
            var url = fwsUrl
            url += "/search/v1/search/events/" + currentEventId + "/participants"
            url += "?objectType=member"
            url += "&onlyContributors=true"
            url += "&from=$offset"
            url += "&size=$size"

            // Only filter values are URL-encoded, and keys go in as given. Filters are appended
            // after size, so a key that repeats a fixed parameter adds a second copy of it.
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
                objectType = "member",
                query = null,
                search = null,
                url = url,
                eventTypeIds = null,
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
        // This string is spliced straight into the URL, so it must either be empty or start with
        // its own "&".
        val queryParameter = if (isPhysicalBilateral) "&inPerson=true" else ""
        getCurrentEventId()?.let { eventId ->
            return searchToplinkWithFilters(
                objectType = "member",
                query = null,
                search = searchString,
                url = fwsUrl + "/search/v1/search/events/" + eventId + "/participants" +
                    "?objectType=member" + queryParameter +
                    "&query=" + searchString +
                    "&from=$offset" +
                    "&size=$size",
                eventTypeIds = null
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
        getCurrentEventId()?.let { eventId ->
            val url = Url.from(
                "$fwsUrl/search/v1/search/events/$eventId/participants",
            ).apply {
                addQueryParameter("objectType", "member")

                // The inPerson parameter is only added when true. False is expressed by leaving it
                // out.
                if (isPhysicalBilateral) {
                    addQueryParameter("inPerson", "true")
                }

                // A null, empty or whitespace-only query is left out of the URL entirely instead
                // of being sent as an empty parameter.
                query?.ifBlank { null }?.let {
                    addQueryParameter("query", it)
                }

                addQueryParameter("from", offset.toString())
                addQueryParameter("size", size.toString())
            }

            return searchToplinkWithFilters(
                objectType = "member",
                query = null,
                search = query,
                url = url.toString(),
                eventTypeIds = null
            )
        }

        return null
    }

    // end region

    fun searchFollowed(offset: Int, size: Int): List<Toplink.AffiliatedEvent.Contact>? {
        // The offset argument is sent as the page number, not as an item offset.
        getCurrentEventId()?.let { eventId ->
            return get(
                "$toplinkUrl/api/recommendations/v1/matchmaking/events/$eventId/connections" +
                    "?filter=followed&page=$offset&per_page=$size",
                followedContactsMapper()
            ) as? List<Toplink.AffiliatedEvent.Contact>
        }
        return null
    }

    /*
    Fetches user's community: users who are recommended.
     */
    fun searchCommunity(offset: Int, size: Int): List<Toplink.AffiliatedEvent.Contact>? {
        // The offset is sent as a page number here too.
        getCurrentEventId()?.let { eventId ->
            return get(
                "$toplinkUrl/api/recommendations/v1/matchmaking/events/$eventId/connections" +
                    "?filter=community&page=$offset&per_page=$size",
                communityContactsMapper()
            ) as? List<Toplink.AffiliatedEvent.Contact>
        }
        return null
    }

    @Throws(ConnectionException::class)
    fun postParticipantPhoto(imageUri: Uri) {
        val path = Url.from(FWSEndpoints.USERS_IMAGES_ENDPOINT).toString()
        postImage(path, imageUri)
    }

    fun searchOrganizations(offset: Int): ArrayList<Toplink.Organization>? {
        val currentEventId = getCurrentEventId()
        if (currentEventId != null) {
            // The page size is fixed at 10. Every result document must be a Toplink.Organization,
            // or the cast below throws.
            return searchToplinkWithFilters(
                objectType = null,
                query = null,
                search = null,
                url = fwsUrl + "/search/v1/search/events/" + currentEventId + "?objectType=organization&from=" + offset + "&size=10",
                eventTypeIds = null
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
                    .toString(), organizationSimpleParser(null)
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
        // The list is filled by the parser during the request and then returned. When limited, a
        // no-op callback is passed as the third argument instead of null.
        val organizations: ArrayList<Toplink.Organization> = ArrayList()
        get(
            "$fwsUrl/communities/v1/platforms/$platformId/organizations",
            platformOrganizationsParser(organizations),
            if (limited) { { _: String -> } } else null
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

    @Throws(ConnectionException::class)
    fun getUsers(userIds: Array<String>) {
        // Ids are joined as "a,b,c" into a single parameter. An empty array sends an empty ids
        // value.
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
        val path = Url.from(FWSEndpoints.TOPLINK_RESET_PASSWORD_ENDPOINT).toString()
        // The body is sent as the JSON object {"name": usernameOrEmail}. The reply content is
        // ignored through DummyParser.
        val params = Hashtable<String, String>()
        params["name"] = usernameOrEmail
        val data = JSONObject(params).toString()

        post(path, data, Parser.DummyParser())
    }

    @Throws(ConnectionException::class)
    fun setNewPassword(password: String, token: String) {
        val path = Url.from(FWSEndpoints.TOPLINK_SET_PASSWORD_ENDPOINT, token).toString()
        // The token goes into the path and the password into the JSON body. Hashtable rejects null
        // values, so password must stay non-null.
        val params = Hashtable<String, String?>()
        params["password"] = password
        val data = JSONObject(params).toString()

        post(path, data, Parser.DummyParser())
    }

    @Throws(ConnectionException::class)
    fun getFollowedParticipants() {
        val ids = getFollowedObjects("account").mapNotNull { it.targetId }
        // Fetch the followed users in groups of at most 90 ids per request.
        val chunkSize = 90
        // Ceiling division: 200 ids gives 2 + 1 = 3 requests covering 0–89, 90–179 and 180–199. An
        // empty list gives 0, so no request is made.
        val numberOfFetches =
            ids.size / chunkSize + (if (ids.size % chunkSize > 0) 1 else 0)
        for (index in 0 until numberOfFetches) {
            // The upper bound is clamped to ids.size so the last, shorter group does not overrun
            // the list.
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
        // The server call runs first. If it throws, the local row is never inserted, so the local
        // db only changes after the server accepts the follow.
        followObject(participantId)

        // Also add to the local db right away.
        val contentValues = ContentValues()
        contentValues.put("followedParticipant_id", participantId)

        val provider = DbProvider.getInstance()
        provider.insert("followedParticipant", contentValues)
    }

    @Throws(ConnectionException::class)
    fun unfollowParticipant(participantId: String?) {
        // As with following, a failed server call leaves the local row in place.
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
        getCurrentEventId()?.let { eventId ->
            Profile.load()?.let {
                // Documents are only requested when a stored profile exists and grants event
                // library permission. Otherwise nothing is fetched and no error is raised.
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
            get(endpoint, myProfileSimpleParser(null))?.let { profile ->
                var logistics: Profile.Logistics? = null
                // Logistics are optional. A failure here is printed and swallowed, so the profile
                // is still saved and returned with null logistics.
                try {
                    logistics = getEventLogistics(currentEventId)
                } catch (ex: Exception) {
                    ex.print()
                }
                // This is assigned even when null, so any logistics on the parsed profile are
                // replaced by the result of the separate request.
                profile.logistics = logistics
                profile.save()
                return profile
            }
        }
        return null
    }

    @Throws(ConnectionException::class)
    fun getEventLogistics(eventId: String?) =
        "$fwsUrl/events/v1/events/$eventId/my_profile/logistics"
            .let { get(it, eventLogisticsSimpleParser(null)) as? Profile.Logistics }

    @Throws(ConnectionException::class)
    fun getOrganisationInfo() {
        val path = Url.from(FWSEndpoints.USERS_ME_ENDPOINT).toString()
        get(path, organisationInfoParser())
    }

    @Throws(ConnectionException::class)
    fun getPermissions() {
        getCurrentEventId()?.let { eventId ->
            val path =
                Url.from(FWSEndpoints.EVENTS_PERMISSIONS_ENDPOINT, eventId).toString()
            val permissions = get(path, PermissionsParser())
            // Without a current user, the permissions are still fetched but are then dropped
            // instead of stored.
            val current = User.current
            current?.setPermissions(permissions)
            current?.saveCurrent()
        }
    }

    @Throws(ConnectionException::class)
    fun getUsersForSearchText(searchText: String): ArrayList<MasqueradeUser>? {
        val path = Url.from(FWSEndpoints.USERS_USER_SEARCH_ENDPOINT)
            .addEncodedQueryParameter("query", searchText)
            .toString()
        return get(path, userSearchParser()) as? ArrayList<MasqueradeUser>
    }

    @Throws(ConnectionException::class)
    fun getInsightsForProjectWithId(projectId: String): Array<Toplink.Topic>? {
        // A reply that does not parse to an Array<Toplink.Topic> yields null instead of throwing.
        val path = Url.from(FWSEndpoints.PROJECTS_INSIGHTS_ENDPOINT, projectId).toString()
        return get(path, insightsParser()) as? Array<Toplink.Topic>
    }

    @Throws(ConnectionException::class)
    fun getProjectContactPersons(projectId: String): Array<Toplink.Member>? {
        val path = Url.from(FWSEndpoints.PROJECTS_CONTACT_PERSONS_ENDPOINT, projectId).toString()
        return get(path, SimpleParser(Array<Toplink.Member>::class.java)) as? Array<Toplink.Member>
    }
}
