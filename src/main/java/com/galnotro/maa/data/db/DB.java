/*
 * Declares the names of the local database's tables and columns as string constants, with one
 * nested interface per table, plus interfaces of the text values that some columns hold. Each
 * table interface gives its name in TABLE_NAME and its columns as strings that start with the
 * table name and an underscore. By extending BaseColumns, each table interface also inherits the
 * _ID and _COUNT names. The runtime-retained ForeignKey annotation marks column constants that
 * point at another table's column, so code reading these fields by reflection can find the link
 * and its cascade flag. Nothing here holds state or runs: the constants are compile-time strings,
 * inlined wherever they are used.
 */
package com.galnotro.maa.data.db;

import android.provider.BaseColumns;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines all tables and their columns in database.
 */
public interface DB {

    // Marks a column as a foreign key referencing a column of another table.
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface ForeignKey {
        /** Foreign table. */
        String table();

        /** Foreign column. */
        String column();

        /** If one to many relationship and the DB table with key should delete
         * related records when main table object is deleted */
        boolean onDeleteCascade() default false;
    }


    /**
     * A top-level constant of DB, reached as DB.ORGANISERS rather than through a table interface,
     * and distinct from Organiser.TABLE_NAME, which is the singular "organiser".
     */
    String ORGANISERS = "organisers";

    /**
     * Columns of the agendaItem table. Every name carries the "agendaItem_" prefix, so these
     * columns stay distinct from Role's, Session's and the other tables' when rows are joined, and
     * a cursor can look each one up by name without aliases.
     */
    interface AgendaItem extends BaseColumns {
        String TABLE_NAME = "agendaItem";

        /**
         * The item's own identifier, separate from the _ID row key inherited from BaseColumns;
         * Role.AGENDA_ITEM_ID's ForeignKey points at this column, not at _ID.
         */
        String ID = "agendaItem_id";
        String WEBCAST_URL = "agendaItem_webcastUrl";
        String EVENT_ID = "agendaItem_eventId";
        String EVENT_NAME = "agendaItem_eventName";
        String EVENT_FORMAT = "agendaItem_eventFormat";
        String RECORD_TYPE = "agendaItem_recordType";
        String EVENT_TIMEZONE_OFFSET = "agendaItem_eventTimezoneOffset";
        String EVENT_TIMEZONE = "agendaItem_eventTimezone";
        String EVENT_START_DATE = "agendaItem_eventStartDate";
        String EVENT_END_DATE = "agendaItem_eventEndDate";
        String PROJECT_ID = "agendaItem_projectId";
        String PROJECT_NAME = "agendaItem_projectName";
        String COMMUNITY_ID = "agendaItem_communityId";
        String COMMUNITY_NAME = "agendaItem_communityName";
        String TYPE = "agendaItem_type";
        String VIRTUAL_SESSION_TYPE = "agendaItem_virtualSessionType";
        String START_DATETIME = "agendaItem_startDatetime";
        String END_DATETIME = "agendaItem_endDatetime";
        String TIMEZONE = "agendaItem_timezone";
        String STATUS = "agendaItem_status";
        String ALL_DAY = "agendaItem_allDay";
        String ENTITY_TYPE = "agendaItem_entityType";
        String NAME = "agendaItem_name";
        String DESCRIPTION = "agendaItem_description";
        String ROOM_ID = "agendaItem_roomId";
        String ROOM_NAME = "agendaItem_roomName";
        String VENUE_NAME = "agendaItem_venueName";
        String FULL_LOCATION = "agendaItem_fullLocation";
        String COUNTRY = "agendaItem_country";
        String TIER = "agendaItem_tier";
        String PARTNER_ORGANIZED = "agendaItem_partnerOrganized";
        String SIGNUP_REQUIRED = "agendaItem_signupRequired";
        /**
         * Unlike the camel-case names around it, this stored name has an inner underscore
         * ("calendar_rsvp"), so hand-written SQL must spell it that way.
         */
        String CALENDAR_RSVP = "agendaItem_calendar_rsvp";

        /**
         * Columns of the role table, the one-to-many child of agendaItem, linked through
         * AGENDA_ITEM_ID. Inside this interface the bare names ID, TYPE, STATUS and TABLE_NAME
         * resolve to Role's own constants, which shadow AgendaItem's.
         */
        interface Role extends BaseColumns {
            String TABLE_NAME = "role";

            String ID = "role_id";
            String CONSTITUENT_ID = "role_constituentId";
            String CONSTITUENT_NAME = "role_constituentName";
            String TYPE = "role_type";
            String STATUS = "role_status";
            String SOURCE = "role_source";
            String BADGE = "role_badge";
            String COLOR = "role_color";
            String MESSAGE = "role_message";

            /**
             * Text values for Role.TYPE, kept with their spaces, hyphen and capitals; a match with
             * String.equals needs the exact spelling.
             */
            interface Type {
                String ADD_TO_AGENDA = "Add to Agenda";
                String SIGNED_UP = "Signed-up";
                String RESERVE_A_SEAT = "Reserve a Seat";
                String SUGGESTION = "Suggestion";
            }

