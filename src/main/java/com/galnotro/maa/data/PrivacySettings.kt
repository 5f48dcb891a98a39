/*
 * Holds a user's privacy and notification choices as plain mutable flags. They cover which contact
 * details and attendance others may see, which in-app notifications appear, and which events send
 * email. Every flag starts false.
 */
package com.galnotro.maa.data

class PrivacySettings {
    var phoneVisible: Boolean = false
    var mobilePhoneVisible: Boolean = false
    var primaryEmailVisible: Boolean = false
    var nationalityVisible: Boolean = false
    var sessionAttendanceVisible: Boolean = false
    var notificationsMessagesVisible: Boolean = false
    var notificationsFollowersVisible: Boolean = false
    var notificationsSessionChangesVisible: Boolean = false
    var notificationsCollaborationVisible: Boolean = false
    var notificationsLikeVisible: Boolean = false
    var emailNotificationsOfNewMessages: Boolean = false
    var emailNotificationsCollaborationVisible: Boolean = false
}
