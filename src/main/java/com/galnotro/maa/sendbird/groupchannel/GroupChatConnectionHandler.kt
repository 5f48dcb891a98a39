/*
 * Relays connection manager events to a GroupChatFragment as a connection status; only a finished
 * connection also calls refresh, whether or not it was a reconnect.
 */
package com.galnotro.maa.sendbird.groupchannel

import com.galnotro.maa.sendbird.main.ConnectionManager

class GroupChatConnectionHandler(private val fragment: GroupChatFragment) : ConnectionManager.ConnectionManagementHandler {
    override fun onConnected(reconnect: Boolean) {
        fragment.updateConnectionStatus(GroupChannelListFragment.ConnectionStatus.CONNECTED)
        fragment.refresh()
    }

    override fun onConnectingStarted() {
        fragment.updateConnectionStatus(GroupChannelListFragment.ConnectionStatus.CONNECTING)
    }

    override fun onConnectingFailed() {
        fragment.updateConnectionStatus(GroupChannelListFragment.ConnectionStatus.OFFLINE)
    }

}
