/*
 * Channel list variant whose inboxType is PRIMARY, built through newInstance.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.os.Bundle

import kotlin.jvm.JvmStatic

class GroupChannelListFragmentPrimary : GroupChannelListFragment() {

    override val inboxType: InboxType get() {
        return InboxType.PRIMARY
    }

    companion object {

        @JvmStatic
        fun newInstance(bundle: Bundle?): GroupChannelListFragmentPrimary {
            val fragment = GroupChannelListFragmentPrimary()
            // The given bundle, possibly null, becomes the fragment's arguments unchanged.
            fragment.arguments = bundle
            return fragment
        }
    }
}
