/*
 * Builds the full request URLs for the backend's HTTP microservices as string constants on a
 * companion object, so callers read them as FWSEndpoints.NAME without creating an instance.
 * Private const path segments are joined onto per-service base paths, and every base path starts
 * with EventsConnectionManager.fwsUrl. Tokens such as %eventId or %projectId are plain text inside
 * the strings, not Kotlin templates, so a caller must replace them before sending a request. The
 * base paths and endpoints are ordinary vals, so each is computed once, when the companion is
 * first initialized, from whatever fwsUrl returns at that moment.
 */
package com.galnotro.maa.connection

class FWSEndpoints {
    /**
     * The class itself has no members; every value lives in this companion, and properties
     * initialize in the order they are written.
     */
    companion object {
        // Path segments
        private const val Access = "access"
        private const val Actions = "actions"
        private const val Book = "book"
        private const val Cochairs = "cochairs"
        /**
         * A segment's name need not match its text: Create holds "bilateral", so
         * BILATERAL_CREATE_BILATERAL_ENDPOINT ends in "/obb/bilateral".
         */
        private const val Create = "bilateral"
        private const val CurrentEvent = "current"
        private const val Delegates = "delegates"
        private const val Description = "description"
        private const val Engagements = "engagements"
        private const val Images = "images"
        private const val Info = "info"
        private const val Insights = "insights"
        private const val Interests = "interests"
        private const val List = "list"
        private const val LoginDelegators = "login_delegators"
        private const val Logistics = "logistics"
        private const val Me = "me"
        private const val Members = "members"
        private const val MeetingRequest = "meeting-request"
        private const val MyAgenda = "my_agenda"
        /**
         * Some segments contain a slash and so add two path levels, e.g.
         * EVENTS_INVITATION_ACTION_ENDPOINT becomes
         * ".../%eventId/my_agenda/invitations/%sessionId".
         */
        private const val MyAgendaInvitations = "my_agenda/invitations"
        private const val MyAgendaPersonalEntries = "my_agenda/personal_entries"
        private const val MyAgendaSelections = "my_agenda/selections"
        private const val MyAgendaSignups = "my_agenda/signups"
        private const val MyProfile = "my_profile"
        private const val MyWatchlist = "my_watchlist"
        private const val Needs = "needs"
        private const val Notification = "notification"
        private const val OccupanciesOfficial = "occupancies/official"
        private const val Oauth2Token = "oauth2/token"
        private const val OnboardingPasswordReset = "onboarding/password-reset"
        private const val Organisers = "organisers"
        private const val Organizations = "organizations"
        private const val Owners = "owners"
        private const val Participants = "participants"
        private const val ParticipantNotes = "notes/participants"
        /**
         * Used only by EVENTS_PARTICIPANTS_MET_ENDPOINT, which sits under the matchmaking service
         * rather than the events service.
         */
        private const val Participants_Met = "participants_met"
        private const val Partners = "partners"
        private const val Passwordless = "passwordless"
        private const val Permissions = "permissions"
        private const val PrivacySettings = "privacy_settings"
        private const val Private = "private"
        private const val Projects = "projects"
        private const val Public = "public"
        private const val Recipients = "recipients"
        private const val Recommended = "recommended"
        private const val RelatedToForum = "related_to_forum"
        private const val Request = "request"
        /**
         * Holds "propose-new-time", appended after %bilateralId in BILATERAL_RESCHEDULE_ENDPOINT.
         */
        private const val Reschedule = "propose-new-time"
        private const val Rooms = "rooms"
        /**
         * Carries a query string, so NOTIFICATIONS_RESET_BADGE_COUNT_ENDPOINT already contains '?'
         * and any further parameter added to it must start with '&'.
         */
        private const val ResetBadgeCount = "badge-count?reset=true"
        private const val Search = "search"
        private const val SessionNotes = "notes/sessions"
        private const val Sessions = "sessions"
        private const val SingleSignOn = "single_sign_on"
        private const val Suggested = "suggested"
        private const val Tracks = "tracks"
        private const val Trendings = "trendings"
        private const val User = "user"
        private const val BadgeCount = "badge-count"
        private const val BlockedPeople = "blocked_people"
        private const val ContactPersons = "contact_persons"
        private const val CommunitiesProjects = "users/projects"
        private const val CommunitiesProjectsRecommended = "users/projects/recommended"
        private const val Communities = "communities"
        private const val DeviceRegistrations = "device_registrations"
        private const val Venues = "venues"
        private const val Verify = "verify"

        /**
         * Each service path is fwsUrl plus a fixed service prefix; with fwsUrl "X", this is
         * "X/authentication/v1" and AUTHENTICATION_OAUTH2_ENDPOINT is
         * "X/authentication/v1/oauth2/token". A trailing slash on fwsUrl would yield a double
         * slash here.
         */
        private val AuthenticationMicroServicePath = "${EventsConnectionManager.fwsUrl}/authentication/v1"

        private val BilateralMeetingMicroServicePath = "${EventsConnectionManager.fwsUrl}/bilateral/api/v2/obb"

        private val CommunitiesMicroServicePath = "${EventsConnectionManager.fwsUrl}/communities/v1"

        private val DocumentsMicroServicePath = "${EventsConnectionManager.fwsUrl}/library/v1"

        /**
         * Public, unlike most service paths, and the root for every %eventId-scoped EVENTS_
         * endpoint below as well as MEETING_REQUEST_FREE_LOCATION_AVAILABLE_ROOMS.
         */
        val EventsMicroServicePath = "${EventsConnectionManager.fwsUrl}/events/v1/events"

        /**
         * Sibling of the events path under "/events/v1", not nested below "/events".
         */
        private val CommunitySessionsMicroServicePath = "${EventsConnectionManager.fwsUrl}/events/v1/community-sessions"

        private val AffiliatedEventsMicroServicePath = "${EventsConnectionManager.fwsUrl}/events/v1/affiliated-events"

        /**
         * Public and already a complete URL for the current user's flags; no endpoint in this
         * companion builds on it.
         */
        val FlagsMicroServicePath = "${EventsConnectionManager.fwsUrl}/users/v1/user/me/flags"

        private val MatchmakingMicroServicePath = "${EventsConnectionManager.fwsUrl}/recommendations/v1/matchmaking"

        private val NotificationsMicroServicePath = "${EventsConnectionManager.fwsUrl}/notifications/v1"

        /**
         * Nested under the communities service, so with fwsUrl "X" it is
         * "X/communities/v1/projects", which is also the full value of PROJECTS_ENDPOINT.
         */
        private val ProjectsMicroServicePath = "${EventsConnectionManager.fwsUrl}/communities/v1/projects"

        private val TLSearchMicroServicePath = "${EventsConnectionManager.fwsUrl}/search/v1"

        private val ToplinkMicroServicePath = "${EventsConnectionManager.fwsUrl}/toplink/v2/api/v1"

        /**
         * Used unchanged as USER_LOCATION_UPDATE_ENDPOINT; NetworkMapsMicroServicePath is likewise
         * used unchanged as NETWORK_MAPS_ENDPOINT.
         */
        private val LocationUpdateMicroServicePath = "${EventsConnectionManager.fwsUrl}/users/v1/location"

        private val NetworkMapsMicroServicePath = "${EventsConnectionManager.fwsUrl}/users/v1/network"

        /**
         * Shared root for USER_DIGITAL_MEMBER_PERMISSIONS, the USERS_ endpoints,
         * ORGANIZATION_ENDPOINT and the sendbird endpoints.
         */
        private val UsersMicroServicePath = "${EventsConnectionManager.fwsUrl}/users/v1"

        private val CalendarMicroServicePath = "${EventsConnectionManager.fwsUrl}/events/v1/calendar"

        // User
        val USER_DIGITAL_MEMBER_PERMISSIONS = "${UsersMicroServicePath}/user/me/permissions"

        // Authentication
        val AUTHENTICATION_OAUTH2_ENDPOINT = "$AuthenticationMicroServicePath/$Oauth2Token"

        /**
         * Passwordless, verify and single sign-on are sibling segments directly under the
         * authentication root, with no tokens to replace.
         */
        val AUTHENTICATION_PASSWORDLESS_ENDPOINT = "$AuthenticationMicroServicePath/$Passwordless"

        val AUTHENTICATION_VERIFY_ENDPOINT = "$AuthenticationMicroServicePath/$Verify"

        val AUTHENTICATION_SSO_ENDPOINT = "$AuthenticationMicroServicePath/$SingleSignOn"

        // Bilateral meetings
        val BILATERAL_GET_ENDPOINT =
            "${BilateralMeetingMicroServicePath}/%bilateralId"

        /**
         * Extends the bilateral get URL with "/book"; the same %bilateralId token must be replaced
         * in both.
         */
        val BILATERAL_ACCEPT_ENDPOINT =
            "$BilateralMeetingMicroServicePath/%bilateralId/$Book"

        val BILATERAL_RESCHEDULE_ENDPOINT =
            "$BilateralMeetingMicroServicePath/%bilateralId/$Reschedule"

        val BILATERAL_CREATE_BILATERAL_ENDPOINT =
            "$BilateralMeetingMicroServicePath/$Create"

        val BILATERAL_CREATE_BILATERAL_REQUEST_ENDPOINT =
            "$BilateralMeetingMicroServicePath/$MeetingRequest"

        val BILATERAL_CREATE_SIMPLE_REQUEST_ENDPOINT =
            "$BilateralMeetingMicroServicePath/$Request"

        /**
         * Takes three tokens in the order %eventId, %hostId, %guestId; BILATERAL_ROOMS_ENDPOINT
         * below uses the same order under "rooms".
         */
        val BILATERAL_INFO_ENDPOINT =
            "$BilateralMeetingMicroServicePath/$Info/%eventId/%hostId/%guestId"

        val BILATERAL_ROOMS_ENDPOINT =
            "$BilateralMeetingMicroServicePath/$Rooms/%eventId/%hostId/%guestId"

        /**
         * Produces the same string as EVENTS_ROOMS_ENDPOINT, since both join the events path,
         * %eventId and "rooms".
         */
        val MEETING_REQUEST_FREE_LOCATION_AVAILABLE_ROOMS =
            "$EventsMicroServicePath/%eventId/$Rooms"

        // Communities
        val COMMUNITIES_USER_PROJECTS_RECOMMENDED_ENDPOINT =
            "$CommunitiesMicroServicePath/$CommunitiesProjectsRecommended"

        /**
         * Same prefix as the recommended endpoint above without its "/recommended" suffix:
         * ".../communities/v1/users/projects".
         */
        val COMMUNITIES_USER_PROJECTS_ENDPOINT =
            "$CommunitiesMicroServicePath/$CommunitiesProjects"

        val COMMUNITIES_ALL_ENDPOINT =
            "$CommunitiesMicroServicePath/$Communities"

        /**
         * Uses a literal "users" level, giving ".../communities/v1/users/communities" beside the
         * all-communities ".../communities/v1/communities".
         */
        val COMMUNITIES_MINE_ENDPOINT =
            "$CommunitiesMicroServicePath/users/$Communities"

        // Documents
        val DOCUMENTS_GET_ENDPOINT =
            "$DocumentsMicroServicePath/%objectId/$List"

        // Permissions
        val PROJECT_PERMISSIONS_GET_ENDPOINT =
            "$ProjectsMicroServicePath/%objectId/$Permissions"

        /**
         * Shares the %objectId token with the documents and project permissions endpoints, but
         * here it sits after ".../communities/v1/communities/".
         */
        val COMMUNITY_PERMISSIONS_GET_ENDPOINT =
            "$CommunitiesMicroServicePath/$Communities/%objectId/$Permissions"

        // Calendar
        val CALENDAR_SESSIONS_ENDPOINT =
            "$CalendarMicroServicePath/$Sessions/%sessionId"

        /**
         * Adds a literal "status" level after the session id of CALENDAR_SESSIONS_ENDPOINT.
         */
        val CALENDAR_SESSION_STATUS_ENDPOINT =
            "$CalendarMicroServicePath/$Sessions/%sessionId/status"

        // Community Sessions
        val COMMUNITY_SESSION_REGISTER_ENDPOINT =
            "$CommunitySessionsMicroServicePath/%sessionId/invitations"

        // Events
        val EVENTS_CURRENT_ENDPOINT =
            "$EventsMicroServicePath/$CurrentEvent"

        /**
         * Endpoints from here on mostly come in pairs: a collection URL ending after a segment,
         * and an _ACTION_ URL that appends one more id token for a single item.
         */
        val EVENTS_GET_EVENT_ENDPOINT =
            "$EventsMicroServicePath/%eventId"

        val EVENTS_GET_EVENT_STATISTICS =
            "$EventsMicroServicePath/%eventId/statistics"

        val EVENTS_COCHAIRS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Cochairs"

        val EVENTS_LOGISTICS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Logistics"

        val EVENTS_MY_AGENDA_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyAgenda"

        /**
         * Needs both %eventId and %sessionId replaced; the session id follows the two-level
         * "my_agenda/invitations" segment.
         */
        val EVENTS_INVITATION_ACTION_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyAgendaInvitations/%sessionId"

        val EVENTS_PERSONAL_ENTRIES_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyAgendaPersonalEntries"

        val EVENTS_PERSONAL_ENTRY_ACTION_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyAgendaPersonalEntries/%personalEntryId"

        val EVENTS_SELECTIONS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyAgendaSelections"

        val EVENTS_SELECTION_ACTION_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyAgendaSelections/%sessionId"

        val EVENTS_SIGNUPS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyAgendaSignups"

        val EVENTS_SIGNUPS_ACTION_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyAgendaSignups/%sessionId"

        val EVENTS_PROFILE_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyProfile"

        /**
         * Delegates, login delegators and permissions all hang under the event's "my_profile"
         * level.
         */
        val EVENTS_DELEGATES_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyProfile/$Delegates"

        val EVENTS_LOGIN_DELEGATORS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyProfile/$LoginDelegators"

        val EVENTS_PERMISSIONS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyProfile/$Permissions"

        val EVENTS_WATCHLIST_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyWatchlist"

        val EVENTS_WATCHLIST_ACTION_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyWatchlist/%sesionId"

        val EVENTS_SESSION_NOTES_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$SessionNotes"

        val EVENTS_SESSION_NOTE_ACTION_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$SessionNotes/%sessionId"

        val EVENTS_PARTICIPANT_NOTES_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$ParticipantNotes"

        val EVENTS_PARTICIPANT_NOTE_ACTION_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$ParticipantNotes/%participantId"

        val EVENTS_OCCUPANCIES_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$OccupanciesOfficial"

        val EVENTS_ORGANIZATIONS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Organizations"

        val EVENTS_PARTICIPANTS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Participants"

        val EVENTS_PARTNERS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Partners"

        val EVENTS_ROOMS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Rooms"

        val EVENTS_SESSION_PARTICIPANTS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Sessions/%sessionId/$Participants"

        val EVENTS_SESSION_RECOMMENDED_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Sessions/%sessionId/$Recommended"

        /**
         * Organisers, public and private have no %sessionId, unlike the participants and
         * recommended session endpoints just above.
         */
        val EVENTS_SESSION_ORGANISERS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Sessions/$Organisers"

        val EVENTS_SESSION_PUBLIC_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Sessions/$Public"

        val EVENTS_SESSION_PRIVATE_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Sessions/$Private"

        val TOPLINK_RESET_PASSWORD_ENDPOINT =
            "$ToplinkMicroServicePath/$OnboardingPasswordReset"

        /**
         * Extends the reset-password URL with a literal "lr" level and an %authToken token.
         */
        val TOPLINK_SET_PASSWORD_ENDPOINT =
            "$ToplinkMicroServicePath/$OnboardingPasswordReset/lr/%authToken"

        val EVENTS_TRACKS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Tracks"

        val EVENTS_VENUES_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$Venues"

        /**
         * Built straight from fwsUrl instead of the events path, giving
         * "X/events/v1/events_sessions" with no %eventId to replace.
         */
        val EVENTS_SESSIONS_ENDPOINT =
            "${EventsConnectionManager.fwsUrl}/events/v1/events_sessions"

        /**
         * Adds a literal "pending_invitations" level below the event's "my_agenda".
         */
        val EVENTS_PENDING_AGENDA_ITEMS_ENDPOINT =
            "$EventsMicroServicePath/%eventId/$MyAgenda/pending_invitations"

        val MATCHMAKING_ACTIONS_ENDPOINT =
            "$MatchmakingMicroServicePath/$Actions"

        val MATCHMAKING_INSIGHTS_ENDPOINT =
            "$MatchmakingMicroServicePath/$Insights"

        /**
         * Reuses the "my_profile" segment, but under matchmaking and without any event id.
         */
        val MATCHMAKING_PROFILE_BLOCKED_ENDPOINT =
            "$MatchmakingMicroServicePath/$MyProfile/$BlockedPeople"

        val MATCHMAKING_PROFILE_DESCRIPTION_ENDPOINT =
            "$MatchmakingMicroServicePath/$MyProfile/$Description"

        val MATCHMAKING_PROFILE_INTERESTS_ENDPOINT =
            "$MatchmakingMicroServicePath/$MyProfile/$Interests"

        val MATCHMAKING_PROFILE_INTEREST_ACTION_ENDPOINT =
            "$MatchmakingMicroServicePath/$MyProfile/$Interests/%interestId"

        val MATCHMAKING_COMMUNITIES_RECOMMENDED_ENDPOINT =
            "$MatchmakingMicroServicePath/$Communities/$Recommended"

        /**
         * Named as an events endpoint but rooted in matchmaking:
         * "X/recommendations/v1/matchmaking/events/%eventId/participants_met".
         */
        val EVENTS_PARTICIPANTS_MET_ENDPOINT =
            "$MatchmakingMicroServicePath/events/%eventId/$Participants_Met"

        // Notifications
        val NOTIFICATIONS_GET_ENDPOINT =
            "$NotificationsMicroServicePath/$Notification"

        val NOTIFICATIONS_BADGE_COUNT_ENDPOINT =
            "$NotificationsMicroServicePath/$Notification/$BadgeCount"

        /**
         * With fwsUrl "X" this is "X/notifications/v1/notification/badge-count?reset=true".
         */
        val NOTIFICATIONS_RESET_BADGE_COUNT_ENDPOINT =
            "$NotificationsMicroServicePath/$Notification/$ResetBadgeCount"

        /**
         * Sits directly under "/notifications/v1", not below the "notification" level used by the
         * three endpoints above.
         */
        val NOTIFICATIONS_POST_DEVICE_REGISTRATIONS =
            "$NotificationsMicroServicePath/$DeviceRegistrations"

        // Projects
        val PROJECTS_ENDPOINT =
            ProjectsMicroServicePath

        val PROJECTS_GET_PROJECT_ENDPOINT =
            "$ProjectsMicroServicePath/%projectId"

        val PROJECTS_CONTACT_PERSONS_ENDPOINT =
            "$ProjectsMicroServicePath/%projectId/$ContactPersons"

        val PROJECTS_INSIGHTS_ENDPOINT =
            "$ProjectsMicroServicePath/%projectId/$Insights"

        val PROJECTS_MEMBERS_ENDPOINT =
            "$ProjectsMicroServicePath/%projectId/$Members"

        val PROJECTS_ORGANIZATIONS_ENDPOINT =
            "$ProjectsMicroServicePath/%projectId/$Organizations"

        val PROJECTS_OWNERS_ENDPOINT =
            "$ProjectsMicroServicePath/%projectId/$Owners"

        val PROJECTS_SUGGESTED_ENDPOINT =
            "$ProjectsMicroServicePath/%projectId/$Suggested"

        /**
         * Has no %projectId; "related_to_forum" occupies the path level where the other project
         * endpoints put the project id.
         */
        val PROJECTS_FORUM_OWNED_ENDPOINT =
            "$ProjectsMicroServicePath/$RelatedToForum"

        val PROJECTS_NEEDS_ENDPOINT =
            "$ProjectsMicroServicePath/%projectId/$Needs"

        val PROJECTS_ENGAGEMENTS_ENDPOINT =
            "$ProjectsMicroServicePath/%projectId/$Engagements"

        /**
         * Two tokens, %projectId then %engagementId, below the engagements collection.
         */
        val PROJECTS_ENGAGEMENTS_DETAILS_ENDPOINT =
            "$ProjectsMicroServicePath/%projectId/$Engagements/%engagementId"

        /**
         * Built from fwsUrl with a literal "zoom" prefix and no version level; the bilateral join
         * URL below also uses a %sessionId token.
         */
        val ZOOM_SESSION_LINK_ENDPOINT =
            "${EventsConnectionManager.fwsUrl}/zoom/session/%sessionId/link"

        val ZOOM_CHIME_BILATERAL_LINK_ENDPOINT =
            "${EventsConnectionManager.fwsUrl}/zoom/bilateral/%sessionId/join"

        // Search
        val SEARCH_SEARCH_ENDPOINT =
            "$TLSearchMicroServicePath/$Search"

        val SEARCH_TRENDINGS_ENDPOINT =
            "$TLSearchMicroServicePath/$Trendings"

        /**
         * Adds "projects" below the search segment, so it shares the "X/search/v1/search" prefix
         * with SEARCH_SEARCH_ENDPOINT.
         */
        val SEARCH_PROJECTS_ENDPOINT =
            "$TLSearchMicroServicePath/$Search/$Projects"

        // Users
        val USERS_PRIVACY_SETTINGS_ENDPOINT =
            "$UsersMicroServicePath/$PrivacySettings"

        val USERS_IMAGES_ENDPOINT =
            "$UsersMicroServicePath/$Images"

        val USERS_RECIPIENTS_SEARCH_ENDPOINT =
            "$UsersMicroServicePath/$Recipients/$Search"

        /**
         * Must stay above the three endpoints that interpolate it, because companion properties
         * initialize in written order and a later position would make them read it before it is
         * set.
         */
        val USERS_USER_BASE_ENDPOINT =
            "$UsersMicroServicePath/$User"

        /**
         * Shares the level after "/user" with USERS_ME_ENDPOINT and USERS_USER_SEARCH_ENDPOINT,
         * whose literal "me" and "search" occupy the place of %userId.
         */
        val USERS_USER_ENDPOINT =
            "$USERS_USER_BASE_ENDPOINT/%userId"

        val USERS_ME_ENDPOINT =
            "$USERS_USER_BASE_ENDPOINT/$Me"

        val USERS_USER_SEARCH_ENDPOINT =
            "$USERS_USER_BASE_ENDPOINT/$Search"

        val USER_LOCATION_UPDATE_ENDPOINT =
            LocationUpdateMicroServicePath

        val NETWORK_MAPS_ENDPOINT =
            NetworkMapsMicroServicePath

        val ORGANIZATION_ENDPOINT =
            "$UsersMicroServicePath/$Organizations/%organizationId"

        /**
         * Sendbird token and user creation are literal paths under the users service root.
         */
        val SENDBIRD_TOKEN_ENDPOINT =
            "$UsersMicroServicePath/sendbird/token"

        val SENDBIRD_CREATE_USERS_ENDPOINT =
            "$UsersMicroServicePath/sendbird/users"

        /**
         * Uses the affiliated-events root, so %eventId here follows
         * "/events/v1/affiliated-events".
         */
        val EVENTS_GET_AFILIATED_EVENT_DETAILS =
            "$AffiliatedEventsMicroServicePath/%eventId"

        /**
         * Same "zoom/session/%sessionId" prefix as ZOOM_SESSION_LINK_ENDPOINT, ending in
         * "attendance" instead of "link".
         */
        val ZOOM_GET_ATTENDANCE_FOR_SESSION_ID =
            "${EventsConnectionManager.fwsUrl}/zoom/session/%sessionId/attendance"

        /**
         * A literal segment under the authentication root, alongside the single sign-on endpoint.
         */
        val AUTHENTICATION_SALESFORCE_SSO_ENDPOINT =
            "$AuthenticationMicroServicePath/salesforce_id_token"

        /**
         * Adds two literal levels, "sso/sso_redirect", under the authentication root.
         */
        val URL_FOR_ACCESS_SSO_URLS =
            "$AuthenticationMicroServicePath/sso/sso_redirect"
    }
}
