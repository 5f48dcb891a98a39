/*
 * Integer ids for Android LoaderManager loaders, grouped loosely by feature. LoaderManager keys
 * loaders by id within one activity or fragment, so a repeated id there would make calls for one
 * loader act on another. No two constants here share a value. The numbers are not in order and
 * some are skipped, such as 6, 16, 123 and 124.
 */
package com.galnotro.maa.data;

public interface LoaderId {
    /**
     * Interface fields are implicitly public, static and final, so each constant can be read as
     * LoaderId.NAME or used by any implementer.
     */
    static final int DEFAULT = 0;

    static final int ASYNC_LOGIN_USERNAME = 1;
    static final int ASYNC_LOGOUT = 2;
    static final int ASYNC_RESET_PASSWORD = 3;
    static final int ASYNC_CLEAR_CACHE = 4;
    static final int CURSOR_GET_EVENTS = 5;
    /**
     * Listed out of numeric order, since 9 comes before 8 and 7; only the values matter, not their
     * order here.
     */
    static final int ASYNC_GET_NEW_EVENT = 9;
    static final int CURSOR_GET_USER_DETAILS = 8;

    static final int ASYNC_INVITATION_CONFLICT = 7;
    static final int CURSOR_GET_LOGIN_DELEGATORS = 10;
    static final int ASYNC_SWITCH_USER = 11;
    static final int ASYNC_GET_PRIVACY_SETTINGS = 12;
    static final int ASYNC_UPDATE_PRIVACY_SETTINGS = 13;
    static final int ASYNC_DELETE_NOTIFICATION = 14;
    static final int ASYNC_DOWNLOAD_FILE = 15;
    static final int ASYNC_UPDATE_SESSION_NOTE = 17;
    static final int ASYNC_UPDATE_PARTICIPANT_NOTE = 18;
    static final int CURSOR_GET_CALENDARS = 19;
    static final int ASYNC_FOLLOW_UP_URL = 20;

    /**
     * 30 and 31 stand apart from the 1 to 20 group, so new ids can be added to either group
     * without a clash.
     */
    static final int ASYNC_CHANGE_SPOUSE_PASSWORD = 30;
    static final int ASYNC_LOGIN_PASSWORD = 31;

    /**
     * The ASYNC_GET ids from 110 to 131 form one block, leaving 123 and 124 unused.
     */
    static final int ASYNC_GET_EVENT = 110;
    static final int ASYNC_GET_EVENTS = 111;
    static final int ASYNC_GET_OFFICIAL_SESSIONS = 112;
    static final int ASYNC_GET_AGENDA_SELECTIONS = 113;
    static final int ASYNC_GET_AGENDA_INVITATIONS = 114;
    static final int ASYNC_GET_AGENDA_RESPONSABILITIES = 115;
    static final int ASYNC_GET_PERSONAL_ENTRIES = 116;
    static final int ASYNC_GET_PARTICIPANTS = 117;
    static final int ASYNC_GET_ORGANIZATIONS = 118;
    static final int ASYNC_GET_DELEGATES = 119;
    static final int ASYNC_GET_PARTNERS = 120;
    static final int ASYNC_GET_VENUES = 121;
    static final int ASYNC_GET_ROOMS = 122;
    static final int ASYNC_GET_LOGIN_DELEGATORS = 125;
    static final int ASYNC_GET_NOTIFICATIONS = 126;
    static final int ASYNC_GET_DOCUMENTS = 127;
    static final int ASYNC_GET_PERMISSIONS = 128;
    static final int ASYNC_GET_SESSION_NOTES = 129;
    static final int ASYNC_GET_PARTICIPANT_NOTES = 130;
    static final int ASYNC_GET_FOLLOWED_PARTICIPANTS = 131;

    /**
     * When one of these is passed as an OccupancyLoader base, session i gets base plus i. From
     * 2000 that covers 2000 to 2099 for up to 100 sessions before it reaches 2100. 2100 has no
     * higher constant here.
     */
    static final int ASYNC_GET_WHATS_ON_OCCUPANCIES = 2000;
    static final int ASYNC_GET_COMING_UP_OCCUPANCIES = 2100;

    /**
     * 410 sits next to the 400 to 402 ids below but is distinct from them.
     */
    static final int ASYNC_GET_MESSAGE_RECIPIENTS = 410;

    /**
     * 1000 lies below both occupancy bases, so offsets added to 2000 or 2100 cannot reach it.
     */
    static final int CURSOR_GET_SESSIONS_BY_DATE = 1000;

    /**
     * The range from 230 to 263 is split over several groups below and mixes ASYNC_ and CURSOR_
     * names. Each value in it appears once.
     */
    static final int CURSOR_GET_AGENDA_DATES = 242;
    static final int CURSOR_GET_CHECKLIST_DATES = 245;

    static final int CURSOR_GET_DELEGATES = 244;

    static final int ASYNC_INVITATION_ACTION = 243;

