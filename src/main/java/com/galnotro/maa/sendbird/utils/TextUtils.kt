package com.galnotro.maa.sendbird.utils

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird

/**
 * Text helpers for chat screens.
 */
object TextUtils {

    /**
     * A channel titled after its other members, by the names the app knows them by (falling back
     * to their chat nickname), joined with commas. "No members" when the user is alone in it.
     */
    fun getGroupChannelTitle(channel: GroupChannel): String {
        val myUserId = SendBird.getCurrentUser()?.userId
        val names = channel.members
            .filter { it.userId != myUserId }
            .map { member -> SBParticipantProvider.getParticipant(member.userId)?.name ?: member.nickname }
        return if (names.isEmpty()) "No members" else names.joinToString(", ")
    }
}
