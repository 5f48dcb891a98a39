package com.galnotro.maa.sendbird.utils

import android.net.Uri

// Participant model class for Sendbird library
class SBParticipant(mId: String, mName: String, mAvatarUrl: String) {

    private var mId: String = mId

    private var mName: String = mName

    private var mAvatarUrl: String = mAvatarUrl

    fun getId(): String {
        return mId
    }

    fun getName(): String {
        return mName
    }

    /**
     * Parses the stored string again on every call.
     */
    fun getAvatarUrl(): Uri {
        return Uri.parse(mAvatarUrl)
    }
}
