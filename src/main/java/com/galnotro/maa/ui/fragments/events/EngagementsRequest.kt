/*
 * Fetches a member's engagements from the events service and posts the result to the view model
 * with postValue, which is usable from a background thread.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink

class EngagementsRequest(
    private val memberId: String,
    private val viewModel: MemberDetailFragment.MemberViewModel
) : () -> Unit {
    override fun invoke() {
        val engagements: Toplink.Engagements? = try {
            EventsServiceManager
                .instance
                .getMemberEngagements(memberId)
        } catch (e: Exception) {
            // Errors are logged and turned into a posted null.
            Utils.printStackTrace(e)
            null
        }
        viewModel.ldEngagements.postValue(engagements)
    }
}
