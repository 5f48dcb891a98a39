package com.galnotro.maa.connection

import android.content.Context
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.FeatureInfo
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.User
import com.galnotro.maa.data.parsers.EventsParser
import com.galnotro.maa.data.toplink.Toplink
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class EventsServiceManager : EventsConnectionManager() {

    @Throws(ConnectionException::class)
    fun unfollowTopicAndSaveToUserCache(topicId: String) {
        // The server call comes first. If it throws, the cached user is left unchanged, and with
        // no current user nothing is cached at all.
        unfollowObject(topicId)
        User.current?.apply {
            // removeAll drops every copy of the id, not just the first.
            followedTopicsIds.removeAll { it == topicId }
            saveCurrent()
        }
    }

    @Throws(ConnectionException::class)
    fun followCommunityAndSaveToUserCache(communityId: String) {
        followObject(communityId)
        User.current?.apply {
            // The check keeps this path from adding a duplicate. saveCurrent still runs when the
            // id was already present.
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
        // A null eventId returns null without making any request.
        return if (eventId == null) null else get(
            BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_COCHAIRS_ENDPOINT, eventId).addEncodedQueryParameter(
                "userid",
                User.current?.id
            ).toString(), simpleParser<Array<Toplink.Member>>()
        )
    }

    /**
     * An invalid body gives an empty array, so the track list is replaced with nothing rather than
     * left unchanged.
     */
    private class TracksParser :
        BaseConnectionManager.StatusCodeParser<Array<Toplink.Track>>() {
        override fun initCollection(): Array<Toplink.Track> {
            return emptyArray()
        }

        @Throws(Exception::class)
        override fun create(
            context: Context?,
            data: Any?,
            content: String,
            statusCode: Int,
        ): Array<Toplink.Track> {
            return parseContent(content)
        }

        private fun parseContent(content: String): Array<Toplink.Track> {
            return if (isValid(content)) {
                JSONArray(content).map {
                    JSONObject(it.toString()).toObject(Toplink.Track::class.java)
                }.toTypedArray()
            } else {
                emptyArray()
            }
        }
    }

    @Throws(ConnectionException::class)
    fun getTracks() {
        val currentEventId = getCurrentEventId()
        if (currentEventId != null) {
            val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_TRACKS_ENDPOINT, currentEventId)
                .addEncodedQueryParameter("userid", User.current?.id).toString()
            Toplink.Tracks.set((get(url, TracksParser())))
        }
    }

    @Throws(ConnectionException::class)
    fun getToplinkEventLibrary(eventId: String): Toplink.Library {
        val documents = get(
            BaseConnectionManager.Url.from(FWSEndpoints.DOCUMENTS_GET_ENDPOINT, eventId).toString(),
            simpleParser<Array<Toplink.Library.Document>>()
        )
        // If get returns null, the Library's data is null, not an empty list. Otherwise the
        // documents are copied into a mutable ArrayList.
        return Toplink.Library().also { it.data = documents?.toList()?.let(::ArrayList) }
    }

    @Throws(ConnectionException::class)
    fun getSessionLibrary(sessionId: String?): Toplink.Library? {
        // A null sessionId returns null without a request. Otherwise a Library is always returned,
        // with null data when the response gave nothing.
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

    private class ProgrammePageParser :
        BaseConnectionManager.StatusCodeParser<Array<Toplink.Session>>() {
        override fun initCollection(): Array<Toplink.Session> {
            return emptyArray()
        }

        @Throws(Exception::class)
        override fun create(
            context: Context?,
            data: Any?,
            content: String,
            statusCode: Int,
        ): Array<Toplink.Session> {
            // This parser expects an object that wraps the list under "data". An invalid body
            // throws instead of yielding an empty array, and a missing "data" key makes
            // JSONObject.get throw. If "data" itself is not valid, the result is empty.
            return parseContent(
                if (isValid(content)) {
                    JSONObject(content)[KEY_DATA].toString()
                } else {
                    throw ConnectionException("JSONObject")
                }
            )
        }

        private fun parseContent(content: String): Array<Toplink.Session> {
            return if (isValid(content)) {
                JSONArray(content).map {
                    JSONObject(it.toString()).toObject(Toplink.Session::class.java)
                }.toTypedArray()
            } else {
                emptyArray()
            }
        }

        companion object {
            private const val KEY_DATA = "data"
        }
    }

    private class ProgrammePageCallback(val data: HashMap<String, String>) :
        BaseConnectionManager.LinkHeaderCallback {

        @Throws(Exception::class)
        override fun parseHeader(response: Response) {
            // A failed response stores nothing in data, so the caller treats it as the last page.
            if (response.isSuccessful) {
                // The header name read here is "Links". The value is split on every comma, so no
                // link URL may contain one. For <…?page=2>; rel="next", <…?page=9>; rel="last" the
                // part before the first semicolon of the next entry is kept. When no entry has
                // rel="next", an empty string still goes through unformat.
                val navigation = response.header("Links")?.split(",")?.stream()
                    ?.filter { s: String? -> s?.contains("rel=\"next\"") == true }?.findFirst()
                    ?.orElse("")

                navigation?.split(";")?.first()?.unformat()?.let {
                    data["url"] = it
                }
            }
        }
    }

    @Throws(ConnectionException::class)
    fun getToplinkEventProgrammePage(pageUrl: String): Pair<ArrayList<Toplink.Session>, String?> {
        var nextPageUrl: String? = null

        val params: HashMap<String, String> = HashMap()
        val sessions = get(
            pageUrl,
            ProgrammePageParser(),
            ProgrammePageCallback(params)
        )

        val resultList = ArrayList<Toplink.Session>()
        sessions?.let {
            resultList += it.toList()
        }

        // If "url" was never stored, nextPageUrl stays null, which ends the paging loop in the
        // caller.
        if (params.containsKey("url")) {
            nextPageUrl = params["url"]
        }

        return Pair(resultList, nextPageUrl)
    }

    @Throws(ConnectionException::class)
    fun getToplinkEventProgrammeAllPages(eventId: String): ArrayList<Toplink.Session> {
        // Only the first request is built from the endpoint and userid. Every later page uses the
        // server's next link exactly as returned.
        var pageable = getToplinkEventProgrammePage(
            BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSION_PUBLIC_ENDPOINT, eventId)
                .addEncodedQueryParameter("userid", User.current?.id).toString()
        )

        val resultList = ArrayList<Toplink.Session>()
        resultList.addAll(pageable.first)

        // Follow the next-page links until the last page is reached
        while (null != pageable.second) {
            // Pages are appended in server order. A ConnectionException on any page propagates,
            // and the sessions already collected are lost.
            pageable = getToplinkEventProgrammePage(pageable.second!!)
            resultList.addAll(pageable.first)
        }

        return resultList
    }

    private class ParticipantsPageParser :
        BaseConnectionManager.StatusCodeParser<Array<Toplink.Member>>() {
        override fun initCollection(): Array<Toplink.Member> {
            return emptyArray()
        }

        @Throws(Exception::class)
        override fun create(
            context: Context?,
            data: Any?,
            content: String,
            statusCode: Int,
        ): Array<Toplink.Member> {
            return parseContent(
                if (isValid(content)) {
                    JSONObject(content)[KEY_DATA].toString()
                } else {
                    throw ConnectionException("JSONObject")
                }
            )
        }

        private fun parseContent(content: String): Array<Toplink.Member> {
            return if (isValid(content)) {
                JSONArray(content).map {
                    JSONObject(it.toString()).toObject(Toplink.Member::class.java)
                }.toTypedArray()
            } else {
                emptyArray()
            }
        }

        companion object {
            private const val KEY_DATA = "data"
        }
    }

    private class ParticipantsPageCallback(val data: HashMap<String, String>) :
        BaseConnectionManager.LinkHeaderCallback {

        @Throws(Exception::class)
        override fun parseHeader(response: Response) {
            if (response.isSuccessful) {
                val navigation = response.header("Links")?.split(",")?.stream()
                    ?.filter { s: String? -> s?.contains("rel=\"next\"") == true }?.findFirst()
                    ?.orElse("")

                navigation?.split(";")?.first()?.unformat()?.let {
                    data["url"] = it
                }
            }
        }
    }

    @Throws(ConnectionException::class)
    fun getToplinkEventParticipantsPage(pageUrl: String): Pair<ArrayList<Toplink.Member>, String?> {
        var nextPageUrl: String? = null

        val params: HashMap<String, String> = HashMap()
        val members = get(
            pageUrl,
            ParticipantsPageParser(),
            ParticipantsPageCallback(params)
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
        var pageable = getToplinkEventParticipantsPage(
            BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_PARTICIPANTS_ENDPOINT, eventId)
                .addEncodedQueryParameter("userid", User.current?.id).toString()
        )

        val resultList = ArrayList<Toplink.Member>()
        resultList.addAll(pageable.first)

        // Follow the next-page links until the last page is reached
        while (null != pageable.second) {
            // As with the programme, a failure on a later page discards every member gathered so
            // far.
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
            // Logistics with a null or blank targetedPlatform are kept alongside "All" and
            // "Mobile". Any other value, including differently cased ones, is dropped.
            it.targetedPlatform.isNullOrBlank() || it.targetedPlatform == "All" || it.targetedPlatform == "Mobile"
        }?.toTypedArray()
    }

    @Throws(ConnectionException::class)
    fun getUpcomingEvents(): ArrayList<Toplink.BaseEvent> {
        // Only the first page of at most 100 events is requested, so later upcoming events are
        // never fetched.
        val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSIONS_ENDPOINT)
            .addEncodedQueryParameter("per_page", "100")
            .addEncodedQueryParameter("page_index", "1")
            .addEncodedQueryParameter("timeperiod", "upcoming")

        // The events are read from the parser after get fills it. The return value of get is
        // ignored.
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

        // Staff members get every upcoming event. Everyone else is limited to events they
        // registered for in personal scope.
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

    private class CurrentEventLogisticsParser :
        BaseConnectionManager.StatusCodeParser<Unit>() {

        @Throws(Exception::class)
        override fun initCollection() {
        }

        @Throws(Exception::class)
        override fun create(
            context: Context?,
            data: Any?,
            content: String,
            statusCode: Int,
        ) {
            // There is no isValid check here, so a body that is not a JSON array throws from
            // create.
            val logistics =
                JSONArray(content).map { JSONObject(it.toString()).toObject(Toplink.Logistic::class.java) }
            Toplink.Logistics.set(logistics = logistics.toTypedArray(),
                apply = {
                    val logistic = this
                    logistic.targetedPlatform?.run {
                        // Only a non-empty "Mobile" or "All" passes, and the match is
                        // case-sensitive. Unlike getToplinkEventLogistics, a null or empty
                        // targetedPlatform is excluded here.
                        this.isNotEmpty() && (this == "Mobile" || this == "All")
                    } == true
                })
        }
    }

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

    private class RecipientSearchParser :
        BaseConnectionManager.StatusCodeParser<Array<Toplink.Member>>() {

        override fun initCollection(): Array<Toplink.Member> {
            return emptyArray()
        }

        @Throws(Exception::class)
        override fun create(
            context: Context?,
            data: Any?,
            content: String,
            statusCode: Int,
        ): Array<Toplink.Member> {
            return parseContent(
                if (isValid(content)) {
                    JSONObject(content)[KEY_DATA].toString()
                } else {
                    throw ConnectionException("JSONObject")
                }
            )
        }

        private fun parseContent(content: String): Array<Toplink.Member> {
            return if (isValid(content)) {
                JSONArray(content).map {
                    JSONObject(it.toString()).toObject(Toplink.Member::class.java)
                }.toTypedArray()
            } else {
                emptyArray()
            }
        }

        companion object {
            private const val KEY_DATA = "data"
        }
    }

    @Throws(ConnectionException::class)
    fun getRecipientSearch(filter: String): Array<Toplink.Member>? {
        val url = BaseConnectionManager.Url.from(FWSEndpoints.USERS_RECIPIENTS_SEARCH_ENDPOINT)
            .addEncodedQueryParameter("query", filter)
        return get(url.toString(), RecipientSearchParser())
    }

    @Throws(ConnectionException::class)
    fun getRecipients(ids: ArrayList<String>): ArrayList<String> {
        val recipients = ArrayList<String>()

        // Ids are sent in batches of 50. For example, 120 ids make three requests of 50, 50 and
        // 20. An empty list makes no request and returns an empty result. A failing batch throws
        // and drops the ids already gathered.
        ids.chunked(50).forEach { items ->
            val url = BaseConnectionManager.Url.from(FWSEndpoints.USERS_RECIPIENTS_SEARCH_ENDPOINT)
                .addEncodedQueryParameter("ids", items.joinToString(","))

            get(url.toString(), simpleParser<Array<Toplink.Member>>())?.mapNotNull {
                // Members without an id are skipped, so the result can be shorter than the input.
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

    private class FeatureFlagsParser :
        BaseConnectionManager.StatusCodeParser<Array<FeatureInfo>?>() {

        override fun initCollection(): Array<FeatureInfo>? {
            return null
        }

        @Throws(Exception::class)
        override fun create(
            context: Context?,
            data: Any?,
            content: String,
            statusCode: Int,
        ): Array<FeatureInfo>? {
            return parseContent(content)
        }

        private fun parseContent(content: String): Array<FeatureInfo>? {
            // Unlike the other parsers, invalid content yields null rather than an empty array, so
            // callers must handle null.
            return if (isValid(content)) {
                JSONArray(content).map {
                    JSONObject(it.toString()).toObject(FeatureInfo::class.java)
                }.toTypedArray()
            } else null
        }
    }

    @Throws(ConnectionException::class)
    fun getFeatureFlags(): Array<FeatureInfo>? {
        return get(
            "$fwsUrl/feature-flags/v1/feature-flags",
            FeatureFlagsParser()
        )
    }

    /**
     * This resets the current user, the parent user and the current event together, so nothing
     * from the previous session remains cached.
     */
    fun clear() {
        User.clearCurrent()
        User.clearParent()
        CurrentEvent.clear()
    }

    class Version {
        val android: Info? = null

        class Info {
            val forceUpdateAppVersion: Int? = null
            val forceUpdateOsVersion: Int? = null
            val softUpdateAppVersion: Int? = null
        }
    }

    companion object {

        @JvmStatic
        val instance = EventsServiceManager()

    }
}
