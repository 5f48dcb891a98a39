/*
 * Starts a group chat with the given members. It first has EventsServiceManager create Sendbird
 * users for the members' non-null ids. It then creates a GroupChannel with the ids that succeeded,
 * with the current user as operator, and opens GroupChatFragment on the UI thread once the channel
 * exists. Null contacts, no successful ids, a thrown exception and a channel error all end in the
 * same long toast.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.widget.Toast

import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelParams
import com.galnotro.maa.App
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.groupchannel.GroupChatFragment
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity

class NavigateToMessageTask(private val contacts: Array<Toplink.Member>?,
                                    private val errorCannotCreateConversation: String,
                                    private val activity: MainActivity?): () -> Unit {
    override fun invoke() {
        try {
            val result = contacts?.let { members ->
                EventsServiceManager.instance.createSendbirdUsersWithIds(members.mapNotNull { it.id })
            }
            // The chat goes ahead only when result.success holds at least one id, and otherwise
            // control falls to the run block below.
            contacts.takeIf {
                !result?.success.isNullOrEmpty()
            }?.let {
                // The channel is distinct, so Sendbird gives back an existing channel with the
                // same members rather than making a new one.
                GroupChannel.createChannel(
                        GroupChannelParams()
                                .setName("")
                                .setCoverUrl("")
                                .setOperatorUserIds(listOf(User.current?.id))
                                .setDistinct(true)
                                .addUserIds(listOf(*result?.success!!))
                ) { channel, e ->
                    if (e != null) {
                        Toast.makeText(App.instance, errorCannotCreateConversation, Toast.LENGTH_LONG).show()
                    } else {
                        // The fragment switch runs on the UI thread, and the third argument is
                        // true only when the host is a ToplinkActivity.
                        activity?.runOnUiThread {
                            activity.showDetail(GroupChatFragment.newInstance(channel.url, false, activity is ToplinkActivity, null, null), false)
                        }
                    }
                }
            }?:kotlin.run {
                Toast.makeText(App.instance, errorCannotCreateConversation, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(App.instance, errorCannotCreateConversation, Toast.LENGTH_LONG).show()
        }
    }
}