            /**
             * Text values for Role.STATUS, capitalised words stored as written.
             */
            interface Status {
                String INVITED = "Invited";
                String CONFIRMED = "Confirmed";
                String DECLINED = "Declined";
                String CANCELLED = "Cancelled";
                String DELEGATED = "Delegated";

                /**
                 * A two-word value that differs from DECLINED, so a test for DECLINED alone does
                 * not match a row holding this value.
                 */
                String REQUEST_DECLINED = "Request Declined";
                String DELETED = "Deleted";
            }

            /**
             * The annotation names AgendaItem.TABLE_NAME and AgendaItem.ID in qualified form
             * because the bare names here would resolve to Role's own "role" and "role_id". With
             * onDeleteCascade set, it records that role rows go when their agendaItem row is
             * deleted.
             */
            @ForeignKey(table = AgendaItem.TABLE_NAME, column = AgendaItem.ID, onDeleteCascade = true)
            String AGENDA_ITEM_ID = "role_agendaItemId";
        }

        /**
         * Text values nested in AgendaItem beside its ENTITY_TYPE column. Two are capitalised
         * words while PERSONAL_ENTRY is lowercase with an underscore, so the three follow no
         * single case rule and must be matched exactly.
         */
        interface EntityType {
            String SESSION = "Session";
            String BILATERAL = "Bilateral";
            String PERSONAL_ENTRY = "personal_entry";
        }

        /**
         * Text values with a capital and, for HOSTED_BY, a space; matching needs the exact string.
         */
        interface ContributionType {
            String HOSTED_BY = "Hosted by";
            String WITH = "With";
        }
    }

    /**
     * A role of the user in a session of the agenda, with the kind of agenda entry it came from.
     * DbHelper creates no table for it: the agendaSession, agendaRole and personalEntry tables were
     * dropped in version 40.
     */
    interface AgendaRole extends BaseColumns {
        String TABLE_NAME = "agendaRole";

        String ID = "agendaRole_id";
        String STATUS = "agendaRole_status";
        String TYPE = "agendaRole_type";
        String WITH_SPOUSE = "agendaRole_withSpouse";
        String WATCHING = "agendaRole_watching";
        String DELEGATEE = "agendaRole_delegatee";
        String REVISION = "agendaRole_revision";
        String SESSION_ID = "agendaRole_sessionId";
        /**
         * An enum's default toString() returns the constant's name, so the stored text is for
         * example "SIGNUP". Renaming a constant such as RESPONSABILITY changes what is written and
         * leaves rows written earlier with a name that no longer matches, while reordering the
         * constants changes nothing stored.
         */
        String SESSION_TYPE = "agendaRole_sessionType";

        /**
         * Stored in SESSION_TYPE by its toString() name.
         */
        enum SessionType { RESPONSABILITY, INVITATION, SELECTION, SIGNUP, WATCHLIST }
    }

    /**
     * Columns of agendaSession. Like PersonalEntry and Session, it keeps both split DATE,
     * START_TIME and END_TIME columns and full START_DATETIME and END_DATETIME columns, so each
     * form can be read without converting the other.
     */
    interface AgendaSession extends BaseColumns {
        String TABLE_NAME = "agendaSession";

        String ID = "agendaSession_id";
        String NAME = "agendaSession_name";
        String TITLE = "agendaSession_title";
        String DESCRIPTION = "agendaSession_description";
        String DATE = "agendaSession_date";
        String DISPLAY_DATE = "agendaSession_displayDate";
        String START_DATETIME = "agendaSession_startDatetime";
        String END_DATETIME = "agendaSession_endDatetime";
        String START_TIME = "agendaSession_startTime";
        String END_TIME = "agendaSession_endTime";
        String ROOM_ID = "agendaSession_roomId";
        String CANCELLED = "agendaSession_cancelled";
        String FEEDBACK_URL = "agendaSession_feedbackUrl";
        String WEBCAST_URL = "agendaSession_webcastUrl";
        String KEYWORD = "agendaSession_keyword";
        String SESSION_STRUCTURE = "agendaSession_sessionStructure";
    }

    /**
     * Columns of personalEntry: SUBJECT and BODY stand in place of a name and description, with
     * the same date and time columns as AgendaSession.
     */
    interface PersonalEntry extends BaseColumns {
        String TABLE_NAME = "personalEntry";

        String ID = "personalEntry_id";
        String SUBJECT = "personalEntry_subject";
        String BODY = "personalEntry_body";
        String DATE = "personalEntry_date";
        String DISPLAY_DATE = "personalEntry_displayDate";
        String START_DATETIME = "personalEntry_startDatetime";
        String END_DATETIME = "personalEntry_endDatetime";
        String START_TIME = "personalEntry_startTime";
        String END_TIME = "personalEntry_endTime";
    }

    /**
     * Notes that the user wrote on a session or a participant; the spotlight and participant
     * queries left-join them by id.
     */
    interface SessionNote extends BaseColumns {
        String TABLE_NAME = "sessionNote";

