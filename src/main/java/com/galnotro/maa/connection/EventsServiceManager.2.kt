package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.App
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object EventsServiceManager : EventsConnectionManager() {


    @Throws(ConnectionException::class)
    fun searchSessionRelatedProjects(sessionId: String): ArrayList<Toplink.Project>? {
        val filters = ArrayList<Toplink.FilterModelWithEverything>()
        val filter1 = Toplink.FilterModelWithEverything()
        filter1 .keyWhichIsFilterCriteria = "sessions"
        filter1 .valueToBeSentToTheServer = sessionId
        filters.add(filter1)
        val result = searchToplinkWithFilters("projects", null, null, null, filters)
        result ?: return null
        // A result without data still yields an empty list
        return (result.data?.filter { it?.metadata?.type === Toplink.Search.Object.Type.project }?.map { it.document as Toplink.Project } ?: emptyList()).toMutableList() as ArrayList<Toplink.Project>
    }
    
    @Throws(ConnectionException::class)
    fun searchProjectSessions(projectId: String?): ArrayList<Toplink.Session>? {
        val eventId = getCurrentEventId()
        // Without a current event id, no request is made.
        eventId ?: return null
        // Requests at most 5 sessions, starting at offset 0, with display filters off.
        val url = ("${fwsUrl}/search/v1/search/events/${eventId}?" +
                "&objectType=session" +
                "&projects=${projectId}" +
                "&from=0" +
                "&size=5" +
                "&displayFilters=0")
        // Every document is cast to Toplink.Session as it is. A null response or null data returns
        // null.
        return get(url) { response -> Gson().fromJson(response, Programme.Result::class.java) }?.data?.map { it?.document as Toplink.Session }?.toMutableList() as ArrayList<Toplink.Session>?
    }
    
    @Throws(ConnectionException::class)
    fun searchForumProjects(): ArrayList<Toplink.Project>? {
        val filters = ArrayList<Toplink.FilterModelWithEverything>()
        val filter1 = Toplink.FilterModelWithEverything()
        filter1.keyWhichIsFilterCriteria = "forumProjects"
        filter1.valueToBeSentToTheServer = "true"
        filters.add(filter1)
        val result = searchToplinkWithFilters("projects", null, null, null, filters)
        val data = result?.data
        // Both missing and empty data return null, unlike searchSessionRelatedProjects, which
        // returns an empty list.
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
        val filters = ArrayList<Toplink.FilterModelWithEverything>()
        val filter1 = Toplink.FilterModelWithEverything()
        filter1.keyWhichIsFilterCriteria = "listingCategories"
        filter1.valueToBeSentToTheServer = "Featured for Platforms||Featured"
        filters.add(filter1)
    
        val filter2 = Toplink.FilterModelWithEverything()
        filter2.keyWhichIsFilterCriteria = "communities"
        filter2.valueToBeSentToTheServer = platformId
        filter2.isFirstLevelFilter = false
        filters.add(filter2)
    
        val result = searchToplinkWithFilters("projects", null, null, null, filters)
        val data = result?.data
        if (data == null || data.isEmpty()) return null
        // Only hits whose metadata type is project are kept, and each document is cast to
        // Toplink.Project.
        return data.filter { it?.metadata?.type != null && it.metadata?.type === Toplink.Search.Object.Type.project }.map { it.document as Toplink.Project }.toMutableList() as ArrayList<Toplink.Project>?
    }
    
    @Throws(ConnectionException::class)
    fun getPlatforms(): Array<Toplink.Platform>? {
        val platformsTimeAsString = App.instance.sharedPrefs.getString("toplinkPlatformsTime", null)
        // A missing preference gives a null string, which Gson parses to null, so the cache check
        // is skipped and platforms are fetched.
        val platformsTimeAsLong = Gson().fromJson(platformsTimeAsString, Long::class.java)
        // Cached platforms are reused for one hour
        if (platformsTimeAsLong != null && System.currentTimeMillis() - platformsTimeAsLong < 3600000) {
            // This branch never touches the network and returns whatever Toplink.Platforms
            // currently holds.
            val platforms = ArrayList(Toplink.Platforms.all.values).toTypedArray()
            return platforms
        }
        val url = "${fwsUrl}/communities/v1/platforms"
        val platforms = get(url, NewPlatformsParser())
        // The fetched array replaces what Toplink.Platforms holds, which the cached branch above
        // reads from.
        Toplink.Platforms.set(platforms)
        return platforms
    }
    
    @Throws(ConnectionException::class)
    fun getMyProjectsMaybeCached(): Array<Toplink.Project>? {
        val projectsTimeAsString = App.instance.sharedPrefs.getString("toplinkProjectsTime", null)
        val projectsTimeAsLong = Gson().fromJson(projectsTimeAsString, Long::class.java)
        // Cached projects are reused for one hour unless the cache is empty
        if (projectsTimeAsLong != null && System.currentTimeMillis() - projectsTimeAsLong < 3600000) {
            // takeUnless turns an empty cache into a miss, so a fresh timestamp with no stored
            // projects still goes to the network.
            val projects = ArrayList(Toplink.Projects.all.values).toTypedArray().takeUnless { it.isEmpty() }
            if (projects != null) return projects
        }
        val url = Url.from(FWSEndpoints.COMMUNITIES_USER_PROJECTS_ENDPOINT).toString()
        val projects = get(url, simpleParser<Array<Toplink.Project>>())
        Toplink.Projects.set(projects)
        // Called only on the network path, never when cached projects are returned.
        Tracker.identify()
        return projects
    }
    
    @Throws(ConnectionException::class)
    fun getCommunityCalendar(communityId: String?): Array<Toplink.Event>? {
        val url = "${fwsUrl}/communities/v1/communities/${communityId}/activities?timeframe=upcoming&per_page=20"
        return get(url, simpleParser<Array<Toplink.Event>>())
    }
    
    @Throws(ConnectionException::class)
    fun getCommunitiesMine(): ArrayList<Toplink.Community>? {
        val communities = get(FWSEndpoints.COMMUNITIES_MINE_ENDPOINT, CommunitiesMineParser())
        Toplink.Communities.set(communities?.toTypedArray())
        // The communities are stored before identify runs, including a null result.
        Tracker.identify()
        return communities
    }
    
    @Throws(ConnectionException::class)
    fun getCommunitiesAllPage(pageUrl: String): Pair<ArrayList<Toplink.Community>, String?> {
        val header = HashMap<String, String>()
        val captureCallback = LinkHeaderCaptureCallback(header)
        val communities = get(pageUrl, CommunitiesAllPageParser(), captureCallback)
        // A null parse result becomes an empty list, so the first element of the pair is never
        // null.
        val communitiesWrapped = arrayListOf<Toplink.Community>().apply {
            if (communities != null) {
                addAll(communities.toList())
            }
        }
        // The next-page link is whatever the callback captured under "url". It is null when
        // nothing was captured.
        val linkHeader = if (header.containsKey("url")) header["url"] else null
        return Pair(communitiesWrapped, linkHeader)
    }
    
    @Throws(ConnectionException::class)
    fun getPlatformRelatedCommunities(platformId: String): ArrayList<Toplink.Community>? {
        val url = fwsUrl + "/communities/v1/platforms/" + platformId + "/communities"
        return get(url, PlatformCommunitiesParser())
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
        return get(url, ForumOwnedFirst4Parser())
    }
    
    @Throws(ConnectionException::class, UnsupportedEncodingException::class)
    fun getEventProjects(offset: Int, size: Int, filters: HashMap<String, String>?): Toplink.Search.Result? {
        val eventId = getCurrentEventId()
        // Without a current event id, no request is made and null is returned.
        eventId ?: return null
    
        // The charset is named by string, which is why UnsupportedEncodingException is declared on
        // this method.
        fun customEncode(sourceStr: String?): String {
            return URLEncoder.encode(sourceStr, "utf-8")
        }
    
        val urlWithoutFilters = Url
            .from("${FWSEndpoints.SEARCH_PROJECTS_ENDPOINT}?from=${offset}&size=${size}&events=${eventId}")
            .toString()
    
        val url: String
        if (filters != null) {
            // Values are URL-encoded as UTF-8, but keys are appended as they are. The pairs are
            // joined with '&' after the events parameter, so {"topic" to "a b"} adds "&topic=a+b".
            val postfix = filters
                .map { ( key, value ) -> "${key}=${customEncode(value)}" }
                .joinToString("&")
            url = "${urlWithoutFilters}&${postfix}"
        }
        else {
            url = urlWithoutFilters
        }
    
        // The finished URL goes in the fourth argument. The filter list stays null because the
        // filters are already in the query string.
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

        return get(url, ForumOwnedParser())
    }

    @Throws(ConnectionException::class)
    fun getRecommendedProjects(): ArrayList<Toplink.RecommenededProject>? {
        val url = Url
            .from(FWSEndpoints.COMMUNITIES_USER_PROJECTS_RECOMMENDED_ENDPOINT)
            .toString()

        return get(url, RecommendedProjectsParser())
    }

    @Throws(ConnectionException::class)
    fun searchlighthouseProjects(limit: Int = 0):  ArrayList<Toplink.Project>? {
        val filters = ArrayList<Toplink.FilterModelWithEverything>()

        val filter1 = Toplink.FilterModelWithEverything()
        filter1.keyWhichIsFilterCriteria = "listingCategories"
        filter1.valueToBeSentToTheServer = "Lighthouse Project"
        filters.add(filter1)
        
        // Any positive limit sends size=6, whatever its value; limit 3 and limit 50 both ask for
        // 6. The default of 0 sends no size at all.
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
        // Missing data and empty data both return null. A non-empty result can still filter down
        // to an empty list.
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
        // JSONObject.put with a null value removes the key, so a null description sends the body
        // "{}" rather than a null field. JSONException is declared because of this put.
        val body = JSONObject().put("description", description).toString()
        // The response body is discarded. Only a ConnectionException tells the caller that the
        // update failed.
        put(url, body, Parser.DummyParser())
    }
    
}
