/*
 * Fetches a member's contributions from the events service and posts them with postValue, which
 * also works off the main thread.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink

class ContributionsRequest(
    private val memberId: String,
    private val viewModel: MemberDetailFragment.MemberViewModel
) : () -> Unit {
    override fun invoke() {
        val contributions: Array<Toplink.Session>? = try {
            EventsServiceManager
                .instance
                .getContributions(memberId)
        } catch (e: Exception) {
            // Any exception is logged and posted as null, so a failure looks the same as no data.
            Utils.printStackTrace(e)
            null
        }
        viewModel.ldContributions.postValue(contributions)
    }
}