        /**
         * The table declares no ID of its own; beyond the inherited _ID, a note is found through
         * this session id.
         */
        String SESSION_ID = "sessionNote_sessionId";
        String NOTE = "sessionNote_note";
    }

    /**
     * The same two-column shape as SessionNote, keyed to a participant instead of a session, with
     * no ID column beyond the inherited _ID.
     */
    interface ParticipantNote extends BaseColumns {
        String TABLE_NAME = "participantNote";

        String PARTICIPANT_ID = "participantNote_participantId";
        String NOTE = "participantNote_note";
    }

    /**
     * Columns of document; URL, FILENAME and EXTENSION are separate columns, so none of them is
     * derived from another inside the database.
     */
    interface Document extends BaseColumns {
        String TABLE_NAME = "document";

        String ID = "document_id";
        String URL = "document_url";
        String EXTENSION = "document_extension";
        String CATEGORY = "document_category";
        String TITLE = "document_title";
        String FILENAME = "document_filename";
        String TYPE = "document_type";
    }

    /**
     * Columns of logistic. It declares no ID column, so rows differ only by the inherited _ID, and
     * SORT is a column of its own because SQL returns rows in no defined order without an ORDER
     * BY.
     */
    interface Logistic extends BaseColumns {
        String TABLE_NAME = "logistic";

        String TEXT = "logistic_text";
        String TITLE = "logistic_title";
        String EVENT = "logistic_event";
        String TARGETED_PLATFORM = "logistic_targetedPlatform";
        String SORT = "logistic_sort";
        String MAPS = "logistic_maps";
    }

    /**
     * Columns of participant, the parent of ParticipantForumNetwork and SocialAccount, whose
     * PARTICIPANT_ID columns point back at ID with cascading deletes. SORT_BY_NAME is a column
     * apart from the name fields, so a sort key can be stored rather than computed in each query.
     */
    interface Participant extends BaseColumns {
        String TABLE_NAME = "participant";

        String ID = "participant_id";
        String FULL_NAME = "participant_fullName";
        String ENGLISH_FULL_NAME = "participant_englishFullName";
        String FIRST_NAME = "participant_firstName";
        String LAST_NAME = "participant_lastName";
        String ORGANIZATION_NAME = "participant_organizationName";
        String ORGANIZATION_TYPE = "participant_organizationType";
        String TOP_LEVEL_ORGANIZATION_ID = "participant_topLevelOrganizationId";
        String ORGANIZATION_ID = "participant_organizationId";
        String POSITION_TITLE = "participant_positionTitle";
        String EMAIL = "participant_email";
        String PHONE = "participant_phone";
        String MOBILE_PHONE = "participant_mobilePhone";
        String COUNTRY_OF_NATIONALITY = "participant_countryOfNationality";
        String IN_BOOKLET = "participant_inBooklet";
        String PUBLIC_FIGURE = "participant_publicFigure";
        String PROFILE = "participant_profile";
        String PHOTO_URL = "participant_photoUrl";
        String THUMBNAIL_URL = "participant_thumbnailUrl";
        String SORT_BY_NAME = "participant_sortByName";
        String REVISION = "participant_revision";

        /**
         * Columns of forumNetwork, joined to participants through ParticipantForumNetwork. Only
         * the link table's PARTICIPANT_ID is annotated, so no cascade is marked from participant
         * to these rows.
         */
        interface ForumNetwork extends BaseColumns {
            String TABLE_NAME = "forumNetwork";

            String ID = "forumNetwork_id";
            String NETWORK = "forumNetwork_network";
            String FORUM_COMMUNITY = "forumNetwork_forumCommunity";
            String PHOTO_URL = "forumNetwork_photoUrl";
            String THUMBNAIL_URL = "forumNetwork_thumbnailUrl";
        }

        interface ParticipantForumNetwork extends BaseColumns {
            String TABLE_NAME = "participantForumNetwork";

            /**
             * Marked to cascade from participant, so link rows follow their participant on delete;
             * FORUM_NETWORK_ID below carries no annotation, so nothing is marked from
             * forumNetwork.
             */
            @ForeignKey(table = Participant.TABLE_NAME, column = Participant.ID, onDeleteCascade = true)
            String PARTICIPANT_ID = "participantForumNetwork_participantId";
            String FORUM_NETWORK_ID = "participantForumNetwork_forumNetworkId";
        }

        /**
         * Network accounts of a participant. The table has no ID column, only the inherited _ID,
         * and is reached through PARTICIPANT_ID, which is marked to cascade.
         */
        interface SocialAccount extends BaseColumns {
            String TABLE_NAME = "socialAccount";

            String NETWORK_NAME = "socialAccount_networkName";
            String ACCOUNT = "socialAccount_account";
            @ForeignKey(table = Participant.TABLE_NAME, column = Participant.ID, onDeleteCascade = true)
            String PARTICIPANT_ID = "socialAccount_participantId";
        }
    }

