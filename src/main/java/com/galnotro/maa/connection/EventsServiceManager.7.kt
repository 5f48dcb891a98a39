package com.galnotro.maa.connection

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.stream.JsonReader
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.data.User
import com.galnotro.maa.data.parsers.DeltaFilterParser
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.parsers.ToplinkNotificationParser
import com.galnotro.maa.data.parsers.ToplinkSearchParser
import com.galnotro.maa.data.parsers.ToplinkSearchTrendingParser
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.data.toplink.Toplink.CommunityOrProjectPermissions
import com.galnotro.maa.data.toplink.Toplink.FilterModelWithEverything
import com.galnotro.maa.data.toplink.Toplink.Library
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.data.toplink.Toplink.PossibleValueFilterObject
import com.galnotro.maa.data.toplink.Toplink.Search
import kotlin.math.min

class EventsServiceManager : EventsConnectionManager() {

    @Throws(ConnectionException::class)
    fun getDeltaFilter(url: Url?) = Url.from(url.toString()).addEncodedQueryParameter("fields", "id,revision").toString().let { _url ->
        DeltaFilterParser().let { parser ->
            get(_url, parser)
            // Records are read from the parser after get has filled it. The request asks only for
            // id and revision.
            parser.records
        }
    }

    @Throws(ConnectionException::class)
    fun getSelection(url: Url?, ids: ArrayList<String>, parser: Parser<*>) {
        // the ids are requested in chunks of 90
        var start = 0
        // An empty list sends no request. With 200 ids, the requests carry ids 0–89, 90–179 and
        // 180–199, so three calls all go into the same parser.
        while (start < ids.size) {
            val end = min(start + 90, ids.size)
            val selection = ids.subList(start, end).joinToString(",")
            get(Url.from(url.toString()).addEncodedQueryParameter("ids", selection).toString(), parser)
            start += 90
        }
    }

    @Throws(ConnectionException::class)
    fun searchToplinkWithFilters(
        inObjectTypeToBuildSearchPath: String?,
        objectIdToBuildSearchPath: String?,
        searchTerm: String?,
        nextPageUrl: String?,
        filtersWithEverythingToBeSearchedIn: ArrayList<FilterModelWithEverything>?
    ): Search.Result? {

        // When nextPageUrl is given, it is used exactly as returned by the server. The path, size,
        // query and filter parameters below are all skipped, because the whole chain hangs off the
        // right side of the elvis.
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
                                // Event searches use a separate server key. A filter whose chosen
                                // key is null adds no parameter.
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
        // This takes the URL inside the angle brackets of the first Link entry marked rel="next".
        // For a header like `<a>; rel="next", <b>; rel="last"` the result is "a". If the header is
        // absent or has no next entry, the value stays null, which marks the last page.
        val callback = LinkHeaderCallback { headers ->
            nextNextUrlToBeExtractedFromTheCallback = headers["Link"]
                ?.split(",")
                ?.firstOrNull { link -> link.contains("rel=\"next\"") }
                ?.substringAfter("<")
                ?.substringBefore(">")
        }

        // The next-page URL is read only after get returns. It stays null unless the callback
        // found a next link.
        return (get(url, ToplinkSearchParser(), callback) as Search.Result?)?.apply {
                this.nextPageUrl = nextNextUrlToBeExtractedFromTheCallback
                this.filters?.let {
                    this.filtersParsedArray = parseFilters(it)
                }
            }
    }

