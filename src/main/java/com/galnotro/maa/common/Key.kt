/*
 * Gathers string constants used as storage keys; the shown code uses LANGUAGE as the
 * SharedPreferences key for the chosen language. They sit in the companion object of an interface,
 * so callers read them as Key.X without any instance. The string value, not the constant name, is
 * what gets stored. Changing a value therefore leaves data saved under the old string unreadable.
 */
package com.galnotro.maa.common

interface Key {

    companion object {
        const val SENDBIRD_TOKEN = "sendbird_token"

        const val FORCE_EXCEPTION_ON_ALL_CALLS = "forceExceptionOnAllCalls"

        const val CALENDAR_ALARM = "calendarAlarm"

        const val ME = "me"
        const val PARENT_USER = "parentUser"
        const val USER = "user"
        const val TIMEZONES = "timezones"
        const val TEMP_USER = "tempUser"
        const val PROFILE = "profile"
        const val CURRENT_EVENT = "currentEvent"
        const val CALENDAR_ID = "calendarId"
        const val NETWORK_MAPS_USER_VISIBILITY = "networkMapsUserVisibility"

        const val TOPLINK_PROJECTS = "toplinkProjects"
        const val TOPLINK_PROJECTS_TIME = "toplinkProjectsTime"
        const val TOPLINK_COMMUNITIES = "toplinkCommunities"
        const val TOPLINK_PLATFORMS = "toplinkPlatforms"
        const val TOPLINK_PLATFORMS_TIME = "toplinkPlatformsTime"
        const val TOPLINK_NEWSFEED = "toplinkNewsfeed"
        const val TOPLINK_TRACKS = "toplinkTracks"
        const val TOPLINK_TOPICS = "toplinkTopics"
        const val TOPLINK_MODE = "toplinkMode"
        const val TOPLINK_NOTIFICATIONS = "toplinkNotifications"
        const val TOPLINK_COMPOSER_SETTINGS = "toplinkComposerSettings"
        /**
         * The stored key is the value string as written, so keep its exact spelling and casing
         * when renaming the constant.
         */
        const val TOPLINK_COMPOSER_SETTINGS_REMEMBER_OBJECT_TYPE = "toplinkComposerSettingsREmemberObjectType"

        const val TEMP_PROJECT_NEEDS_KEY = "projectNeeds"
        const val TEMP_PROJECT_NEEDS_OnBehalf_KEY = "projectOnBehalfOf"
        const val TEMP_PROJECT_NEEDS_Project_KEY = "projectIdForNeeds"

        const val AGENDA_LOADED_KEY = "agendaLoadedForCurrentEvent"
        /**
         * This is a plain val rather than const val, so callers read it through the companion
         * instead of having it inlined at compile time. The key string itself is the same either
         * way.
         */
        val PENDING_AGENDA_ITEMS_COUNT: String = "pendingaggdndaitemsCount"

        const val LAST_DELTA_TIME_KEY = "lastDeltaTime"

        /**
         * The value is a phrase with spaces; it still works only as an opaque key and is never
         * parsed.
         */
        const val USER_DIGITAL_MEMBER_PERMISSION = "determine if user is just a digital member"


        const val VERSION_CODE = "versionCode"


        const val LANGUAGE = "language"

        /**
         * Like the other keys, the value spelling must stay as is to keep matching previously
         * stored entries.
         */
        const val TOPLINK_OBJECTS_WHERE_TO_POST = "toplnkObjectsWhereToPost"
        const val TOPLINK_OBJECTS_WHERE_TO_POST_LAST_UPDATE_TIME = "toplnkObjectsWhereToPostLastUpdateTime"

    }
}