    /**
     * Link table between organisers and sessions. It is declared before Organiser yet names
     * Organiser's constants, which Java resolves across member types in any order. Only
     * ORGANISER_ID is annotated, unlike PlatformSession, where both sides are.
     */
    interface OrganiserSession extends BaseColumns {
        String TABLE_NAME = "organiserSession";

        @ForeignKey(table = Organiser.TABLE_NAME, column = Organiser.ID, onDeleteCascade = true)
        String ORGANISER_ID = "organiserSession_organiserId";
        String SESSION_ID = "organiserSession_sessionId";
    }

    /**
     * Columns of organiser, the parent of OrganiserSession; the annotation there points at ID, not
     * at _ID.
     */
    interface Organiser extends BaseColumns {
        String TABLE_NAME = "organiser";

        String ID = "organiser_id";
        String NAME = "organiser_name";
        String TYPE = "organiser_type";
        String THUMBNAIL_URL = "organiser_thumbnailUrl";
        String PHOTO_URL = "organiser_photoUrl";
        String REVISION = "organiser_revision";
    }

    /**
     * Link table between platforms and sessions, with both columns marked to cascade, so a link
     * row is marked to go when either its platform or its session is deleted.
     */
    interface PlatformSession extends BaseColumns {
        String TABLE_NAME = "platformSession";

        @ForeignKey(table = Platform.TABLE_NAME, column = Platform.ID, onDeleteCascade = true)
        String PLATFORM_ID = "platformSession_platformId";
        @ForeignKey(table = Session.TABLE_NAME, column = Session.ID, onDeleteCascade = true)
        String SESSION_ID = "platformSession_sessionId";
    }

    /**
     * Columns of platform, the parent of PlatformSession through ID. CREATION_DATE here is stored
     * as "platform_creationDate", in camel case unlike Notification's.
     */
    interface Platform extends BaseColumns {
        String TABLE_NAME = "platform";

        String ID = "platform_id";
        String CREATION_DATE = "platform_creationDate";
        String NAME = "platform_name";
        String DESCRIPTION = "platform_description";
        String THUMBNAIL_URL = "platform_thumbnailUrl";
        String PHOTO_URL = "platform_photoUrl";
        String REVISION = "platform_revision";
        String PUBLISHABLE_NAME = "platform_publishableName";
        String SHORT_NAME = "platform_shortName";
        String TOPLINK_LINK = "platform_toplinkLink";
        String TOPLINK_STATUS_STRING = "platform_toplinkStatusString";
    }

    /**
     * Link table between sessions and tracks; only SESSION_ID is marked to cascade, and TRACK_ID
     * is a plain column with no annotation.
     */
    interface SessionTrack extends BaseColumns {
        String TABLE_NAME = "sessionTrack";

        String TRACK_ID = "sessionTrack_trackId";
        @ForeignKey(table = Session.TABLE_NAME, column = Session.ID, onDeleteCascade = true)
        String SESSION_ID = "sessionTrack_sessionId";
    }

    /**
     * Columns of track, joined to sessions through SessionTrack.TRACK_ID, which carries no
     * ForeignKey annotation.
     */
    interface Track extends BaseColumns {
        String TABLE_NAME = "track";

        String ID = "track_id";
        String SUB_TYPE = "track_subType";
        String TYPE = "track_type";
        String MAIN = "track_main";
        String NAME = "track_name";
        String DESCRIPTION = "track_description";
        String PHOTO_URL = "track_photoUrl";
        String THUMBNAIL_URL = "track_thumbnailUrl";
    }

    /**
     * Columns of session, the widest table here, grouped by the comments below. Several columns
     * repeat AgendaItem's (EVENT_ID, WEBCAST_URL, TIER, PARTNER_ORGANIZED, SIGNUP_REQUIRED and
     * others) under the "session_" prefix, so rows of both tables can sit in one join without name
     * clashes.
     */
    interface Session extends BaseColumns {
        String TABLE_NAME = "session";

        // Details
        String ID = "session_id";
        String RECORD_TYPE = "session_recordType";
        String EVENT_ID = "session_eventId";
        String EVENT_NAME = "session_eventName";
        String EVENT_FORMAT = "session_eventFormat";
        String EVENT_TIMEZONE = "session_eventTimezone";
        String EVENT_TIMEZONE_OFFSET = "session_eventTimezoneOffset";
        String PROGRAMME_NAME = "session_programmeName";
        String DATE = "session_date";
        String NAME = "session_name";
        String TITLE = "session_title";
        String ENGLISH_NAME = "session_englishName";
        String TYPE = "session_type";
        String WEBCAST_URL = "session_webcastUrl";
        String VIDEO_URL = "session_videoUrl";
        String IS_LIVE = "session_isLive";
        String START_DATETIME = "session_startDatetime";
        String END_DATETIME = "session_endDatetime";
        String START_TIME = "session_startTime";
        String END_TIME = "session_endTime";
        /**
         * Session keeps both event-level and session-level time zone columns (EVENT_TIMEZONE,
         * TIMEZONE and the two offsets), each stored separately, so one does not overwrite the
         * other.
         */
        String TIMEZONE = "session_timezone";
        String TIMEZONE_OFFSET = "session_timezoneOffset";
        String DISPLAY_DATE = "session_displayDate";
        String VIRTUAL_SESSION_TYPE = "session_virtualSessionType";