    /**
     * Each typesInResults entry becomes its own first-level filter with at most one possible
     * value. Every other key, except dates and hours, becomes one second-level filter holding all
     * its entries. The typesInResults filters come first; the rest follow the HashMap's key order.
     */
    fun parseFilters(filters: HashMap<String, Array<java.util.HashMap<String, String>>>): java.util.ArrayList<FilterModelWithEverything> {
        var filtersToBeReturned = ArrayList<FilterModelWithEverything>()

        // parsing/creating the typesInResults filter (first level filter)
        val filterFirstLevel = filters["typesInResults"]
        filterFirstLevel?.let {
            for (oneFilterTypeFirstLevel in it) {
                val objectToAddToTheArray = FilterModelWithEverything().apply {
                    this.firstLevelFilter = true
                    this.keyWhichIsFilterCriteria = "typesInResults"
                }

                var possibleValues =
                    ArrayList<PossibleValueFilterObject>() // possible values end up in the array for the filter typesInResults

                // An entry without "key" still yields a first-level filter, but with an empty
                // possibleValues list.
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
        for (filterKey in allFilterKeys) {
            if (filterKey != "typesInResults" && !specialArrays.contains(filterKey)) {
                val filterArrayEntries = filters[filterKey]

                // A key with a null or empty array produces no filter at all.
                if (!filterArrayEntries.isNullOrEmpty()) {
                    val objectToAddToTheArray = FilterModelWithEverything().apply {
                        this.keyWhichIsFilterCriteria = filterKey
                        this.possibleValues = ArrayList<PossibleValueFilterObject>()
                    }

                    for (oneObject in filterArrayEntries) {
                        // Entries without "key" are dropped. Their doc_count is lost with them.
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
                    objectToAddToTheArray.firstLevelFilter = false
                    filtersToBeReturned.add(objectToAddToTheArray)
                }
            }
        }
        return filtersToBeReturned
    }

    @Throws(ConnectionException::class)
    fun getProjectsForTopic(topic: Toplink.Topic?): ArrayList<Toplink.Project>? {
        var filtersWithEverything: ArrayList<FilterModelWithEverything>? = null

        // A null topic runs the project search with no filters.
        topic?.let {
            filtersWithEverything = arrayListOf(
                FilterModelWithEverything().apply {
                    this.keyWhichIsFilterCriteria = "projectInsights"
                    this.valueToBeSentToTheServer = it.name
                }
            )
        }

        // An empty result list gives null rather than an empty list. Results that are not of type
        // project are left out.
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
            // Link URLs are keyed by their rel value, so "next" and "last" can both be looked up.
            // If a rel value repeats, the later entry overwrites the earlier one.
            val nextUrlToBeExtractedFromTheCallback = HashMap<String, String?>()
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

    @Throws(ConnectionException::class)
    fun clearNotificationsBadgeCount() {
        Url.from(FWSEndpoints.NOTIFICATIONS_RESET_BADGE_COUNT_ENDPOINT)
            .toString().let {
                // The request is sent with an empty body, and the response is ignored through
                // DummyParser.
                post(it, "", Parser.DummyParser())
            }
    }

    @Throws(ConnectionException::class)
    fun getUserInfo(userId: String?) = userId?.let {
        val url = Url.from(FWSEndpoints.USERS_USER_ENDPOINT, it).toString()
        val parser = simpleParser<Member>()
        get(url, parser) as Member?
    }

    @Throws(ConnectionException::class)
    fun getContributions(memberId: String?) =
        "$fwsUrl/events/v1/user/$memberId/events/${getCurrentEventId()}/sessions/speakers".let {
            val parser = simpleParser<Array<Toplink.Session>>()
            get(it, parser) as Array<Toplink.Session>?
        }

    @Throws(ConnectionException::class)
    fun getToplinkCommunityLibrary(communityId: String) = Url.from(FWSEndpoints.DOCUMENTS_GET_ENDPOINT, communityId)
        .toString().let {
            get(it, object : Parser<Array<Library.Document>>() {
                override fun parse(reader: JsonReader): Array<Library.Document>? =
                    Gson().fromJson(reader, Array<Library.Document>::class.java)
            }) as Array<Library.Document>?
        }.let {
            // A null response gives a Library whose data is null, not an empty list.
            Library().apply { data = it?.let { documents -> ArrayList(listOf(*documents)) } }
        }

    @Throws(ConnectionException::class)
    fun getProjectPermissions(projectId: String) = Url.from(FWSEndpoints.PROJECT_PERMISSIONS_GET_ENDPOINT, projectId)
            .toString().let {
                val parser = simpleParser<CommunityOrProjectPermissions>()
                get(it, parser) as CommunityOrProjectPermissions?
            }

    @Throws(ConnectionException::class)
    fun getCommunityPermissions(communityId: String) = Url.from(FWSEndpoints.COMMUNITY_PERMISSIONS_GET_ENDPOINT, communityId).toString().let {
                val parser = simpleParser<CommunityOrProjectPermissions>()
                get(it, parser) as CommunityOrProjectPermissions?
            }

    @Throws(ConnectionException::class)
    fun getToplinkEvent(eventId: String) = Url.from(FWSEndpoints.EVENTS_GET_EVENT_ENDPOINT, eventId).addEncodedQueryParameter("userid", User.getCurrent()?.id).toString()
        .let {
        val parser = object : Parser<Toplink.Event>() {
            override fun parse(reader: JsonReader): Toplink.Event? =
                Gson().fromJson(reader, Toplink.Event::class.java)
        }
        get(it, parser) as Toplink.Event?
    }

    @Throws(ConnectionException::class)
    fun getAffiliatedEvent(eventId: String) = Url.from(FWSEndpoints.EVENTS_GET_AFILIATED_EVENT_DETAILS, eventId).addEncodedQueryParameter("userid", User.getCurrent()?.id).toString()
        .let {
        val parser = object : Parser<Toplink.AffiliatedEvent>() {
            override fun parse(reader: JsonReader): Toplink.AffiliatedEvent? =
                Gson().fromJson(reader, Toplink.AffiliatedEvent::class.java)
        }
        get(it, parser) as Toplink.AffiliatedEvent?
    }

    @Throws(ConnectionException::class)
    fun getEventStatistics(eventId: String) = Url.from(FWSEndpoints.EVENTS_GET_EVENT_STATISTICS, eventId).addEncodedQueryParameter("userid", User.getCurrent()?.id).toString()
        .let {
        val parser = object : Parser<Toplink.EventStatistics>() {
            override fun parse(reader: JsonReader): Toplink.EventStatistics? =
                Gson().fromJson(reader, Toplink.EventStatistics::class.java)
        }
        get(it, parser) as Toplink.EventStatistics?
    }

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
        JsonObject().apply {
            this.addProperty("targetId", objectId)
        }.toString().let {
            // The body is a JSON object whose only property is targetId.
            post(FWSEndpoints.flagsMicroServicePath, it)
        }
    }

    @Throws(ConnectionException::class)
    fun unfollowObject(objectId: String?) {
        "${FWSEndpoints.flagsMicroServicePath}/$objectId".let {
            // Unfollowing is a DELETE on the flags path followed by the object id.
            delete(it)
        }
    }

    @Throws(ConnectionException::class)
    fun isFollowed(objectId: String) = Url.from(FWSEndpoints.flagsMicroServicePath)
        .addQueryParameter("targetIds", objectId).toString().let {
            val parser = simpleParser<Array<Toplink.Flag>>()
            get(it, parser) as Array<Toplink.Flag>?
        }?.find { followedObject ->
            followedObject.targetId == objectId
        } != null

    @Throws(ConnectionException::class)
    fun getFollowedObjects(objectType: String) = Url.from(FWSEndpoints.flagsMicroServicePath)
        .addQueryParameter("objectType", objectType).toString()
        .let {
            // Flags are gathered inside the parser, so the result is an empty list when the
            // response holds none.
            var notifications = ArrayList<Toplink.Flag>()
            get(it, { input ->
                simpleParser<Array<Toplink.Flag>>()(input)?.also { flags -> notifications.addAll(flags) }
            })
            notifications
        }

    @Throws(ConnectionException::class)
    fun getAndSaveFollowedTopicsToUserCache() = getFollowedObjects("topic").apply {
        User.getCurrent()?.apply {
            // The cached ids are replaced with the server's list, with null targetIds dropped.
            // Nothing is cached when there is no current user.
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
        // The request comes first, so a ConnectionException leaves the cache untouched.
        followObject(topicId)
        User.getCurrent()?.apply {
            // The id is added only once, but the user is saved either way.
            if (!this.followedTopicsIds.contains(topicId)) this.followedTopicsIds.add(topicId)
            this.saveCurrent()
        }
    }
}
