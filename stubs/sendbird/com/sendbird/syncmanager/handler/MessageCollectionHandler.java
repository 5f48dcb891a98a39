// Stand-in for the Sendbird SyncManager, written from the app's calls: changes of a message collection, by the state of the messages.
package com.sendbird.syncmanager.handler;

import com.sendbird.android.BaseMessage;
import com.sendbird.syncmanager.FailedMessageEventActionReason;
import com.sendbird.syncmanager.MessageCollection;
import com.sendbird.syncmanager.MessageEventAction;

import java.util.List;

public interface MessageCollectionHandler {
    void onSucceededMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action);

    void onPendingMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action);

    void onFailedMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action,
                              FailedMessageEventActionReason reason);

    /** Every event above, whatever the state. */
    void onMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action);
}