        // Location
        String ROOM_ID = "session_roomId";
        String FULL_LOCATION = "session_fullLocation";

        String SIGNUP_REQUIRED = "session_signupRequired";
        String CAPACITY = "session_capacity";
        String CANCELLED = "session_cancelled";
        String SHOW_ATTENDEES = "session_showAttendees";
        String CURRENCY_ISO_CODE = "session_currencyIsoCode";
        String FEE = "session_fee";
        String PREPARATORY_DISCUSSION_DURATION_IN_MINUTES = "session_preparatoryDiscussionDurationInMinutes";
        String FEEDBACK_URL = "session_feedbackUrl";
        String STATUS_URL = "session_statusUrl";
        String VOTING_URL = "session_votingUrl";
        String INTERPRETATION = "session_interpretation";
        String PRESS_ALLOWED = "session_pressAllowed";
        String SPOUSE_ALLOWED = "session_spouseAllowed";
        String TIER = "session_tier";
        String ONLINE_VOTING = "session_onlineVoting";
        String PARTNER_ORGANIZED = "session_partnerOrganized";
        String WITH_MEAL = "session_withMeal";
        String PREPARATORY_DISCUSSION = "session_preparatoryDiscussion";
        String TOPLINK_LIBRARY = "session_toplinkLibrary";
        String KEYWORD = "session_keyword";
        /**
         * The contact person is stored flat in these session columns beside CONTACT_ID, with no
         * ForeignKey annotation, so the contact's name, email and picture can be read from the
         * session row alone.
         */
        String CONTACT_ID = "session_contactId";
        String CONTACT_FULL_NAME = "session_contactFullName";
        String CONTACT_FIRST_NAME = "session_contactFirstName";
        String CONTACT_LAST_NAME = "session_contactLastName";
        String CONTACT_EMAIL = "session_contactEmail";
        String CONTACT_PHOTO_URL = "session_contactPhotoUrl";
        String CONTACT_THUMBNAIL_URL = "session_contactThumbnailUrl";
        String CONTACT_MOBILE_DEVICE = "session_contactMobileDevice";
        String CONTACT_ELIGIBLE_FOR_AFFILIATED_SESSIONS = "session_contactEligibleForAffiliatedSessions";

        //Details
        String STRUCTURE_OBJECTIVE = "session_structureObjective";
        String STRUCTURE_CONTEXT = "session_structureContext";
        String STRUCTURE_DETAILS = "session_structureDetails";
        String DESCRIPTION = "session_description";
        String THUMBNAIL_URL = "session_thumbnailUrl";
        String PHOTO_URL = "session_photoUrl";
        String REVISION = "session_revision";

        /**
         * Child rows of a session with their own ID. Neither Topic.SESSION_ID nor
         * Contribution.SESSION_ID is annotated, so no cascade from session is marked for them,
         * unlike SessionTrack and PlatformSession.
         */
        interface Topic extends BaseColumns {
            String TABLE_NAME = "topic";

            String ID = "topic_id";
            String NAME = "topic_name";
            String SESSION_ID = "topic_sessionId";
        }

        /**
         * Contributions of participants to a session. The participant's name, photo and
         * organization are stored beside PARTICIPANT_ID, so a list can be shown without a join.
         * The stored PHOTO_URL name ends in "photoURL", with a capital URL, unlike "photoUrl"
         * elsewhere.
         */
        interface Contribution extends BaseColumns {
            String TABLE_NAME = "contribution";

            String SESSION_ID = "contribution_sessionId";
            String PARTICIPANT_NAME = "contribution_participantName";
            String PARTICIPANT_ID = "contribution_participantId";
            String TYPE = "contribution_type";
            String PHOTO_URL = "contribution_photoURL";
            String POSITION = "contribution_position";
            String ORGANIZATION_ID = "contribution_organizationId";
            String ORGANIZATION_NAME = "contribution_organizationName";
        }

