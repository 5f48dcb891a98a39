/*
 * Turns chat users into SBParticipant objects by looking up rows in the local database's user
 * table by user_id. A single lookup returns null when the id is null or no row matches, and the
 * list conversion drops such users.
 */
package com.galnotro.maa.sendbird.utils

import com.sendbird.android.User
import com.galnotro.maa.data.db.DbProvider

import java.util.ArrayList

object SBParticipantProvider {

    fun getParticipant(userId: String?): SBParticipant? {
        if (userId == null) {
            return null
        }
        val columns = arrayOf("user_id", "user_fullName", "user_thumbnailUrl")
        val args = arrayOf(userId)
        // Only the first matching row is used, and the cursor is closed on both the found and
        // not-found paths.
        val c = DbProvider.getInstance().query(false, "user", columns, "user_id = ?", args, null, null, null, null)
        if (c != null && c.moveToFirst()) {
            val participantId = c.getString(c.getColumnIndex("user_id"))
            val fullName = c.getString(c.getColumnIndex("user_fullName"))
            val thumbUrlStr = c.getString(c.getColumnIndex("user_thumbnailUrl"))
            c.close()
            // A NULL in any of the three columns makes the !! operator throw.
            return SBParticipant(participantId!!, fullName!!, thumbUrlStr!!)
        }
        c?.close()
        return null
    }

    fun getParticipantsForSBMembers(memberList: List<User>): List<SBParticipant> {
        val participantList = ArrayList<SBParticipant>()
        // Kept members stay in input order; each member costs one database query.
        memberList.forEach {
            val participant = getParticipant(it.userId)
            if (participant != null) {
                participantList.add(participant)
            }
        }
        return participantList
    }
}
