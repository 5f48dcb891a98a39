/*
 * Checks whether a member is in the local followed-participant table and posts true, false or null
 * to the followed flag.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.db.DbProvider

class FollowedQuery(private val memberId: String, private val viewModel: MemberDetailFragment.MemberViewModel) :
    () -> Unit {
    override fun invoke() {
        // null when the query fails or returns no cursor
        val followed: Boolean? = try {
            DbProvider.getInstance().query(
                false,
                "followedParticipant",
                arrayOf("followedParticipant_id"),
                "followedParticipant_id = ?",
                arrayOf(memberId),
                null, null, null, null
            )?.use {
                // This is true only for an open cursor with at least one row, and zero matching
                // rows give false.
                !(it.isClosed || !it.moveToFirst())
            }
        } catch (e: java.lang.Exception) {
            // Query errors are logged and posted as null.
            Utils.printStackTrace(e)
            null
        }
        viewModel.ldFollowed.postValue(followed)
    }
}