        /**
         * Known text values for Session.TYPE, lowercase with spaces. TRANSFORMATION_MAP keeps
         * "MAP" in capitals and ONE_ON_ONE uses hyphens, so a case-sensitive match must use these
         * exact strings.
         */
        interface Type {
            String ARENA_SESSION = "arena session";
            String BREAKFAST = "breakfast";
            String BRUNCH = "brunch";
            String BUFFET = "buffet";
            String CLOSING_PLENARY = "closing plenary";
            String COCKTAIL = "cocktail";
            String COMMUNITY_DINNER = "community dinner";
            String COMMUNITY_LUNCH = "community lunch";
            String DEBATE = "debate";
            String DINNER = "dinner";
            String EXHIBIT = "exhibit";
            String EXPERIENCE = "experience";
            String GOVERNORS_BREAKFAST = "governors breakfast";
            String GOVERNORS_DINNER = "governors dinner";
            String GOVERNORS_LUNCH = "governors lunch";
            String GOVERNORS_RECEPTION = "governors reception";
            String INDUSTRY_PARTNERS_BREAKFAST = "industry partners breakfast";
            String INDUSTRY_PARTNERS_DINNER = "industry partners dinner";
            String INDUSTRY_PARTNERS_LUNCH = "industry partners lunch";
            String INDUSTRY_PARTNERS_RECEPTION = "industry partners reception";
            String INTERACTIVE_DINNER_SESSION = "interactive dinner session";
            String INTERACTIVE_LUNCH_SESSION = "interactive lunch session";
            String INTERACTIVE_SESSION = "interactive session";
            String ISSUE_BRIEFING = "issue briefing";
            String LUNCH = "lunch";
            String MEAL = "meal";
            String OPENING_PLENARY = "opening plenary";
            String PLENARY_SESSION = "plenary session";
            String RECEPTION = "reception";
            String SCREENING = "screening";
            String TELEVISED_SESSION = "televised session";
            String THINKING_AHEAD = "thinking ahead";
            String WORKING_SESSION = "working session";
            String WORKSPACE = "workspace";

            /**
             * The set goes on below the blank line; several names differ from their values, for
             * example BRAINSTORMING holds "brainstorming session".
             */
            String BETAZONE = "betazone";
            String IDEASLAB = "ideaslab";
            String TRANSFORMATION_HUB = "transformation hub";
            String TRANSFORMATION_MAP = "transformation MAP";
            String ONE_ON_ONE = "one-on-one";
            String WORKSTUDIO = "workstudio";
            String LUNCHEON = "luncheon";
            String WORKSHOP = "workshop";
            String BRAINSTORMING = "brainstorming session";
            String DEBRIEFING_SESSION = "debriefing session";
            String FORUM_DEBATE = "forum debate";
        }
    }

    /**
     * Columns of followedParticipant. FollowerParticipant below has the same 18 column names under
     * a different prefix, so a column added to one table has no counterpart in the other until it
     * is added there too.
     */
    interface FollowedParticipant extends BaseColumns {
        String TABLE_NAME = "followedParticipant";

        String ID = "followedParticipant_id";
        String FIRST_NAME = "followedParticipant_firstName";
        String LAST_NAME = "followedParticipant_lastName";
        String FULL_NAME = "followedParticipant_fullName";
        String BIRTH_DATE = "followedParticipant_birthDate";
        String MOBILE_DEVICE = "followedParticipant_mobileDevice";
        String PROFILE = "followedParticipant_profile";
        String POSITION_TITLE = "followedParticipant_positionTitle";
        String ORGANIZATION_NAME = "followedParticipant_organizationName";
        String ORGANIZATION_TYPE = "followedParticipant_organizationType";
        String ORGANIZATION_COUNTRY = "followedParticipant_organizationCountry";
        String ORGANIZATION_ID = "followedParticipant_organizationId";
        String TOP_LEVEL_ORGANIZATION_ID = "followedParticipant_topLevelOrganizationId";
        String PHOTO_URL = "followedParticipant_photoUrl";
        String THUMBNAIL_URL = "followedParticipant_thumbnailUrl";
        String MOBILE_PHONE = "followedParticipant_mobilePhone";
        String PHONE = "followedParticipant_phone";
        String TOPLINK_APP_GRANTED = "followedParticipant_toplinkAppGranted";

    }

    /**
     * The same 18 fields as FollowedParticipant, prefixed "followerParticipant_"; the prefixes
     * keep the two tables' columns distinct when both appear in one query.
     */
    interface FollowerParticipant extends BaseColumns {
        String TABLE_NAME = "followerParticipant";

        String ID = "followerParticipant_id";
        String FIRST_NAME = "followerParticipant_firstName";
        String LAST_NAME = "followerParticipant_lastName";
        String FULL_NAME = "followerParticipant_fullName";
        String BIRTH_DATE = "followerParticipant_birthDate";
        String MOBILE_DEVICE = "followerParticipant_mobileDevice";
        String PROFILE = "followerParticipant_profile";
        String POSITION_TITLE = "followerParticipant_positionTitle";
        String ORGANIZATION_NAME = "followerParticipant_organizationName";
        String ORGANIZATION_TYPE = "followerParticipant_organizationType";
        String ORGANIZATION_COUNTRY = "followerParticipant_organizationCountry";
        String ORGANIZATION_ID = "followerParticipant_organizationId";
        String TOP_LEVEL_ORGANIZATION_ID = "followerParticipant_topLevelOrganizationId";
        String PHOTO_URL = "followerParticipant_photoUrl";
        String THUMBNAIL_URL = "followerParticipant_thumbnailUrl";
        String MOBILE_PHONE = "followerParticipant_mobilePhone";
        String PHONE = "followerParticipant_phone";
        String TOPLINK_APP_GRANTED = "followerParticipant_toplinkAppGranted";

    }

    /**
     * Columns of organization. TOP_LEVEL_ORGANIZATION_ID also appears in Participant and in both
     * follow tables, and SORT_BY_NAME matches the stored sort column of Participant and Partner.
     */
    interface Organization extends BaseColumns {
        String TABLE_NAME = "organization";

