/*
 * Wraps the app's REST calls to its Toplink backend, one method per call. Each method builds a URL
 * from ciUrl, toplinkCiqUrl or classifierCiUrl with path segments and query parameters. It sends
 * that URL through the inherited get, put, post or delete, and a Parser turns the response stream
 * into model objects; most of these Parsers are inline and run Gson over the body. Read methods
 * that return arrays mostly turn a null result into an empty array, while the rest hand null on to
 * the caller. Posting a point or a reply takes two steps: the text is posted first, and the point
 * id in that response lets postPhoto upload an attached picture. getTopics stores its result in
 * Toplink.Topics instead of returning it.
 */
package com.galnotro.maa.connection

import android.net.Uri
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.galnotro.maa.common.isNotASession
import com.galnotro.maa.data.User
import com.galnotro.maa.data.parsers.KnowledgeProfileParser
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.parsers.ToplinkNewsfeedParser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.sql.Timestamp
import java.util.ArrayList
import java.util.HashMap
import java.util.Hashtable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Declares no fields of its own: the base URLs, the request helpers and rotate all come from
 * ToplinkConnectionManager. No public method here needs an earlier call to another method of this
 * class.
 */
class ToplinkServiceManager : ToplinkConnectionManager() {

    companion object {

        /**
         * Page size for getDiscussionReplies. It is kept as an Int and turned into text with
         * toString when the URL is built, unlike the two limits below, which are already strings.
         */
        const val DISCUSSION_DETAILS_LIMIT = 10
        /**
         * Sent as the limit of both like lists, getPointLikes and getLikesForPointId. It is
         * written as a string so it goes straight into addEncodedQueryParameter.
         */
        const val LIKES_FOR_A_POINT_LIMIT = "1000"

        /**
         * Sent as limit by getNewsfeed, getTopicNewsfeed, getCommunityNewsfeed, getSessionNewsfeed
         * and getEventNewsfeed. getMemberNewsfeed sends no limit at all.
         */
        private const val NEWSFEED_LIMIT = "40"

        @JvmStatic
        val instance = ToplinkServiceManager()
    }

    // region userProfile
    /**
     * The member's knowledge preferences: the languages they follow content in.
     */
    fun getUserProfile(userId: String): Toplink.KnowledgeUserProfile? {
        // The path is user/{userId}/profile. updateUserProfileLanguage writes to the same URL.
        val url = ciUrl
            .addPath("user")
            .addPath(userId)
            .addPath("profile")
            .toString()

        // KnowledgeProfileParser turns the body into the profile. A null result from get is
        // returned as it is, so callers must handle a missing profile.
        return get(url, KnowledgeProfileParser())
    }

    /**
     * Turns one language of the member's knowledge preferences on or off.
     */
    fun updateUserProfileLanguage(userId: String, language: String, isEnabled: Boolean) {
        // Same profile URL as getUserProfile, written with PUT instead of read.
        val url = ciUrl
            .addPath("user")
            .addPath(userId)
            .addPath("profile")
            .toString()

        // Only one language is sent per call, nested under languages_set. For example, language
        // "fr" with isEnabled false gives the body {"languages_set":{"fr":false}}, and no other
        // language is named.
        val body = JSONObject().put("languages_set", JSONObject().put(language, isEnabled))
        // DummyParser is passed because the response body is not used, and the method returns
        // nothing either way.
        put(url, body.toString(), Parser.DummyParser())
    }
    // endregion

    // region customisedMaps
    fun getCustomisedMaps() =
        ciUrl
            .addPath("maps")
            .toString()
            .let {
                get(
                    it,
                    object : Parser<Array<Toplink.Topic>>() {
                        // Reads the whole body as one JSON array of topics. getCustomisedMaps
                        // declares no return type, so its type is taken from the result of get.
                        override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Topic> {
                            val jsonReader = JsonReader(InputStreamReader(inputStream))
                            return Gson().fromJson(jsonReader, Array<Toplink.Topic>::class.java)
                        }
                    })
            }
    // endregion

