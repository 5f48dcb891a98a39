/*
 * Holds a chat participant's id, display name and avatar address as read-only properties.
 */
package com.galnotro.maa.sendbird.utils

import android.net.Uri

// Participant model class for Sendbird library
class SBParticipant(mId: String, mName: String, mAvatarUrl: String) {

    private var mId: String = mId

    private var mName: String = mName

    private var mAvatarUrl: String = mAvatarUrl

    val id: String get() {
        return mId
    }

    val name: String get() {
        return mName
    }

    /**
     * A new Uri is parsed from the stored string on every read.
     */
    val avatarUrl: Uri get() {
        return Uri.parse(mAvatarUrl)
    }
}