        String ID = "organization_id";
        String NAME = "organization_name";
        String COMMON_NAME = "organization_commonName";
        String SECTOR = "organization_sector";
        String ORGANIZATION_TYPE = "organization_organizationType";
        String CITY = "organization_city";
        String ZIP_CODE = "organization_zipCode";
        String COUNTRY = "organization_country";
        String PHONE = "organization_phone";
        String EMAIL = "organization_email";
        String WEBSITE = "organization_website";
        String PO_BOX = "organization_poBox";
        String TOP_LEVEL_ORGANIZATION_ID = "organization_topLevelOrganizationId";
        String PROFILE = "organization_profile";
        String ADDRESS = "organization_address";
        String REVISION = "organization_revision";
        String SORT_BY_NAME = "organization_sortByName";

        interface OrganizationType {
        }
    }

    /**
     * Columns of partner, with the same name, picture, revision and sort columns as Organization
     * and Participant use, plus ENGAGEMENT_TYPE of its own.
     */
    interface Partner extends BaseColumns {
        String TABLE_NAME = "partner";

        String ID = "partner_id";
        String NAME = "partner_name";
        String COMMON_NAME = "partner_commonName";
        String PROFILE = "partner_profile";
        String PHOTO_URL = "partner_photoUrl";
        String THUMBNAIL_URL = "partner_thumbnailUrl";
        String REVISION = "partner_revision";
        String ENGAGEMENT_TYPE = "partner_engagementType";
        String SORT_BY_NAME = "partner_sortByName";
    }

    /**
     * Columns of delegate: only name, picture and revision columns, with no organization or
     * contact fields.
     */
    interface Delegate extends BaseColumns {
        String TABLE_NAME = "delegate";

        String ID = "delegate_id";
        String FULL_NAME = "delegate_fullName";
        String FIRST_NAME = "delegate_firstName";
        String LAST_NAME = "delegate_lastName";
        String PHOTO_URL = "delegate_photoUrl";
        String THUMBNAIL_URL = "delegate_thumbnailUrl";
        String REVISION = "delegate_revision";
    }

    /**
     * Columns of venue, the parent of FloorLevel, whose VENUE_ID is marked to cascade. The Java
     * name PRIMARY matches an SQL keyword, but the stored name is "venue_primary", so it needs no
     * quoting.
     */
    interface Venue extends BaseColumns {
        String TABLE_NAME = "venue";

        String ID = "venue_id";
        String NAME = "venue_name";
        String LONGITUDE = "venue_longitude";
        String LATITUDE = "venue_latitude";
        String PRIMARY = "venue_primary";
        String REVISION = "venue_revision";
    }

    interface FloorLevel extends BaseColumns {
        String TABLE_NAME = "floorLevel";

        String ID = "floorLevel_id";
        @ForeignKey(table = Venue.TABLE_NAME, column = Venue.ID, onDeleteCascade = true)
        String VENUE_ID = "floorLevel_venueId";
        String NAME = "floorLevel_name";
        String LEVEL = "floorLevel_level";
        String IMAGE_URL = "floorLevel_imageUrl";
        /**
         * The Java name DEFAULT is an SQL keyword, but the stored name "floorLevel_default" is
         * not, so SQL can use it unquoted.
         */
        String DEFAULT = "floorLevel_default";
    }

    /**
     * Columns of room. Room.VENUE_ID has no ForeignKey annotation, unlike FloorLevel.VENUE_ID, so
     * a cascade from venue is marked only for floor levels.
     */
    interface Room extends BaseColumns {
        String TABLE_NAME = "room";

        String ID = "room_id";
        String NAME = "room_name";
        String VENUE_ID = "room_venueId";
        String MAP_URL = "room_mapUrl";
        String REVISION = "room_revision";
    }

    /**
     * Login profiles of different user types.
     */
    interface LoginDelegator extends BaseColumns {
        String TABLE_NAME = "loginDelegator";

        String ID = "loginDelegator_id";
        String TYPE = "loginDelegator_type";
        String USERNAME = "loginDelegator_username";
        String REVISION = "loginDelegator_revision";
        String FIRST_NAME = "loginDelegator_firstName";
        String LAST_NAME = "loginDelegator_lastName";
        String EMAIL = "loginDelegator_email";
        String PHOTO_URL = "loginDelegator_photoUrl";
        String THUMBNAIL_URL = "loginDelegator_thumbnailUrl";
        String FULL_NAME = "loginDelegator_fullName";
    }

    /**
     * Columns of notification. CREATION_DATE is stored as "notification_creation_date" with
     * underscores, while Platform's is camel case, so SQL must use each exact string.
     */
    interface Notification extends BaseColumns {
        String TABLE_NAME = "notification";

        String ID = "notification_id";
        String CREATION_DATE = "notification_creation_date";
        String MESSAGE = "notification_message";
        String ACKNOWLEDGED = "notification_acknowledged";
    }

    interface Message extends BaseColumns {
        String TABLE_NAME = "message";

