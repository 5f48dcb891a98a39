// Stand-in for the Sendbird SyncManager, written from the app's calls: which messages a collection holds.
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;

import java.util.List;

public class MessageFilter {
    private final String customType;
    private final List<String> senderUserIds;

    /** A null custom type or sender list matches every message. */
    public MessageFilter(BaseChannel.MessageTypeFilter messageType, String customType, List<String> senderUserIds) {
        this.customType = customType;
        this.senderUserIds = senderUserIds;
    }

    boolean matches(BaseMessage message) {
        String sender = message.getSender() == null ? null : message.getSender().getUserId();
        return (customType == null || customType.equals(message.getCustomType()))
                && (senderUserIds == null || senderUserIds.contains(sender));
    }
}