    static final int CURSOR_GET_MAIN_VENUE = 281;
    static final int CURSOR_GET_VENUES = 282;
    static final int CURSOR_GET_ROOMS = 283;
    static final int CURSOR_GET_VENUE = 284;
    static final int CURSOR_GET_ROOM = 285;
    static final int CURSOR_GET_VENUE_DETAILS_PAGE = 286;
    static final int CURSOR_GET_VENUE_FLOOR_LEVELS = 287;
    static final int CURSOR_GET_VENUE_ROOMS = 288;
    static final int CURSOR_GET_ROOM_DETAILS_PAGE = 289;
    static final int CURSOR_GET_ROOM_SESSIONS = 290;
    static final int CURSOR_GET_MAP = 291;

    static final int ASYNC_GET_PROGRAMME_FILTERS = 232;
    static final int CURSOR_GET_SESSIONS = 241;
    static final int ASYNC_GET_SESSION_ATTENDEES = 237;
    static final int ASYNC_GET_SESSION_STATUS = 239;
    static final int ASYNC_SESSION_ACTION = 240;
    static final int CURSOR_GET_SESSION_ATTENDEES = 238;

    static final int CURSOR_GET_PROGRAMME_DATES = 230;
    static final int CURSOR_GET_SESSION = 231;
    static final int CURSOR_GET_SESSION_DETAILS_PAGE = 233;
    static final int CURSOR_GET_SESSION_CONTRIBUTORS = 234;
    static final int CURSOR_GET_SESSION_STRUCTURE_PAGE = 235;
    static final int CURSOR_GET_SESSION_RECOMMENDATIONS_PAGE = 236;

    static final int CURSOR_GET_GLOBAL_SEARCH_CATEGORIES = 320;
    static final int CURSOR_GET_GLOBAL_SEARCH_PARTICIPANTS = 321;
    static final int CURSOR_GET_GLOBAL_SEARCH_PROGRAMME = 322;
    static final int CURSOR_GET_GLOBAL_SEARCH_AGENDA = 323;

    static final int CURSOR_GET_PARTICIPANTS = 250;
    static final int CURSOR_GET_PARTICIPANT = 251;
    static final int ASYNC_GET_PARTICIPANT_FILTERS = 252;
    static final int ASYNC_GET_PARTICIPANTS_FILTERS = 253;

    /**
     * Within this group 259 is listed before 256, 254, 255, 257 and 258.
     */
    static final int ASYNC_EXPORT_PARTICIPANT = 259;
    static final int CURSOR_GET_RECOMMENDED_PARTICIPANTS = 256;
    static final int CURSOR_GET_PARTICIPANT_DETAILS_PAGE = 254;
    static final int ASYNC_GET_PARTICIPANT_RECOMMENDATIONS_PAGE = 255;
    static final int ASYNC_STAR_PARTICIPANT = 257;
    static final int CURSOR_GET_PARTICIPANT_IS_FOLLOWED = 258;

    static final int CURSOR_GET_ORGANIZATIONS = 260;
    static final int CURSOR_GET_ORGANIZATION = 261;
    static final int CURSOR_GET_ORGANIZATION_DETAILS_PAGE = 262;
    static final int CURSOR_GET_ORGANIZATION_PARTICIPANTS = 263;

    static final int CURSOR_GET_PARTNERS = 270;
    static final int CURSOR_GET_PARTNER = 271;

    static final int CURSOR_GET_SPOTLIGHT_INFO = 310;
    static final int CURSOR_GET_SPOTLIGHT_LIST = 311;

    static final int CURSOR_GET_LOCATION_PAGES = 280;

    /**
     * The 500 to 540 ids are interleaved across groups: 520 and 530 here, 500 and 510 next, 540
     * later.
     */
    static final int ASYNC_GET_TOPLINK_DISCUSSIONS = 520;
    static final int ASYNC_GET_TOPLINK_RECENT_DISCUSSIONS = 530;

    static final int CURSOR_GET_USER_POSITION_TOPLINK_SETTINGS = 500;
    static final int CURSOR_GET_EVENT_PHOTO_TOPLINK_SETTINGS = 510;

    /**
     * 330 to 333 sit just above the 320 to 323 search ids without overlapping them.
     */
    static final int CURSOR_GET_PERSONAL_ENTRY = 330;
    static final int CURSOR_GET_PERSONAL_ENTRIES_MIN_MAX_DATE = 331;
    static final int ASYNC_POST_PERSONAL_ENTRY = 332;
    static final int ASYNC_DELETE_PERSONAL_ENTRY = 333;

    static final int ASYNC_SEND_MAIL = 540;

    /**
     * 400 to 402 are listed with 246 and 247, which fill the slots just after 245.
     */
    static final int CURSOR_GET_INSIGHT_SESSIONS = 402;
    static final int CURSOR_GET_SESSION_MORE_INFO = 246;
    static final int CURSOR_GET_PARTICIPANT_MORE_INFO = 247;
    static final int CURSOR_GET_SESSION_INSIGHTS = 401;
    static final int CURSOR_GET_DOCUMENTS = 400;

}
