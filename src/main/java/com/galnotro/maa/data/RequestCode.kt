/*
 * Collects the integer codes that tell request and result callbacks apart, grouped by feature.
 * They cover dialogs, pictures and personal entries, runtime permissions in the 1000s, and filters
 * and bilateral meetings in the 2000s. As members of an interface's companion, they are read as
 * RequestCode.NAME.
 */
package com.galnotro.maa.data

interface RequestCode {
    companion object {
        /**
         * NONE and RESULT_CODE_APPLY_NEW_FILTERS share the value 0, so a check against one also
         * matches the other. New codes must avoid values already taken.
         */
        const val NONE = 0
        const val RESULT_CODE_APPLY_NEW_FILTERS = 0
        const val RESULT_CODE_RESET_FILTERS = 1

        const val SYNC_CALENDAR = 100

        const val LOGOUT_CONFIRMATION = 130

        const val CONFIRMATION = 30

        const val DELETE_MESSAGE = 10
        const val POST_MESSAGE = 20

        const val POST_NEW_POINT_OR_EDIT_EXISTING_POINT = 140

        const val SELECT_PICTURE = 150
        const val TAKE_PICTURE = 160

        const val DOWNLOAD_DOCUMENT = 170
        const val CHOOSE_WHERE_TO_POST = 180
        const val NOTIFY_MEMBERS = 190

        const val SUGGEST_OTHER_INSIGHT_AREA_TO_MENTION = 200

        const val RESET_PASSWORD = 90

        const val PERSONAL_ENTRY_START_DATETIME = 50
        const val PERSONAL_ENTRY_END_DATETIME = 60
        const val INVITATION_CONFLICT = 40
        const val POST_PERSONAL_ENTRY = 70
        const val DELETE_PERSONAL_ENTRY = 80

        const val PERMISSION_EXPORT_CONTACTS = 1000
        const val PERMISSION_SYNC_CALENDAR = 1010
        const val PERMISSION_WRITE_EXTERNAL_STORAGE = 1020
        const val PERMISSION_ALLOW_LOCATION = 1033

        const val FILTER_SELECT_NEW_VALUE = 2006
        const val FILTER_SELECT_NEW_MULTIPLE_VALUES = 2007

        const val CREATE_NEW_BILATERAL_SELECT_DELEGATION_MEMBERS = 2005
        const val CREATE_NEW_BILATERAL_SELECT_ROOM = 2004
        const val CREATE_NEW_BILATERAL_MEETING_DATE_AND_TIME = 2003
        const val PROPOSED_NEW_TIME_BILATERAL_MEETING = 2002
        const val DECLINED_BILATERAL_MEETING = 2001
        const val ACCEPTED_BILATERAL_MEETING = 2000
    }
}