        String ID = "message_id";
        String THREAD_ID = "message_threadId";
        String PARTICIPANT_ID = "message_participantId";
        /**
         * FROM and READ are SQL keywords only as Java names; the stored names carry the "message_"
         * prefix, so they can appear unquoted in SQL.
         */
        String FROM = "message_from";
        String SUBJECT = "message_subject";
        String BODY = "message_body";
        String FOLDER_NAME = "message_folderName";
        String READ = "message_read";
        String SEND_DATETIME = "message_sendDatetime";
    }

    /**
     * Columns of user: the same id, full name, picture and revision set as Delegate, without first
     * and last names.
     */
    interface User extends BaseColumns {
        String TABLE_NAME = "user";

        String ID = "user_id";
        String FULL_NAME = "user_fullName";
        String REVISION = "user_revision";
        String THUMBNAIL_URL = "user_thumbnailUrl";
        String PHOTO_URL = "user_photoUrl";
    }

    /**
     * Columns of layerConversation, the parent of LayerConversationParticipant and LayerMessage,
     * whose CONVERSATION_ID columns are both marked to cascade from ID. DISTINCT is an SQL keyword
     * only as the Java name; the stored name is prefixed.
     */
    interface LayerConversation extends BaseColumns {
        String TABLE_NAME = "layerConversation";

        String ID = "layerConversation_id";
        String URL = "layerConversation_url";
        String LAST_MESSAGE_ID = "layerConversation_lastMessageId";
        String UNREAD_MESSAGE_COUNT = "layerConversation_unreadMessageCount";
        String MESSAGES_URL = "layerConversation_messagesUrl";
        String CREATED_AT = "layerConversation_createdAt";
        String DISTINCT = "layerConversation_distinct";
    }

    /**
     * Join table between LayerConversation and its participants.
     */
    interface LayerConversationParticipant extends BaseColumns {
        String TABLE_NAME = "layerConversationParticipant";

        @ForeignKey(table = LayerConversation.TABLE_NAME, column = LayerConversation.ID, onDeleteCascade = true)
        String CONVERSATION_ID = "layerConversationParticipant_conversationId";

        /**
         * Not annotated, so no link to a participant table is marked; only the conversation side
         * cascades.
         */
        String PARTICIPANT_ID = "layerConversationParticipant_participantId";
    }

    /**
     * Columns of layerMessage, the child of LayerConversation and the parent of LayerMessagePart.
     * It stores both CONVERSATION_ID and CONVERSATION_URL, so the conversation can be found by
     * either value.
     */
    interface LayerMessage extends BaseColumns {
        String TABLE_NAME = "layerMessage";

        String ID = "layerMessage_id";

        @ForeignKey(table = LayerConversation.TABLE_NAME, column = LayerConversation.ID, onDeleteCascade = true)
        String CONVERSATION_ID = "layerMessage_conversationId";
        String CONVERSATION_URL = "layerMessage_conversationUrl";
        String URL = "layerMessage_url";

        String IS_UNREAD = "layerMessage_isUnread";
        String SENT_AT = "layerMessage_sentAt";
        String RECEIVED_AT = "layerMessage_receivedAt";
        String RECEIPTS_URL = "layerMessage_receiptsUrl";

        String POSITION = "layerMessage_position";

        String SENDER_ID = "layerMessage_senderId";
        String NOTIFICATION = "layerMessage_notification";
    }

    /**
     * Parts of a message, marked to cascade from LayerMessage.ID. Since LayerMessage is itself
     * marked to cascade from LayerConversation, the markings chain from conversation to message to
     * part.
     */
    interface LayerMessagePart extends BaseColumns {
        String TABLE_NAME = "layerMessagePart";

        String ID = "layerMessagePart_id";

        @ForeignKey(table = LayerMessage.TABLE_NAME, column = LayerMessage.ID, onDeleteCascade = true)
        String MESSAGE_ID = "layerMessagePart_messageId";
        String MIME_TYPE = "layerMessagePart_mimeType";
        String CONTENT_ID = "layerMessagePart_contentId";
        String BODY = "layerMessagePart_body";
        String ENCODING = "layerMessagePart_encoding";

        /**
         * Text values for MIME_TYPE in type/subtype form; IMAGE and VIDEO each name one subtype,
         * jpeg and mp4, so a part with another subtype matches neither.
         */
        interface MimeType {
            String TEXT = "text/plain";
            String IMAGE = "image/jpeg";
            String LOCATION = "location/coordinate";
            String VIDEO = "video/mp4";
        }
    }

    /**
     * Columns of layerContent. No column here or in LayerMessagePart carries a ForeignKey
     * annotation linking the two, so no cascade is marked between them.
     */
    interface LayerContent extends BaseColumns {
        String TABLE_NAME = "layerContent";

        String ID = "layerContent_id";
        String DOWNLOAD_URL = "layerContent_downloadUrl";
        String REFRESH_URL = "layerContent_refreshUrl";
        String SIZE = "layerContent_size";
        String EXPIRATION = "layerContent_expiration";
    }

}