    // region getTopic
    fun getTopic(topicId: String?): Toplink.Topic? {
        // topicId is nullable and is passed to addPath unchanged, giving the path
        // topics/{topicId}.
        val url = ciUrl
            .addPath("topics")
            .addPath(topicId)
            .toString()

        return get(
            url,
            object : Parser<Toplink.Topic>() {
                // Uses plain Gson, without the custom adapters that getDiscussion registers.
                override fun parse(inputStream: InputStream, size: Long): Toplink.Topic {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Toplink.Topic::class.java)
                }
            })
    }
    // endregion

    // region getNewsfeed

    /**
     * The main newsfeed data is retrieved with this call
     *
     * @param offset The given Offset tells from where the server should return the data
     */
    fun getNewsfeed(offset: Int): Array<Toplink.NewsfeedObject> {
        // The path is home/{current user id}/discussion, so the feed always belongs to
        // User.current, whose id is read at call time. salt is the current time in whole seconds:
        // 1,234,567 ms gives "1234". The URL therefore differs between calls made in different
        // seconds but repeats within the same second.
        val url = ciUrl
            .addPath("home")
            .addPath(User.current?.id)
            .addPath("discussion")
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .addEncodedQueryParameter("limit", NEWSFEED_LIMIT)
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()
        // ToplinkNewsfeedParser decodes the feed, and a null result becomes an empty array, so
        // callers never receive null.
        return get(url, ToplinkNewsfeedParser()) ?: emptyArray()
    }
    // endregion

    // region getDiscussion
    fun getDiscussion(pointId: String): Toplink.Discussion? {
        // A single Discussion is requested for pointId, with the same source and salt as the feeds
        // but no limit or offset.
        val url = ciUrl
            .addPath("point")
            .addPath(pointId)
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .toString()

        return get(url,
            object : Parser<Toplink.Discussion?>() {
                override fun parse(inputStream: InputStream, size: Long): Toplink.Discussion {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    // Container and Point.Content fields are decoded by ToplinkNewsfeedParser's
                    // adapters. Without these registrations, Gson would map those types by
                    // reflection alone.
                    return GsonBuilder()
                        .registerTypeAdapter(Toplink.Container::class.java, ToplinkNewsfeedParser.ContainerDeserializer())
                        .registerTypeAdapter(Toplink.Point.Content::class.java, ToplinkNewsfeedParser.PointContentDeserializer())
                        .create()
                        .fromJson(jsonReader, Toplink.Discussion::class.java)
                }
            })
    }
    // endregion

    // region getDiscussionReplies
    fun getDiscussionReplies(discussionId: String, offset: Int): Array<Toplink.Discussion> {
        // The path is point/{discussionId}/discussion. limit is DISCUSSION_DETAILS_LIMIT (10), and
        // offset comes from the caller.
        val url = ciUrl
            .addPath("point")
            .addPath(discussionId)
            .addPath("discussion")
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .addEncodedQueryParameter("limit", DISCUSSION_DETAILS_LIMIT.toString())
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()

        return get(url,
            object : Parser<Array<Toplink.Discussion>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Discussion> {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    // Replies are decoded with plain Gson, so, unlike in getDiscussion, no
                    // Container or Point.Content adapter applies to them.
                    return Gson().fromJson(jsonReader, Array<Toplink.Discussion>::class.java)
                }
            }) ?: emptyArray()
    }
    // endregion

    // region getPointLikes
    fun getPointLikes(pointId: String, offset: Int): Array<Toplink.Member> {
        // The path is point/{pointId}/likes with limit "1000". salt sits between limit and offset,
        // which changes only the order of parameters in the URL.
        val url = ciUrl
            .addPath("point")
            .addPath(pointId)
            .addPath("likes")
            .addEncodedQueryParameter("limit", LIKES_FOR_A_POINT_LIMIT)
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()

        return get(url,
            object : Parser<Array<Toplink.Member>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Member> {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    // A null result from get becomes an empty array below. getLikesForPointId
                    // sends the same request but passes null through.
                    return Gson().fromJson(jsonReader, Array<Toplink.Member>::class.java)
                }
            }) ?: emptyArray()
    }
    // endregion

    // region likePoint
    fun likePoint(pointId: String) {
        // PUT to point/{pointId}/like. dislikePoint uses the sibling path dislike rather than a
        // DELETE on this one.
        val url = ciUrl
            .addPath("point")
            .addPath(pointId)
            .addPath("like")
            .toString()

        // JSONObject of an empty Hashtable serialises as "{}", so the PUT always carries an empty
        // JSON object as its body.
        val body = JSONObject(Hashtable<String, String>())
        val bodyJson = body.toString()

        put(url, bodyJson, Parser.DummyParser())
    }
    // endregion

    // region dislikePoint
    fun dislikePoint(pointId: String?) {
        // Mirrors likePoint with the dislike segment. Here pointId may be null, unlike in
        // likePoint.
        val url = ciUrl
            .addPath("point")
            .addPath(pointId)
            .addPath("dislike")
            .toString()

        // The body is again the empty object "{}".
        val body = JSONObject(Hashtable<String, String>())
        val bodyJson = body.toString()

        put(url, bodyJson, Parser.DummyParser())
    }
    // endregion

    // region deletePoint
    fun deletePoint(pointId: String?) {
        // The DELETE goes to point/{pointId} itself, with flagType=follow as its only query
        // parameter.
        val url = ciUrl
            .addPath("point")
            .addPath(pointId)
            .addQueryParameter("flagType", "follow")
            .toString()

        // The response body is ignored through DummyParser, and nothing is returned.
        delete(url, Parser.DummyParser())
    }
    // endregion

    // region getObjectsWhereICanPost
    fun getObjectsWhereICanPost(): Array<Toplink.EngagementsMineResponse>? {
        // Asks for engagements/mine with source, a fixed limit of 1000 and salt. No offset is
        // sent, so this is a single request rather than a paged one.
        val url = ciUrl
            .addPath("engagements")
            .addPath("mine")
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("limit", "1000")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .toString()

        // Uses the lambda form of get instead of a Parser subclass. The lambda hands an
        // InputStreamReader straight to Gson without a JsonReader, and the nullable result is
        // returned unchanged.
        return get(url, { inputStream -> Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.EngagementsMineResponse>::class.java) })
    }
    // endregion

    // region getTopicNewsfeed
    fun getTopicNewsfeed(topicId: String, offset: Int): Array<Toplink.NewsfeedObject> {
        // Same query as getNewsfeed, but under topic/{topicId}/discussion with the caller's
        // offset.
        val url = ciUrl
            .addPath("topic")
            .addPath(topicId)
            .addPath("discussion")
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .addEncodedQueryParameter("limit", NEWSFEED_LIMIT)
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()
        // A null result becomes an empty array.
        return get(url, ToplinkNewsfeedParser()) ?: emptyArray()
    }
    // endregion

    // region getCommunityNewsfeed
    fun getCommunityNewsfeed(
        communityId: String,
        isProject: Boolean,
        offset: Int
    ): Array<Toplink.NewsfeedObject> {
        // isProject picks the first segment: true gives project/{communityId}/discussion, and
        // false gives community/{communityId}/discussion. The query matches getNewsfeed.
        val url = ciUrl
            .addPath(if (isProject) "project" else "community")
            .addPath(communityId)
            .addPath("discussion")
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .addEncodedQueryParameter("limit", NEWSFEED_LIMIT)
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()
        return get(url, ToplinkNewsfeedParser()) ?: emptyArray()
    }
    // endregion

    // region getSessionNewsfeed
    fun getSessionNewsfeed(communityId: String, offset: Int): Array<Toplink.NewsfeedObject> {
        // The path is session/{communityId}/discussion. This is the only feed that adds lang=en,
        // fixed rather than taken from the caller.
        val url = ciUrl
            .addPath("session")
            .addPath(communityId)
            .addPath("discussion")
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("lang", "en")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .addEncodedQueryParameter("limit", NEWSFEED_LIMIT)
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()
        return get(url, ToplinkNewsfeedParser()) ?: emptyArray()
    }
    // endregion

    // region getMemberNewsfeed
    fun getMemberNewsfeed(memberId: String): Array<Toplink.NewsfeedObject> {
        // Built by string interpolation instead of addPath: ciUrl's text is followed by
        // /user/{memberId}/discussion. offset is fixed at 0 and no limit, source or salt is sent,
        // so memberId goes into the URL exactly as given and only the first response can be
        // fetched.
        val url = "${ciUrl}/user/$memberId/discussion?offset=0"

        // A null result becomes an empty array.
        return get(url, ToplinkNewsfeedParser()) ?: emptyArray()
    }
    // endregion

    // region getHighlightedNewsfeed
    fun getHighlightedNewsfeed(objectId: String, objectTypePath: String): Array<Toplink.NewsfeedObject>? {
        // objectTypePath is the first segment; for example, "community" gives
        // community/{objectId}/discussion/highlighted. Unlike the other feeds, this one returns
        // null rather than an empty array when get yields null.
        val url = ciUrl
            .addPath(objectTypePath)
            .addPath(objectId)
            .addPath("discussion")
            .addPath("highlighted")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .toString()

        return get(url, ToplinkNewsfeedParser())
    }
    // endregion

    // region highlightPoint
    fun highlightPoint(pointId: String?) {
        // Same URL as removeHighlightPoint; only the HTTP method tells them apart, PUT here and
        // DELETE there.
        val url = ciUrl
            .addPath("point")
            .addPath(pointId)
            .addPath("highlight")
            .toString()

        // Empty "{}" body, as in likePoint.
        val body = JSONObject(Hashtable<String, String>())
        val bodyJson = body.toString()

        // The result of put is discarded, so the method returns nothing whatever the response
        // holds.
        put<Any>(url, bodyJson, Parser.DummyParser())
    }
    // endregion

    // region removeHighlightPoint
    fun removeHighlightPoint(pointId: String?) {
        // Same point/{pointId}/highlight URL as highlightPoint, sent as a DELETE with no body.
        val url = ciUrl
            .addPath("point")
            .addPath(pointId)
            .addPath("highlight")
            .toString()

        delete(url, Parser.DummyParser())
    }
    // endregion

    // region getCommunity
    fun getCommunity(communityId: String): Toplink.Community? {
        // The path is community/{communityId}, decoded with plain Gson, and the result may be
        // null.
        val url = ciUrl
            .addPath("community")
            .addPath(communityId)
            .toString()

        return get(
            url,
            object : Parser<Toplink.Community?>() {
                override fun parse(inputStream: InputStream, size: Long): Toplink.Community {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Toplink.Community::class.java)
                }
            })
    }
    // endregion

    fun getCommunityOpenFeedProperties(communityId: String?): Toplink.OpenFeedResponse? {
        // Uses toplinkCiqUrl instead of ciUrl, so this request goes to a different base URL than
        // the other community calls. The path is community/{communityId}.
        val url = toplinkCiqUrl
            .addPath("community")
            .addPath(communityId)
            .toString()

        return get(
            url,
            object : Parser<Toplink.OpenFeedResponse?>() {
                override fun parse(inputStream: InputStream, size: Long): Toplink.OpenFeedResponse {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Toplink.OpenFeedResponse::class.java)
                }
            })
    }

    // region getUserCommunities
    fun getUserCommunities(userId: String): Array<Toplink.Community> {
        // The segment order is profile/{userId}/communities, the reverse of the
        // user/{userId}/profile order used for the knowledge profile.
        val url = ciUrl
            .addPath("profile")
            .addPath(userId)
            .addPath("communities")
            .toString()

        return get(url,
            object : Parser<Array<Toplink.Community>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Community>? {
                    // Gson returns null for an empty body, and the safe calls pass that null on.
                    // Otherwise, each community for which isNotASession is false is dropped, so
                    // sessions never reach callers. The outer ?: turns null into an empty array.
                    return Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Community>::class.java)
                        ?.filter { it.isNotASession() }
                        ?.toTypedArray()
                }
            }) ?: emptyArray()
    }
    // endregion

    // region joinGroup
    fun joinGroup(communityId: String) {
        // The join is sent as a GET to community/{communityId}/join. The response is ignored and
        // nothing is returned.
        val url = ciUrl
            .addPath("community")
            .addPath(communityId)
            .addPath("join")
            .toString()

        get(url, Parser.DummyParser())
    }
    // endregion

    // region leaveGroup
    fun leaveGroup(communityId: String) {
        // Mirrors joinGroup with the leave segment, also sent as a GET.
        val url = ciUrl
            .addPath("community")
            .addPath(communityId)
            .addPath("leave")
            .toString()

        get(url, Parser.DummyParser())
    }
    // endregion

    // region getCommunityMembers
    fun getCommunityMembers(
        communityId: String,
        onlyManagers: Boolean,
        offset: Int,
        limit: Int
    ): Array<Toplink.Member>? {
        // onlyManagers switches the last segment between managers and members. offset and limit
        // come from the caller; for example, offset 20 and limit 20 give ?offset=20&limit=20
        // followed by salt.
        val url = ciUrl
            .addPath("community")
            .addPath(communityId)
            .addPath(if (onlyManagers) "managers" else "members")
            .addEncodedQueryParameter("offset", offset.toString())
            .addEncodedQueryParameter("limit", limit.toString())
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .toString()
        // The result may be null; no empty-array default is applied here.
        return get(
            url,
            object : Parser<Array<Toplink.Member>?>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Member> {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Array<Toplink.Member>::class.java)
                }
            })
    }
    // endregion

    // region getCIObjectMembersOrManagers
    fun getCIObjectMembersOrManagers(
        objectId: String,
        objectTypePath: String,
        onlyManagers: Boolean,
        offset: Int,
        limit: Int
    ): Array<Toplink.Member>? {
        // Same request shape as getCommunityMembers, but objectTypePath replaces the fixed
        // community segment. For example, "project" with onlyManagers true gives
        // project/{objectId}/managers.
        val url = ciUrl
            .addPath(objectTypePath)
            .addPath(objectId)
            .addPath(if (onlyManagers) "managers" else "members")
            .addEncodedQueryParameter("offset", offset.toString())
            .addEncodedQueryParameter("limit", limit.toString())
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .toString()

        // Uses the lambda form of get, as getObjectsWhereICanPost does, and passes null through.
        return get(url, { inputStream -> Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Member>::class.java) })
    }
    // endregion

    // region getEventNewsfeed
    fun getEventNewsfeed(eventId: String, offset: Int): Array<Toplink.NewsfeedObject> {
        // Same query shape as getNewsfeed, under event/{eventId}/discussion.
        val url = ciUrl
            .addPath("event")
            .addPath(eventId)
            .addPath("discussion")
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .addEncodedQueryParameter("limit", NEWSFEED_LIMIT)
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()
        return get(url, ToplinkNewsfeedParser()) ?: emptyArray()
    }
    // endregion

    // region getEventCommunities
    fun getEventCommunities(eventId: String, offset: Int, limit: Int): Array<Toplink.Community> {
        // Asks for the event's communities with order=time and groups_only=true, paged by the
        // caller's offset and limit.
        val url = ciUrl
            .addPath("event")
            .addPath(eventId)
            .addPath("communities")
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("order", "time")
            .addEncodedQueryParameter("groups_only", "true")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .addEncodedQueryParameter("limit", limit.toString())
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()

        return get(url,
            object : Parser<Array<Toplink.Community>>() {
                // Same session filter as getUserCommunities; a null result becomes an empty array.
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Community>? {
                    return Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Community>::class.java)
                        ?.filter { it.isNotASession() }
                        ?.toTypedArray()
                }
            }) ?: emptyArray()
    }
    // endregion

    // region getAllCommunities
    fun getAllCommunities(offset: Int, limit: Int): Array<Toplink.Community> {
        // The full community list, paged by the caller's offset and limit, with source and salt
        // added.
        val url = ciUrl
            .addPath("communities")
            .addEncodedQueryParameter("limit", limit.toString())
            .addEncodedQueryParameter("offset", offset.toString())
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .toString()

        return get(url,
            object : Parser<Array<Toplink.Community>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Community>? {
                    // Sessions are filtered out here too, and null becomes an empty array.
                    return Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Community>::class.java)
                        ?.filter { it.isNotASession() }
                        ?.toTypedArray()
                }
            }) ?: emptyArray()
    }
    // endregion

    // region getInitiatives
    fun getInitiatives(offset: Int, limit: Int): Array<Toplink.Community> {
        // Same paging and query as getAllCommunities, under communities/initiatives.
        val url = ciUrl
            .addPath("communities")
            .addPath("initiatives")
            .addEncodedQueryParameter("limit", limit.toString())
            .addEncodedQueryParameter("offset", offset.toString())
            .addEncodedQueryParameter("source", "toplink")
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .toString()

        return get(url,
            object : Parser<Array<Toplink.Community>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Community>? {
                    return Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Community>::class.java)
                        ?.filter { it.isNotASession() }
                        ?.toTypedArray()
                }
            }) ?: emptyArray()
    }
    // endregion

    // region getSubcomunities
    fun getSubcomunities(communityId: String, offset: Int, limit: Int): Array<Toplink.Community> {
        // The path is community/{communityId}/communities with communities_only=true. getGroups
        // uses the same shape with groups_only=true instead. Neither source nor salt is sent.
        val url = ciUrl
            .addPath("community")
            .addPath(communityId)
            .addPath("communities")
            .addEncodedQueryParameter("communities_only", "true")
            .addEncodedQueryParameter("limit", limit.toString())
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()
        return get(url,
            object : Parser<Array<Toplink.Community>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Community>? {
                    // Sessions are filtered out, and null becomes an empty array.
                    return Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Community>::class.java)
                        ?.filter { it.isNotASession() }
                        ?.toTypedArray()
                }
            }) ?: emptyArray()
    }
    // endregion

    // region getCommunityRelated
    fun getCommunityRelated(communityId: String): ArrayList<Toplink.Object>? {
        // Asks with limit 1000 and offset 0, in one request with no paging.
        val url = ciUrl
            .addPath("community")
            .addPath(communityId)
            .addPath("related")
            .addEncodedQueryParameter("limit", "1000")
            .addEncodedQueryParameter("offset", "0")
            .toString()

        return get(url,
            object : Parser<ArrayList<Toplink.Object>>() {
                override fun parse(inputStream: InputStream, size: Long): ArrayList<Toplink.Object>? {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    // Gson fills CommunityRelatedResult's three lists from the keys communities,
                    // topics and projects, and getToplinkObjects merges them into the single list
                    // returned.
                    val children = Gson().fromJson<CommunityRelatedResult>(jsonReader, CommunityRelatedResult::class.java)
                    return children.getToplinkObjects()
                }
            })
    }

    /**
     * Holds the three lists of the related response. Gson sets these fields by reflection, so
     * their names must match the JSON keys.
     */
    class CommunityRelatedResult {
        internal var communities: ArrayList<Toplink.Community>? = null
        internal var topics: ArrayList<Toplink.Topic>? = null
        internal var projects: ArrayList<Toplink.Project>? = null

        /**
         * Merges the lists in the order communities, projects, topics, which differs from the
         * order the fields are declared in. All three lists must be non-null, as !! requires.
         */
        internal fun getToplinkObjects(): ArrayList<Toplink.Object> {
            return ArrayList<Toplink.Object>().apply {
                addAll(communities!!)
                addAll(projects!!)
                addAll(topics!!)
            }
        }
    }
    // endregion

    // region getGroups
    fun getGroups(
        communityId: String,
        isProject: Boolean,
        offset: Int,
        limit: Int
    ): Array<Toplink.Community>? {
        // isProject chooses project or community as the first segment, and groups_only=true is the
        // only filter sent.
        val url = ciUrl
            .addPath(if (isProject) "project" else "community")
            .addPath(communityId)
            .addPath("communities")
            .addEncodedQueryParameter("groups_only", "true")
            .addEncodedQueryParameter("limit", limit.toString())
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()

        return get(url,
            object : Parser<Array<Toplink.Community>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Community>? {
                    // Sessions are filtered out, but unlike the other community lists, a null
                    // result is returned as it is.
                    return Gson().fromJson(InputStreamReader(inputStream), Array<Toplink.Community>::class.java)
                        ?.filter { it.isNotASession() }
                        ?.toTypedArray()
                }
            })
    }
    // endregion

    // region getTopics
    fun getTopics() {
        // The path is topics, with no query parameters.
        val url = ciUrl
            .addPath("topics")
            .toString()
        val topics: Array<Toplink.Topic>? = get(url,
            object : Parser<Array<Toplink.Topic>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Topic> {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Array<Toplink.Topic>::class.java)
                }
            })

        // The whole result, including null, is passed to Toplink.Topics.set. Since the method
        // returns nothing, that is the only place the result goes.
        Toplink.Topics.set(topics)
    }
    // endregion

    // region getKeyIssuesForTopicId
    fun getKeyIssuesForTopicId(topicId: String): Array<Toplink.KeyIssue>? {
        // The path is taxonomy/{topicId}/related, decoded into an array of KeyIssue.
        val url = ciUrl
            .addPath("taxonomy")
            .addPath(topicId)
            .addPath("related")
            .toString()

        return get(url,
            object : Parser<Array<Toplink.KeyIssue>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.KeyIssue> {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Array<Toplink.KeyIssue>::class.java)
                }
            })
    }
    // endregion

    // region getRelatedTopicsForKeyIssueIds
    fun getRelatedTopicsForKeyIssueIds(keyIssueIds: Array<String>): Array<Toplink.Topic>? {
        // The ids are joined with commas; for example, ["a", "b"] gives items=a,b, and an empty
        // array gives an empty items value.
        val itemsString = keyIssueIds.joinToString(",")
        val url = ciUrl
            .addPath("taxonomy")
            .addPath("related")
            .addEncodedQueryParameter("items", itemsString)
            .toString()

        return get(url,
            object : Parser<Array<Toplink.Topic>>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Topic> {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Array<Toplink.Topic>::class.java)
                }
            })
    }
    // endregion

    // region getTopicBriefing
    fun getTopicBriefing(topicId: String): ByteArray {
        // The path is topics/{topicId}/briefing.
        val url = ciUrl
            .addPath("topics")
            .addPath(topicId)
            .addPath("briefing")
            .toString()

        val headers = HashMap<String, String>()
        // Asks for a PDF through the Accept header, which reaches get through its named headers
        // argument.
        headers["Accept"] = "application/pdf"

        // readBytes holds the whole body in memory. A null result becomes a zero-length array, so
        // an empty array means no briefing was read.
        return get(url, { inputStream -> inputStream.readBytes() }, headers = headers) ?: ByteArray(0)
    }
    // endregion

    // region postArticleToClassifier
    fun postArticleToClassifierToGetAnyRelevantTopics(link: String?, text: String?, time: String): Array<Toplink.Topic>? {
        // Posts to classifierCiUrl as it is, with no path or parameters added.
        val url = classifierCiUrl.toString()

        val body = HashMap<String, Any>()
        // At most one of link and text is sent, and link takes priority: link "x" with text "y"
        // sends only link, while both null sends only time.
        if (link != null) {
            body["link"] = link
        } else if (text != null) {
            body["text"] = text
        }
        body["time"] = time

        // JSONObject of the map gives, for example, {"link":"x","time":"t"}; the key order in the
        // output is not fixed.
        val bodyString = JSONObject(body).toString()

        val data: Toplink.ClassifierContainer? = post(
            url, bodyString,
            object : Parser<Toplink.ClassifierContainer>() {
                override fun parse(inputStream: InputStream, size: Long): Toplink.ClassifierContainer {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Toplink.ClassifierContainer::class.java)
                }
            })

        // Only the container's topics reach the caller, or null when the post or the parse
        // produced nothing.
        return data?.topics
    }
    // endregion

    // region postNewPostAndReturnDiscussion
    fun postNewPointOrEditPoint(
        objectId: String?,
        objectType: String?,
        pointId: String?,
        message: String?,
        photoUri: Uri?,
        link: String?,
        mentions: Array<Hashtable<String, String>>?,
        featured: Boolean?
    ): Toplink.Discussion? {
        // objectType and objectId form the first two segments; for example, "community" and its id
        // give community/{id}/discussion.
        val url = ciUrl
            .addPath(objectType)
            .addPath(objectId)
            .addPath("discussion")
            .toString()

        // Each optional field is added only when non-null, so absent fields are left out of the
        // JSON rather than sent as null.
        val body = HashMap<String, Any>()
        if (message != null) {
            body["point"] = message
        }
        if (link != null) {
            body["link"] = link
        }
        if (pointId != null) {
            // pointId is sent as point_id only when it is given; otherwise the body has no
            // point_id key.
            body["point_id"] = pointId
        }
        if (mentions != null) {
            // mentions, when given, go into the body as an array of string maps.
            body["mentions"] = mentions
        }
        if (featured == true) {
            // featured is sent only when it is true, and then as the string "true"; false and null
            // both leave the key out.
            body["featured"] = "true"
        }

        val bodyJson = JSONObject(body).toString()

        val discussion: Toplink.Discussion? = post(url, bodyJson,
            object : Parser<Toplink.Discussion?>() {
                override fun parse(inputStream: InputStream, size: Long): Toplink.Discussion {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    // Only the Container adapter is registered here, not the Point.Content adapter
                    // that getDiscussion uses.
                    return GsonBuilder()
                        .registerTypeAdapter(Toplink.Container::class.java, ToplinkNewsfeedParser.ContainerDeserializer())
                        .create()
                        .fromJson(jsonReader, Toplink.Discussion::class.java)
                }
            })

        // The photo is uploaded only after the post has returned a point, because postPhoto needs
        // that new point's id.
        if (photoUri != null && discussion != null && discussion.point != null) {
            val photoResult = postPhoto(discussion.point?.id, photoUri)

            if (photoResult != null) {
                val photoAttachmentUrl = photoResult.attachment_url
                var photoAttachment: Toplink.Attachment? = null
                if (photoAttachmentUrl != null) {
                    // The attachment is built only from an upload result with a non-null
                    // attachment_url.
                    photoAttachment = Toplink.Attachment(photoResult.id, photoResult.mimeType, photoAttachmentUrl)
                }
                // Whatever attachments the parsed discussion held are replaced: by a one-element
                // array when the upload gave a URL, or by null when it gave none. If postPhoto
                // returned null, the attachments stay as parsed.
                discussion.attachments = if (photoAttachment != null) arrayOf(photoAttachment) else null
            }
        }

        return discussion
    }
    // endregion

    // region postNewReplyAndReturnDiscussion
    fun postPointReply(
        pointId: String?,
        message: String?,
        photoUri: Uri?,
        link: String?,
        mentions: Array<Hashtable<String, String>>?
    ): ReplyDiscussion? {
        // The path is point/{pointId}/discussion.
        val url = ciUrl
            .addPath("point")
            .addPath(pointId)
            .addPath("discussion")
            .toString()

        // Hashtable rejects null values, so each optional field below is put only after a null
        // check.
        val body = Hashtable<String, Any>()
        // Every reply carries reaction "Replies", the one field that is always present.
        body["reaction"] = "Replies"
        if (message != null) {
            body["point"] = message
        }
        if (link != null) {
            body["link"] = link
        }
        if (mentions != null) {
            body["mentions"] = mentions
        }

        val bodyJson = JSONObject(body).toString()

        val discussion: ReplyDiscussion? = post(url, bodyJson,
            object : Parser<ReplyDiscussion?>() {
                override fun parse(inputStream: InputStream, size: Long): ReplyDiscussion {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    // Registers three adapters, including FeedObjectDeserializer, which neither
                    // postNewPointOrEditPoint nor getDiscussion uses.
                    return GsonBuilder()
                        .registerTypeAdapter(Toplink.Container::class.java, ToplinkNewsfeedParser.ContainerDeserializer())
                        .registerTypeAdapter(Toplink.NewsfeedObject::class.java, ToplinkNewsfeedParser.FeedObjectDeserializer())
                        .registerTypeAdapter(Toplink.Point.Content::class.java, ToplinkNewsfeedParser.PointContentDeserializer())
                        .create()
                        .fromJson(jsonReader, ReplyDiscussion::class.java)
                }
            })

        // The photo is uploaded only once the reply has a point. The upload result is ignored, so
        // the returned reply does not include the attachment.
        if (photoUri != null && discussion != null && discussion.point != null) {
            postPhoto(discussion.point!!.id, photoUri)
        }

        return discussion
    }
    // endregion

    // region postPhoto
    private fun postPhoto(pointId: String?, photoUri: Uri): Toplink.UploadPhotoResult? {
        // rotate prepares the image bytes. When it returns null, no request is made and null is
        // returned.
        val baos = rotate(photoUri) ?: return null

        val url = ciUrl
            .addPath("attachment")
            .toString()

        // The photo is always sent as image/jpeg.
        val mediaType = "image/jpeg".toMediaTypeOrNull()
        val photoRequestBody = baos.toByteArray().toRequestBody(mediaType)

        // A multipart form with three parts: the point id, a fixed title, and the file part
        // carrying the bytes under a fixed file name. pointId must be non-null, as !! requires;
        // both callers check that the point exists before calling.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("point", pointId!!)
            .addFormDataPart("attachment_title", "Img_point_attachment.jpeg")
            .addFormDataPart("attachment", "Img_point_attachment.jpeg", photoRequestBody)
            .build()

        return post(url, requestBody,
            object : Parser<Toplink.UploadPhotoResult>() {
                override fun parse(inputStream: InputStream, size: Long): Toplink.UploadPhotoResult? {
                    // The upload response supplies the id, mimeType and attachment_url that
                    // postNewPointOrEditPoint reads.
                    return Gson().fromJson(InputStreamReader(inputStream), Toplink.UploadPhotoResult::class.java)
                }
            })
    }
    // endregion

    // region getRelevantMentions
    fun getRelevantMentions(communityId: String, searchString: String): Array<Toplink.Mention>? {
        // The path is community/{communityId}/suggest with limit 1000. url stays a builder here
        // and becomes text only when the request is sent.
        val url = ciUrl
            .addPath("community")
            .addPath(communityId)
            .addPath("suggest")
            .addEncodedQueryParameter("limit", "1000")

        // The value is only added when searchString is non-empty, and it is encoded like the
        // other parameters. The return value is dropped, so this relies on url itself being
        // changed by the call.
        if (!TextUtils.isEmpty(searchString)) {
            url.addEncodedQueryParameter("q", searchString)
        }

        return get(url.toString(),
            object : Parser<Array<Toplink.Mention>?>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Mention> {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    // Plain Gson decodes the array of mentions, and a null result is returned as
                    // it is.
                    return Gson().fromJson(jsonReader, Array<Toplink.Mention>::class.java)
                }
            })
    }
    // endregion

    // region getArticle
    fun getArticle(articleId: String): Toplink.Article? {
        // The path is knowledge/{articleId}, decoded with plain Gson.
        val url = ciUrl
            .addPath("knowledge")
            .addPath(articleId)
            .toString()

        return get(
            url,
            object : Parser<Toplink.Article?>() {
                override fun parse(inputStream: InputStream, size: Long): Toplink.Article {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Toplink.Article::class.java)
                }
            })
    }
    // endregion

    // region getArticleRelatedArticles
    fun getArticleRelatedArticles(articleId: String): Array<Toplink.Article>? {
        // The path is knowledge/{articleId}/related.
        val url = ciUrl
            .addPath("knowledge")
            .addPath(articleId)
            .addPath("related")
            .toString()

        val relatedArticles: Toplink.RelatedArticles? = get(
            url,
            object : Parser<Toplink.RelatedArticles?>() {
                override fun parse(inputStream: InputStream, size: Long): Toplink.RelatedArticles {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Toplink.RelatedArticles::class.java)
                }
            })

        // Only the related_articles array is returned from the wrapper, or null if the request or
        // the parse produced nothing.
        return relatedArticles?.related_articles
    }
    // endregion

    // region getLikesForPointId
    fun getLikesForPointId(pointId: String, offset: Int): Array<Toplink.Member>? {
        // Same URL and parameters as getPointLikes.
        val url = ciUrl
            .addPath("point")
            .addPath(pointId)
            .addPath("likes")
            .addEncodedQueryParameter("limit", LIKES_FOR_A_POINT_LIMIT)
            .addEncodedQueryParameter("salt", (Timestamp(System.currentTimeMillis()).time / 1000).toString())
            .addEncodedQueryParameter("offset", offset.toString())
            .toString()

        // Unlike getPointLikes, a null result is returned as null rather than as an empty array.
        return get(url,
            object : Parser<Array<Toplink.Member>?>() {
                override fun parse(inputStream: InputStream, size: Long): Array<Toplink.Member> {
                    val jsonReader = JsonReader(InputStreamReader(inputStream))
                    return Gson().fromJson(jsonReader, Array<Toplink.Member>::class.java)
                }
            })
    }
    // endregion

    class ReplyDiscussion {
        /**
         * Gson fills point from the reply response, and postPointReply reads point.id from it for
         * the photo upload.
         */
        var point: ReplyPoint? = null
    }

    /**
     * The fields of the reply's point, decoded by name. Gson maps fields by their names, so
     * parent_point must match the JSON key exactly.
     */
    class ReplyPoint {
        var id: String? = null
        /**
         * Decoded through the ContainerDeserializer that postPointReply registers.
         */
        var container: Toplink.Container? = null
        var parent_point: Toplink.Point? = null
    }
}
