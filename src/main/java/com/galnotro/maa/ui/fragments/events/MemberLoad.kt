/*
 * Loads a member locally and from the events service, posting the cursor and the remote user info
 * to separate view model fields.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbProvider

class MemberLoad(private val memberId: String, private val viewModel: MemberDetailFragment.MemberViewModel) : () -> Unit {
    override fun invoke() {
        try {
            // An empty cursor is closed and not posted, while a non-empty one is posted still
            // open.
            DbProvider
                .getInstance()
                .query(
                    false,
                    "participant",
                    null,
                    "participant_id = ?",
                    arrayOf(memberId),
                    "participant_id", null, null, null
                )
                ?.takeIf {
                    (it.count > 0).also { nonEmpty -> if (!nonEmpty) it.close() }
                }?.run {
                    viewModel.ldCursor.postValue(this)
                }
            EventsServiceManager
                .instance
                .getUserInfo(memberId)
                .run {
                    viewModel.ldMember.postValue(this)
                }
        } catch (e: Exception) {
            // Any exception, local or remote, is only logged, and one in the query also skips the
            // remote fetch.
            Utils.printStackTrace(e)
        }
    }

}
