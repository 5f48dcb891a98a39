/*
 * Channel list variant whose inboxType is ALL; newInstance returns a new instance and does not set
 * any arguments.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.os.Bundle

import kotlin.jvm.JvmStatic

class GroupChannelListFragmentAll : GroupChannelListFragment() {

    override val inboxType: InboxType get() {
        return InboxType.ALL
    }

    companion object {

        @JvmStatic
        fun newInstance(bundle: Bundle?): GroupChannelListFragmentAll {
            return GroupChannelListFragmentAll()
        }
    }
}
