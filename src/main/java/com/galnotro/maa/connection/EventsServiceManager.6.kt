package com.galnotro.maa.connection

import android.text.TextUtils
import com.galnotro.maa.data.Recommendation
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.parsers.ParticipantsParser
import com.galnotro.maa.data.parsers.SessionsParser
import com.galnotro.maa.data.parsers.SimpleParser
import com.galnotro.maa.data.parsers.SimpleRecordsParser
import com.galnotro.maa.data.parsers.VenuesParser
import com.galnotro.maa.data.toplink.Toplink
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Hashtable
import org.json.JSONArray
import org.json.JSONObject

class EventsServiceManager : EventsConnectionManager() {
	companion object {
		private val instance: EventsServiceManager = EventsServiceManager()
	}

	//---------------------------------------------------------------------------
	/**
	 * Members.
	 */
	fun getProjectMembers(projectId: String?, nextPageUrl: String?,
						  block: (String?) -> Unit): Array<Toplink.Member>? {

		// projectId takes precedence over nextPageUrl; with both null no request is made and null
		// is returned.
		val url : String? = projectId?.let{
			BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_MEMBERS_ENDPOINT, it).toString()
		}?: run {
			nextPageUrl
		}

		return url?.let{
			get(
					url,
					SimpleParser(Array<Toplink.Member>::class.java),
					ProjectMembersLinkCallback(block)
			)
		}
	}

	fun getOwnersForProjectWithId(projectId: String): Array<Toplink.Organization>? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_OWNERS_ENDPOINT, projectId).toString()
		return get(url, OwnersParser())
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
		// The cache is overwritten even when the request yields null, dropping any earlier token.
		Toplink.SendbirdToken.cachedToken = token
		return token
	}

	fun createSendbirdUsersWithIds(userIds: List<String>): Toplink.SendbirdCreatedOrNotUsers? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.SENDBIRD_CREATE_USERS_ENDPOINT).toString()
		val body = JSONObject()
				.put("users", JSONArray(userIds))
				.toString()
		val users = post(url, body, SendbirdCreateUsersParser())
		// Only the users reported under success are fetched, through the companion instance rather
		// than this one, and the result is not used.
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

		// Null when no user is signed in.
		requestDictionary["contact"] = User.current?.id // Id of contact user
		requestDictionary["contributor"] = onBehalfOf  // Optional param

		val categories = mutableListOf<Hashtable<String, String>>()
		needs?.forEach { projectNeed ->
			val category = Hashtable<String, String>()
			category["name"] = projectNeed.category
			// Hashtable rejects null values, so a missing description is sent as an empty string.
			category["description"] = projectNeed.descriptionIntroducedInRequestToEngage
					?: ""
			categories.add(category)
		}
		// With needs null or empty, an empty categories array is still sent.
		requestDictionary["categories"] = categories.toTypedArray()

		val body = JSONObject(requestDictionary).toString()
		// No callback is given and the response is parsed with DummyParser, so nothing is returned
		// to the caller.
		post(url, body, Parser.DummyParser(), null)
	}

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

	fun getProjectEngagements(projectId: String): Array<Toplink.ProjectEngagement> {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.PROJECTS_ENGAGEMENTS_ENDPOINT, projectId).toString()

		val result : MutableList<Toplink.ProjectEngagement> = mutableListOf()
		// The first page uses the project endpoint; each later page uses the URL handed back by
		// the previous one.
		var (engagements, next) = getProjectEngagementPage(url)

		result.addAll(engagements)

		// Paging stops only when a page supplies no next URL, so a server that keeps returning one
		// keeps the loop going.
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
		// The link callback is given urlInfo; the next-page URL is read from it below under the
		// key "url".
		val response = get(pageUrl, ProjectEngagementPageParser(), ProjectEngagementLinkCallback(urlInfo))
		val engagementItems = ArrayList<Toplink.ProjectEngagement>()

		// A failed or empty page still returns an empty list, so the caller's loop just ends if no
		// next URL was recorded.
		if ( response != null)  {
			response.toList().let { engagementItems.addAll(it) }
		}

		val nextUrl = if (urlInfo.containsKey("url")) urlInfo["url"] else null
		return Pair(engagementItems, nextUrl)
	}

	/**
	 * Matchmaking
	 */
	fun hideMatchMakingRecommendation(accountId: String) {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.MATCHMAKING_PROFILE_BLOCKED_ENDPOINT).toString()
		val body = JSONObject()
				.put("accountIds", JSONArray().put(accountId))
				.toString()
		post(url, body, Parser.DummyParser())
	}

	fun registerInterestInsights(actionId: String, insightsIds: ArrayList<String>): Recommendation.Interest? {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.MATCHMAKING_PROFILE_INTERESTS_ENDPOINT).toString()
		val body = JSONObject()
				.put("actionId", actionId)
				.put("insightIds", JSONArray(insightsIds))
				.toString()
		return post(url, body, RegisterInterestParser())
	}

	/**
	 * This is used to update the insights of an expressed interest
	 */
	fun updateInterestInsights(interestId: String, insightsIds: ArrayList<String>): Recommendation.Interest? {
		// Updating and deleting both address the interest by its id on the same endpoint,
		// differing only in HTTP method.
		val url = BaseConnectionManager.Url.from(FWSEndpoints.MATCHMAKING_PROFILE_INTEREST_ACTION_ENDPOINT, interestId).toString()
		val body = JSONObject()
				.put("insightIds", JSONArray(insightsIds))
				.toString()
		return put(url, body, UpdateInterestParser())
	}

	/**
	 * This is used to delete the intent of expressing interest
	 */
	fun deleteInterestInsights(interestId: String) {
		val url = BaseConnectionManager.Url.from(FWSEndpoints.MATCHMAKING_PROFILE_INTEREST_ACTION_ENDPOINT, interestId).toString()
		delete(url)
	}

	fun getOfficialSessionsDelta() {
		// With no current event id, every delta sync below does nothing.
		getCurrentEventId()?.let { id ->
			val url = BaseConnectionManager.Url.from(FWSEndpoints.EVENTS_SESSION_PUBLIC_ENDPOINT, id)
			val tableName = "session"
			val identifierField = "session_id"
			val revisionField = "session_revision"
			val parser = SessionsParser()
			val sqlWhereClause = "session_recordType IS NOT "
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
			val sqlWhereClause = "session_recordType IS "
			val sqlArgs = arrayOf("Private")
			getDelta(url, tableName, identifierField, revisionField, parser, sqlWhereClause, sqlArgs)
		}
	}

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
		// Map of record id to revision as the server reports it; it is the source of truth for
		// both deletions and downloads.
		val identifiersFromServer = getDeltaFilter(url)
		// Local id to revision, read with the same selection so only the rows this sync owns are
		// compared.
		val identifiersFromDB = Hashtable<String, String>()
		val dbCursor = DbProvider.getInstance().query(false, tableName, arrayOf(idField, revisionField),
			selection, selectionArgs, null, null,
			null, null)
		// Skips the read on a null, closed or empty cursor, leaving the local map empty so every
		// server id gets fetched.
		if (dbCursor != null && !dbCursor.isClosed && dbCursor.moveToFirst()) {
			val idIndex = dbCursor.getColumnIndex(idField)
			val revisionIndex = dbCursor.getColumnIndex(revisionField)
			do {
				val id = dbCursor.getString(idIndex)
				val revision = dbCursor.getString(revisionIndex)
				// A null local revision becomes "0" so Hashtable can hold it; it then differs from
				// any other server revision and forces a refetch.
				identifiersFromDB[id] = revision ?: "0"
			} while (dbCursor.moveToNext())
		}

		// Ids present locally but absent from the server response are stale and are removed before
		// downloading.
		val identifiersNotOnServer = identifiersFromDB.keys - identifiersFromServer.keys
		if (identifiersNotOnServer.isNotEmpty()) {
			// Deletion matches on the id column alone; the ids came from the selection-limited
			// query, so rows outside it stay untouched.
			DbProvider.getInstance().deleteSequential(
				tableName,
				"$idField=?",
				identifiersNotOnServer
			)

			val idsOnBothServerAndDB = HashSet(identifiersFromDB.keys)
			idsOnBothServerAndDB.removeAll(identifiersNotOnServer)
		}

		val identifiersForSelection = ArrayList<String>()
		// Ids new on the server have no local revision (null), and TextUtils.equals treats that as
		// unequal, so they are fetched along with changed ones. For example, server {a:2, b:1} and
		// local {a:1, b:1} select only a.
		for (id in identifiersFromServer.keys) {
			val revisionOnServer = identifiersFromServer[id]
			val revisionOnDB = identifiersFromDB[id]
			if (!TextUtils.equals(revisionOnServer, revisionOnDB)) {
				identifiersForSelection.add(id)
			}
		}

		// No request is made when every revision already matches.
		if (identifiersForSelection.isNotEmpty()) {
			getSelection(url, identifiersForSelection, parser)
		}
	}
}
