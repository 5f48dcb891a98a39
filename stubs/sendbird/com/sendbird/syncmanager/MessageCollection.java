// Stand-in for the Sendbird SyncManager, written from the app's calls: the messages of a channel
// around a starting time, fetched page by page in either direction, with the messages still being
// sent (pending) and those that failed. Events are posted to the main Looper.
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.UserMessage;
import com.sendbird.syncmanager.handler.CompletionHandler;
import com.sendbird.syncmanager.handler.FetchCompletionHandler;
import com.sendbird.syncmanager.handler.MessageCollectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageCollection {

    public enum Direction { PREVIOUS, NEXT }

    public interface MessageCollectionCreateHandler {
        void onResult(MessageCollection collection, SendBirdException e);
    }

    private static final int PAGE_SIZE = 30;

    private final GroupChannel channel;
    private final MessageFilter filter;
    private final String handlerId = "SyncManager.MessageCollection." + System.identityHashCode(this);
    private MessageCollectionHandler handler;
    /** PREVIOUS reads messages sent at or before this time, NEXT those sent after the other. */
    private long previousFrom;
    private long nextFrom;
    /** Ids of the sent messages handed over. */
    private final Set<Long> succeeded = new HashSet<>();
    /** Messages being sent and failed messages handed over, by request id. */
    private final Map<String, BaseMessage> pending = new LinkedHashMap<>();
    private final Map<String, BaseMessage> failed = new LinkedHashMap<>();
    private boolean removed;

    public MessageCollection(GroupChannel channel, MessageFilter filter, long startingPoint) {
        this.channel = channel;
        this.filter = filter;
        this.previousFrom = startingPoint;
        this.nextFrom = startingPoint;
        SendBird.addChannelHandler(handlerId, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel c, BaseMessage message) {
                if (c.getUrl().equals(channel.getUrl()) && filter.matches(message) && succeeded.add(message.getMessageId())) {
                    send(EventKind.SUCCEEDED, message, MessageEventAction.INSERT, null);
                }
            }
        });
    }

    public static void create(String channelUrl, MessageFilter filter, long startingPoint, MessageCollectionCreateHandler handler) {
        GroupChannel.getChannel(channelUrl, (channel, e) ->
                handler.onResult(e == null ? new MessageCollection(channel, filter, startingPoint) : null, e));
    }

    public GroupChannel getChannel() {
        return channel;
    }

    public void setCollectionHandler(MessageCollectionHandler handler) {
        this.handler = handler;
    }

    public int getMessageCount() {
        return succeeded.size() + pending.size() + failed.size();
    }

    /** Loads the next page of sent messages in the direction and hands the new ones over. */
    public void fetchSucceededMessages(Direction direction, FetchCompletionHandler completion) {
        boolean previous = direction == Direction.PREVIOUS;
        // In this stub each page is read from the server through the channel. The SyncManager
        // instead reads messages from its local database and syncs that store with the server.
        channel.getPreviousAndNextMessagesByTimestamp(previous ? previousFrom : nextFrom,
                previous ? PAGE_SIZE : 0, previous ? 0 : PAGE_SIZE, (messages, e) -> {
                    if (e == null && !removed) {
                        if (!messages.isEmpty()) {
                            if (previous) {
                                previousFrom = messages.get(0).getCreatedAt() - 1;
                            } else {
                                nextFrom = messages.get(messages.size() - 1).getCreatedAt();
                            }
                        }
                        List<BaseMessage> added = new ArrayList<>();
                        for (BaseMessage m : messages) {
                            if (filter.matches(m) && succeeded.add(m.getMessageId())) {
                                added.add(m);
                            }
                        }
                        send(EventKind.SUCCEEDED, added, MessageEventAction.INSERT, null);
                    }
                    if (completion != null) {
                        boolean hasMore = e == null && messages.size() == PAGE_SIZE;
                        SendBirdSyncManager.getInstance().dispatch(() -> completion.onCompleted(hasMore, e));
                    }
                });
    }

    /** Hands over the channel's messages that failed to send. */
    public void fetchFailedMessages(CompletionHandler completion) {
        List<BaseMessage> added = new ArrayList<>();
        // In this stub the failed messages come from a list held in memory, so they last only as
        // long as the process. The SyncManager keeps them in its local database.
        for (BaseMessage m : SendBirdSyncManager.getInstance().failedMessages(channel.getUrl())) {
            if (!failed.containsKey(requestId(m))) {
                failed.put(requestId(m), m);
                added.add(m);
            }
        }
        send(EventKind.FAILED, added, MessageEventAction.INSERT, null);
        if (completion != null) {
            SendBirdSyncManager.getInstance().dispatch(() -> completion.onCompleted(null));
        }
    }

    /** Adds a message: a pending one while it is sent, a sent one once the send succeeded. */
    public void appendMessage(BaseMessage message) {
        if (message == null || removed) {
            return;
        }
        switch (message.getSendingStatus()) {
            case PENDING:
                pending.put(requestId(message), message);
                send(EventKind.PENDING, message, MessageEventAction.INSERT, null);
                break;
            case FAILED:
                handleSendMessageResponse(message, new SendBirdException("Message failed.", 800200));
                break;
            default:
                handleSendMessageResponse(message, null);
        }
    }

    /**
     * Moves a message that was sent or resent to its final state: sent, failed, or failed again
     * on resending.
     */
    public void handleSendMessageResponse(BaseMessage message, SendBirdException e) {
        if (message == null || removed) {
            return;
        }
        String requestId = requestId(message);
        removePending(requestId);
        if (e == null) {
            removeFailed(requestId);
            if (filter.matches(message) && succeeded.add(message.getMessageId())) {
                send(EventKind.SUCCEEDED, message, MessageEventAction.INSERT, null);
            }
        } else if (failed.containsKey(requestId)) {
            send(EventKind.FAILED, failed.get(requestId), MessageEventAction.UPDATE, FailedMessageEventActionReason.UPDATE_RESEND_FAILED);
        } else {
            failed.put(requestId, message);
            SendBirdSyncManager.getInstance().setFailed(message, true);
            send(EventKind.FAILED, message, MessageEventAction.INSERT, null);
        }
    }

    public void updateMessage(BaseMessage message) {
        if (message != null && !removed && succeeded.contains(message.getMessageId())) {
            send(EventKind.SUCCEEDED, message, MessageEventAction.UPDATE, null);
        }
    }

    /** Takes a message out of the collection, whatever its state; a failed one is forgotten. */
    public void deleteMessage(BaseMessage message) {
        if (message == null || removed) {
            return;
        }
        String requestId = requestId(message);
        removePending(requestId);
        removeFailed(requestId);
        if (message.getMessageId() != 0 && succeeded.remove(message.getMessageId())) {
            send(EventKind.SUCCEEDED, message, MessageEventAction.REMOVE, null);
        }
    }

    private void removePending(String requestId) {
        BaseMessage was = pending.remove(requestId);
        if (was != null) {
            send(EventKind.PENDING, was, MessageEventAction.REMOVE, null);
        }
    }

    private void removeFailed(String requestId) {
        BaseMessage was = failed.remove(requestId);
        if (was != null) {
            SendBirdSyncManager.getInstance().setFailed(was, false);
            send(EventKind.FAILED, was, MessageEventAction.REMOVE, null);
        }
    }

    public void remove() {
        removed = true;
        handler = null;
        SendBird.removeChannelHandler(handlerId);
    }

    private enum EventKind { SUCCEEDED, PENDING, FAILED }

    private void send(EventKind kind, BaseMessage message, MessageEventAction action, FailedMessageEventActionReason reason) {
        send(kind, Collections.singletonList(message), action, reason);
    }

    private void send(EventKind kind, List<BaseMessage> messages, MessageEventAction action, FailedMessageEventActionReason reason) {
        if (messages.isEmpty()) {
            return;
        }
        final List<BaseMessage> list = new ArrayList<>(messages);
        SendBirdSyncManager.getInstance().dispatch(() -> {
            MessageCollectionHandler h = handler;
            if (h == null || removed) {
                return;
            }
            switch (kind) {
                case SUCCEEDED:
                    h.onSucceededMessageEvent(this, list, action);
                    break;
                case PENDING:
                    h.onPendingMessageEvent(this, list, action);
                    break;
                default:
                    h.onFailedMessageEvent(this, list, action, reason);
            }
            h.onMessageEvent(this, list, action);
        });
    }

    private static String requestId(BaseMessage m) {
        return m instanceof UserMessage ? ((UserMessage) m).getRequestId()
                : m instanceof FileMessage ? ((FileMessage) m).getRequestId() : String.valueOf(m.getMessageId());
    }
}
