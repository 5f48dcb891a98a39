/*
 * Opens a chat with the given members by registering their ids as Sendbird users, then creating a
 * group channel and showing it. The current user is made the channel operator. A null or empty
 * success list, a channel creation error or any thrown exception each end in the same error toast.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelParams
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.groupchannel.GroupChatFragment
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity

class CreateConversationTask(private val contacts: Array<Toplink.Member>?, private val errorCannotCreateConversation: String, private val activity: MainActivity?) : Function0<Unit> {
    override fun invoke() {
        // Null contacts leave the list empty, and null ids are dropped before the service call.
        val emails = ArrayList<String?>()
        contacts?.forEach {
            emails.add(it.id)
        }
        try {
            // The try block only covers this call and the channel request; errors reported later
            // arrive through the callback's e instead.
            val users = EventsServiceManager.instance.createSendbirdUsersWithIds(emails.filterNotNull())
            if (users == null || users.success.isNullOrEmpty()) {
                Utils.logWithToast(errorCannotCreateConversation)
            } else {
                // With distinct set, Sendbird reuses an existing channel with the same members
                // rather than creating a second one.
                val params = GroupChannelParams().setName("").setCoverUrl("").setDistinct(true).setOperatorUserIds(listOf(
                        User.getCurrent()?.id
                )).addUserIds(listOf(*users.success!!))
                GroupChannel.createChannel(params) { groupChannel, e ->
                    if (e != null) {
                        Utils.logWithToast(errorCannotCreateConversation)
                    } else {
                        // The fragment is shown on the UI thread, and nothing is shown if the
                        // activity is null.
                        activity?.runOnUiThread {
                            // The third argument tells the chat fragment whether it is hosted in a
                            // ToplinkActivity.
                            val fragment = GroupChatFragment.newInstance(groupChannel.url, false, (activity is ToplinkActivity), null, null)
                            activity?.showDetail(fragment, false)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utils.logWithToast(errorCannotCreateConversation)
        }
    }
}
