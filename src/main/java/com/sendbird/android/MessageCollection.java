/*
 * MessageCollection keeps an in-memory, time-sorted window of one group channel's messages around
 * a starting timestamp and reports every change in it to a single MessageCollectionHandler.
 * initialize must run first. It fills the window from the local cache and then from the API on the
 * single `worker` thread, and it sets hasPrevious, hasNext and the synced range. After that,
 * loadPrevious and loadNext page outward from the window's ends. Real-time channel events, local
 * send-state changes, changelogs and gap fills all pass through upsertMessagesToCache, which uses
 * oldestSyncedTs and latestSyncedTs (the span known to match the server) to decide whether a
 * message is added, updated or removed. On reconnect, checkHugeGapAndFillGap fills the span
 * between the synced range and the cached ends on its own workers. dispose shuts the workers down
 * and drops the handler.
 */
package com.sendbird.android;

import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.MessageCollectionHandler;
import com.sendbird.android.handlers.MessageCollectionInitHandler;
import com.sendbird.android.handlers.MessageCollectionInitPolicy;
import com.sendbird.android.handlers.MessageContext;
import com.sendbird.android.handlers.RemoveAllFailedMessagesHandler;
import com.sendbird.android.handlers.RemoveFailedMessagesHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.repository.RepositoryMessageLoadResult;
import com.sendbird.android.utils.AtomicLongEx;
import com.sendbird.android.utils.ListExtensionsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;

/**
 * It contains a list of BaseMessage, fires several message-related events,
 * and simplifies the process to handle the difference between expected and actual result cases of the corresponding message data.<br><br>
 *
 * A MessageCollection for the corresponding group channel instance is built with a {@link MessageListParams MessageListParams} instance.
 */
public final class MessageCollection extends BaseCollection {
    private final GroupChannel channel;
    private final MessageListParams params;
    /**
     * Timestamp the window is anchored on; the Builder leaves it at Long.MAX_VALUE unless
     * setStartingPoint is called, and the constructor treats Long.MAX_VALUE as "start at the
     * newest" and 0 as "start at the oldest".
     */
    private final long startingPoint;

    /**
     * Each handler id carries this instance's identity hash, so two collections open on the same
     * channel register and remove their own listeners without replacing each other's.
     */
    private final String MESSAGE_COLLECTION_CHANNEL_HANDLER_ID = "MESSAGE_COLLECTION_CHANNEL_HANDLER_ID_" + System.identityHashCode(this);
    private final String MESSAGE_LIFECYCLE_HANDLER_ID = "COLLECTION_MESSAGE_LIFECYCLE_HANDLER_ID_" + System.identityHashCode(this);
    private final String LOCAL_MESSAGE_HANDLER_ID = "COLLECTION_LOCAL_MESSAGE_HANDLER_ID_" + System.identityHashCode(this);

    private final MessageRepository repository;
    /**
     * The window of succeeded messages; it is sorted descending when params ask for reverse order,
     * otherwise ascending.
     */
    private final SortedMessageList cachedMessages;
    /**
     * The synced range starts empty (oldest at Long.MAX_VALUE, latest at 0), and
     * setIfSmaller/setIfBigger only ever widen it from there.
     */
    private final AtomicLongEx oldestSyncedTs = new AtomicLongEx(Long.MAX_VALUE);
    private final AtomicLongEx latestSyncedTs = new AtomicLongEx(0L);
    /**
     * While true, messages added by events and sends also push latestSyncedTs forward;
     * onReconnectStarted clears it and a completed gap fill sets it again.
     */
    private final AtomicBoolean concatEventMessageTs = new AtomicBoolean();

    /**
     * Each executor runs one task at a time; initialize, loadNext, loadPrevious, poll updates and
     * failed-message removal are serialized on `worker`, while the forward fill, backward fill and
     * huge-gap check each run on their own thread in parallel with it.
     */
    private final CancelableExecutorService worker = CancelableExecutorService.Companion.newSingleThreadExecutor();
    private final CancelableExecutorService fillNextGapWorker = CancelableExecutorService.Companion.newSingleThreadExecutor();
    private final CancelableExecutorService fillPreviousGapWorker = CancelableExecutorService.Companion.newSingleThreadExecutor();
    private final CancelableExecutorService hugeGapDetectWorker = CancelableExecutorService.Companion.newSingleThreadExecutor();

    /**
     * Volatile because worker threads write these flags while the UI thread and event callbacks
     * read them.
     */
    private volatile boolean hasPrevious;
    private volatile boolean hasNext;
    private MessageCollectionHandler handler;
    /**
     * Changelog token kept between requestChangeLogs calls; invalidateToken resets it to null so
     * the next request falls back to getDefaultTimestamp.
     */
    String lastSyncedToken;

    /**
     * With the default starting point Long.MAX_VALUE, hasNext is false and the synced range stays
     * empty (oldest MAX, latest 0); with a starting point of 1000, hasNext is true and both ends
     * become 1000; with 0, hasNext is true and the range again stays empty.
     */
    private MessageCollection(@NonNull GroupChannel channel, @NonNull MessageListParams params, @NonNull Bundle bundle) {
        this.channel = channel;
        this.params = params;
        this.repository = new MessageRepository(channel, params);
        this.startingPoint = bundle.getLong("KEY_MESSAGE_STARTING_POINT", Long.MAX_VALUE);
        this.cachedMessages = new SortedMessageList(params.shouldReverse() ? SortOrder.DESC : SortOrder.ASC);
        this.hasPrevious = true;
        this.hasNext = !(startingPoint == Long.MAX_VALUE);

        oldestSyncedTs.set(startingPoint == 0 ? Long.MAX_VALUE : startingPoint);
        latestSyncedTs.set(startingPoint == Long.MAX_VALUE ? 0 : startingPoint);

        // Listeners are live from construction, but every notify path drops non-local events until
        // the collection is live, so nothing reaches the handler before initialize.
        registerEventHandler();
        setCollectionLifecycle(CollectionLifecycle.CREATED);
        MessageSyncManager.INSTANCE.runFirst(channel);
    }

    /**
     * Throws only when initialization has not started and the lifecycle is CREATED or DISPOSED;
     * the worker tasks of removeFailedMessages and removeAllFailedMessages call it to recheck
     * state after being queued.
     */
    private void throwIfNotInitializeStarted() throws SendBirdException {
        CollectionLifecycle collectionLifecycle = getCollectionLifecycle();

        if (!collectionLifecycle.initializeStarted$sendbird_release()) {
            switch (collectionLifecycle) {
                case CREATED:
                    throw new SendBirdException("Collection has not been initialized.", 800100);
                case DISPOSED:
                    throw new SendBirdException("Collection has been disposed.", 800600);
            }
        }
    }

    /**
     * Registers three listeners under this instance's ids: a channel handler for reaction, thread
     * and poll events, a local message handler for pending, failed and sent transitions, and a
     * lifecycle handler for message updates; unregisterEventHandler removes the same three.
     */
    @Override
    void registerEventHandler() {
        super.registerEventHandler();

        EventController
            .getInstance()
            .addInternalChannelHandler(MESSAGE_COLLECTION_CHANNEL_HANDLER_ID,
                new SendBird.ChannelHandler() {
                    @Override
                    public void onMessageReceived(@NonNull BaseChannel channel, @NonNull BaseMessage message) {
                    }

                    @Override
                    public void onReactionUpdated(@NonNull BaseChannel channel, @NonNull ReactionEvent event) {
                        // Events for other channels, or arriving before the collection is live or
                        // after dispose, are ignored.
                        if (!isCurrentChannel(channel.getUrl())) return;
                        if (!isLive()) return;

                        // Only a message already in the window is changed; a reaction on a message
                        // that is not loaded is dropped.
                        BaseMessage message = cachedMessages.get(event.getMessageId());
                        if (message == null) return;

                        // applyReactionEvent reports whether the message changed, so an event that
                        // changes nothing produces no update callback.
                        if (message.applyReactionEvent(event)) {
                            MessageCollection.this.onMessagesUpdated(CollectionEventSource.EVENT_REACTION_UPDATED, (GroupChannel) channel, Collections.singletonList(message));
                        }
                    }

                    @Override
                    public void onThreadInfoUpdated(@NonNull BaseChannel channel, @NonNull ThreadInfoUpdateEvent event) {
                        if (!isCurrentChannel(channel.getUrl())) return;
                        if (!isLive()) return;

                        BaseMessage message = cachedMessages.get(event.getTargetMessageId());
                        if (message == null) return;

                        if (message.applyThreadInfoUpdateEvent(event)) {
                            MessageCollection.this.onMessagesUpdated(CollectionEventSource.EVENT_THREAD_INFO_UPDATED, (GroupChannel) channel, Collections.singletonList(message));
                        }
                    }

                    @Override
                    public void onPollUpdated(@NonNull final PollUpdateEvent event) {
                        if (!isCurrentChannel(channel.getUrl())) return;
                        if (!isLive()) return;

                        // Runs on `worker` because it scans the window and reads the poll store,
                        // then posts the result to the UI thread; an empty result list produces no
                        // callbacks further down.
                        worker.submit(new Runnable() {
                            @Override
                            public void run() {
                                List<BaseMessage> messages = getMessagesWithPoll(event.getPoll().getId());
                                Poll poll = PollDataSource.INSTANCE.get(event.getPoll().getId());
                                final List<BaseMessage> updatedMessages = new ArrayList<>();

                                // If the poll store holds the poll, every window message carrying
                                // it gets that Poll and all of them are reported; otherwise the
                                // event is applied to each message and only those it changed are
                                // reported.
                                if (poll != null) {
                                    for (BaseMessage message : messages) {
                                        ((UserMessage) message).setPoll(poll);
                                    }
                                    updatedMessages.addAll(messages);
                                } else {
                                    for (BaseMessage message : messages) {
                                        final UserMessage poolMessage = (UserMessage) message;
                                        if (poolMessage.applyPollUpdateEvent(event)) {
                                            updatedMessages.add(poolMessage);
                                        }
                                    }
                                }
                                SendBird.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageCollection.this.onMessagesUpdated(CollectionEventSource.EVENT_POLL_UPDATED, channel, updatedMessages);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onPollVoted(@NonNull final PollVoteEvent event) {
                        if (!isCurrentChannel(channel.getUrl())) return;
                        if (!isLive()) return;
                        // Vote events are skipped unless the params ask for poll details.
                        if (!params.getMessagePayloadFilter().shouldIncludePollDetails()) return;

                        worker.submit(new Runnable() {
                            @Override
                            public void run() {
                                List<BaseMessage> messages = getMessagesWithPoll(event.getPollId());
                                Poll poll = PollDataSource.INSTANCE.get(event.getPollId());
                                final List<BaseMessage> updatedMessages = new ArrayList<>();

                                // The stored poll replaces the message's poll only when it has
                                // details; otherwise the vote is applied to each message directly.
                                if (poll != null && poll.getDetails() != null) {
                                    for (BaseMessage message : messages) {
                                        ((UserMessage) message).setPoll(poll);
                                    }
                                    updatedMessages.addAll(messages);
                                } else {
                                    for (BaseMessage message : messages) {
                                        final UserMessage poolMessage = (UserMessage) message;
                                        if (poolMessage.applyPollVoteEvent(event)) {
                                            updatedMessages.add(poolMessage);
                                        }
                                    }
                                }

                                SendBird.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageCollection.this.onMessagesUpdated(CollectionEventSource.EVENT_POLL_VOTED, channel, updatedMessages);
                                    }
                                });

                            }
                        });
                    }
                });

        MessageDataSource
            .getInstance()
            .addLocalMessageHandler(LOCAL_MESSAGE_HANDLER_ID, new MessageDataSource.LocalMessageHandler() {
                @Override
                public void onUpsert(@NonNull final MessageUpsertResult result) {
                    // Handles local send-state transitions for this collection's channel; the
                    // first switch notifies the handler, and the second refreshes the pending and
                    // failed views the transition touched.
                    Logger.d("upsert result: %s", result.toString());

                    final BaseMessage upsertedMessage = result.getUpsertedMessage();
                    final BaseMessage deletedMessage = result.getDeletedMessage();

                    if (!isCurrentChannel(upsertedMessage.getChannelUrl())) {
                        Logger.d(
                            "doesn't belong to current channel. current: %s, upserted channel: %s",
                            channel.getUrl(),
                            upsertedMessage.getChannelUrl()
                        );
                        return;
                    }

                    // NOTHING means the upsert changed no state, so there is nothing to report.
                    if (result.getType() == MessageUpsertResult.UpsertType.NOTHING) {
                        Logger.d("result type NOTHING");
                        return;
                    }

                    // Messages excluded by the params, such as another message type or reply mode,
                    // never reach the handler.
                    if (!params.belongsTo(upsertedMessage)) {
                        Logger.d("message doesn't belong to param");
                        return;
                    }

                    final List<BaseMessage> upsertAsList = Collections.singletonList(upsertedMessage);
                    switch (result.getType()) {
                        case PENDING_CREATED:
                            // A reply is announced only after its parent message has been looked
                            // up and attached on the worker thread.
                            if (upsertedMessage.getParentMessageId() > 0) {
                                applyParentMessageAndNotify(upsertedMessage);
                            } else {
                                notifyMessageAdded(CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED, upsertAsList);
                            }
                            break;
                        case PENDING_TO_FAILED:
                            // Reported only when the upsert also carries the message it replaced.
                            if (deletedMessage != null) {
                                notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_FAILED, upsertAsList);
                            }
                            break;
                        case FAILED_TO_PENDING:
                            notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_RESEND_STARTED, upsertAsList);
                            break;
                        case FAILED_TO_SUCCEEDED:
                        case PENDING_TO_SUCCEEDED:
                            // When the window reaches the newest message, the sent message is
                            // inserted directly and reported only if it was new; if event
                            // concatenation is on, it also extends latestSyncedTs.
                            if (!hasNext) {
                                List<BaseMessage> inserted = cachedMessages.insertAllIfNotExist(upsertAsList);

                                if (inserted.size() >= 1) {
                                    if (concatEventMessageTs.get()) {
                                        latestSyncedTs.setIfBigger(inserted.get(0).getCreatedAt());
                                    }
                                    notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, inserted);
                                }
                            } else if (deletedMessage != null) {
                                loadNext(new BaseChannel.GetMessagesHandler() {
                                    @Override
                                    public void onResult(List<BaseMessage> list, SendBirdException e) {
                                        if (cachedMessages.contains(upsertedMessage)) {
                                            latestSyncedTs.setIfBigger(upsertedMessage.getCreatedAt());
                                            notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertAsList);
                                        } else {
                                            notifyMessageDeleted(CollectionEventSource.EVENT_MESSAGE_SENT, Collections.singletonList(deletedMessage));
                                        }
                                    }
                                });
                            }
                            break;
                    }

                    switch (result.getType()) {
                        case PENDING_CREATED:
                        case PENDING_TO_SUCCEEDED:
                            refreshPendingLiveData();
                            break;
                        case FAILED_TO_PENDING:
                        case PENDING_TO_FAILED:
                            refreshPendingLiveData();
                            refreshFailedLiveData();
                            break;
                        case FAILED_TO_SUCCEEDED:
                            refreshFailedLiveData();
                            break;
                    }
                }

                @Override
                public void onCancelled(@NonNull final BaseMessage baseMessage) {
                    if (!isCurrentChannel(baseMessage.getChannelUrl())) {
                        return;
                    }
                    notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_CANCELED, Collections.singletonList(baseMessage));
                    refreshPendingLiveData();
                }
            });

        EventController
            .getInstance()
            .addMessageLifecycleHandler(MESSAGE_LIFECYCLE_HANDLER_ID, new MessageLifecycleEventHandler() {
                @Override
                public void onUpdated(@NonNull BaseChannel baseChannel, @NonNull final BaseMessage baseMessage) {
                    // Only group-channel updates are handled; they go through the same upsert path
                    // as other events.
                    if (!(baseChannel instanceof GroupChannel)) return;
                    MessageCollection.this.onMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED, (GroupChannel) baseChannel, Collections.singletonList(baseMessage));
                }

                @Override
                public void onSent(@NonNull BaseChannel baseChannel, @NonNull BaseMessage baseMessage) {
                }
            });
    }

    /**
     * Looks for the parent first in the window, then in the local database when local caching is
     * on, and attaches it if found. The reply is announced on the UI thread either way, so it
     * still appears when no parent is found.
     */
    private void applyParentMessageAndNotify(@NonNull final BaseMessage childMessage) {
        Logger.d("messageId: %s, parentMessageId: %s", childMessage.getMessageId(), childMessage.getParentMessageId());
        worker.submit(new Runnable() {
            @Override
            public void run() {
                BaseMessage parentMessage = cachedMessages.get(childMessage.getParentMessageId());
                Logger.d("parent from mem: %s", parentMessage == null ? null : parentMessage.getMessage());
                if (parentMessage == null && SendBird.isUsingLocalCaching()) {
                    parentMessage = MessageDataSource.getInstance().getMessage(childMessage.getParentMessageId());
                    Logger.d("parent from db: %s", parentMessage == null ? null : parentMessage.getMessage());
                }

                if (parentMessage != null) {
                    childMessage.applyParentMessage(parentMessage);
                }

                SendBird.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyMessageAdded(CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED, Collections.singletonList(childMessage));
                    }
                });
            }
        });
    }


    /**
     * Reads pending messages from the data source on every call and sorts them with getComparator,
     * so their order follows the window's direction; the caller gets an unmodifiable copy.
     */
    @NonNull
    private List<BaseMessage> readOnlyPendingMessages() {
        List<BaseMessage> messages = MessageDataSource.getInstance().loadPendingMessages(channel);

        // Sort
        List<BaseMessage> newList = new ArrayList<>(messages);
        Collections.sort(newList, getComparator());

        return Collections.unmodifiableList(newList);
    }

    /**
     * Same as the pending variant, for messages whose send failed.
     */
    @NonNull
    private List<BaseMessage> readOnlyFailedMessages() {
        List<BaseMessage> messages = MessageDataSource.getInstance().loadFailedMessages(channel);

        // Sort
        List<BaseMessage> newList = new ArrayList<>(messages);
        Collections.sort(newList, getComparator());

        return Collections.unmodifiableList(newList);
    }

    @Override
    void unregisterEventHandler() {
        super.unregisterEventHandler();
        EventController.getInstance().removeInternalChannelHandler(MESSAGE_COLLECTION_CHANNEL_HANDLER_ID);
        EventController.getInstance().removeMessageLifecycleHandler(MESSAGE_LIFECYCLE_HANDLER_ID);
        MessageDataSource.getInstance().removeLocalMessageHandler(LOCAL_MESSAGE_HANDLER_ID);
    }

    /**
     * Sets a {@link MessageCollectionHandler MessageCollectionHandler} triggered from a collection.
     *
     * @param handler The event handler of {@link MessageCollectionHandler MessageCollectionHandler}.
     */
    public void setMessageCollectionHandler(@Nullable MessageCollectionHandler handler) {
        // After dispose the handler stays null, so a disposed collection cannot regain a handler.
        if (isDisposed()) {
            Logger.w("MessageCollectionHandler is not set because collection has been disposed");
            return;
        }

        this.handler = handler;
    }

    /**
     * Compares createdAt directly rather than subtracting, so two long timestamps cannot overflow
     * an int. For example, m1 at 100 and m2 at 200 gives -1, or 1 when params ask for reverse
     * order; equal timestamps give 0.
     */
    public Comparator<BaseMessage> getComparator() {
        return new Comparator<BaseMessage>() {
            @Override
            public int compare(@NonNull BaseMessage m1, @NonNull BaseMessage m2) {
                long m1CreatedAt = m1.getCreatedAt();
                long m2CreatedAt = m2.getCreatedAt();
                int compare = m1CreatedAt < m2CreatedAt ? -1 : (m1CreatedAt == m2CreatedAt ? 0 : 1);

                return params.shouldReverse() ? -compare : compare;
            }
        };
    }

    /**
     * Disposes all data and message loading operations.
     *
     * @see BaseCollection#dispose()
     */
    @Override
    public void dispose() {
        // Held under lifecycleLock so dispose does not interleave with other lifecycle changes
        // guarded by that lock.
        synchronized (lifecycleLock) {
            Logger.i(">> MessageCollection::dispose()");
            super.dispose();
            // The channel is disposed in the sync manager and then handed back to it.
            MessageSyncManager.INSTANCE.dispose(channel);
            MessageSyncManager.INSTANCE.add(Collections.singletonList(channel));
            // shutdownNow stops queued tasks and interrupts running ones on all four workers; the
            // fill methods then see isEnabled false and submit nothing more.
            worker.shutdownNow();
            fillNextGapWorker.shutdownNow();
            fillPreviousGapWorker.shutdownNow();
            hugeGapDetectWorker.shutdownNow();
            repository.dispose();
            // Clearing the flags makes later loadNext and loadPrevious calls take their
            // immediate-callback path, and the null handler silences callbacks still queued on the
            // UI thread.
            hasNext = false;
            hasPrevious = false;
            handler = null;
        }
    }

    /**
     * Gets successfully sent messages existing inside the MessageCollection.
     */
    @NonNull
    public List<BaseMessage> getSucceededMessages() {
        // Returns an empty list until the cache stage of initialize has finished, and a copy of
        // the window after that.
        if (!getCollectionLifecycle().initializeCache$sendbird_release()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }

        return cachedMessages.copyToList();
    }

    /**
     * To retrieve the starting point of the current collection.
     */
    public long getStartingPoint() {
        return startingPoint;
    }

    /**
     * Checks if channel is same.
     *
     * @param channelUrl to check
     * @return true if it is
     */
    private boolean isCurrentChannel(@NonNull String channelUrl) {
        // Compares URLs with the bound channel; channelUrl must be non-null because equals is
        // called on it.
        return this.channel != null && channelUrl.equals(channel.getUrl());
    }

    @Override
    protected void onReconnectStarted() {
        // Stops event messages from extending latestSyncedTs, since messages missed while
        // disconnected could leave a hole below them; gap filling sets the flag again.
        concatEventMessageTs.set(false);
    }

    @Override
    protected void onReconnected() {
        // Reconnection triggers the full recheck: channel state, changelogs and gaps.
        checkChanges();
    }

    /**
     * Matches only UserMessages whose poll id equals pollId; other message types never match.
     */
    private List<BaseMessage> getMessagesWithPoll(final long pollId) {
        return cachedMessages.filter(new Function1<BaseMessage, Boolean>() {
            @Override
            public Boolean invoke(BaseMessage baseMessage) {
                if (baseMessage instanceof UserMessage) {
                    UserMessage userMessage = (UserMessage) baseMessage;
                    return userMessage.getPoll() != null && userMessage.getPoll().getId() == pollId;
                }
                return false;
            }
        });
    }

    /**
     * If the current user is no longer a joined member, the channel is reported deleted and no
     * sync runs.
     */
    private void checkChanges() {
        Logger.d(">> MessageCollection::checkChanges(), memberState: %s", channel.getMyMemberState());
        if (channel.getMyMemberState() != Member.MemberState.JOINED) {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, channel.getUrl());
                }
            });
            return;
        }

        // Refetches the channel without using the cache. Either of two specific server error codes
        // is reported as deletion and other errors are ignored; on success, a member state of NONE
        // on the held channel is reported as deletion and anything else as an update.
        GroupChannel.getChannelWithoutCacheInternal(channel.getUrl(), new GroupChannel.GroupChannelGetHandler() {
            @Override
            public void onResult(GroupChannel channel, SendBirdException e) {
                if (e != null) {
                    Logger.d(">> MessageCollection::checkChanges(). e: %s", e.getCode());
                    switch (e.getCode()) {
                        case 400108:
                        case 400201:
                            notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, MessageCollection.this.channel.getUrl());
                    }
                } else {
                    if (MessageCollection.this.channel.getMyMemberState() == Member.MemberState.NONE) {
                        notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, MessageCollection.this.channel.getUrl());
                    } else notifyChannelUpdated(CollectionEventSource.CHANNEL_CHANGELOG, MessageCollection.this.channel);
                }
            }
        });
        // These run right after the fetch starts, without waiting for its result.
        MessageSyncManager.INSTANCE.runFirst(channel);
        requestChangeLogs();
        checkHugeGapAndFillGap();
    }

    /**
     * Called when local or remote adds messages
     *
     * @param source   of event
     * @param channel  which is not null
     * @param messages which is not null
     */
    @Override
    protected void onMessageAdded(CollectionEventSource source, @NonNull GroupChannel channel, @NonNull BaseMessage messages) {
        // An added message is taken only while the window reaches the newest messages; when
        // hasNext is true it lies beyond the loaded range and will come in through loadNext.
        Logger.i(">> MessageCollection::onMessageAdded() source=%s", source);
        if (isCurrentChannel(channel.getUrl())) {
            if (!hasNext) {
                MessageCacheUpsertResults results = upsertMessagesToCache(source, Collections.singletonList(messages));
                // Extends the synced range to the first added message only while event
                // concatenation is on.
                if (!results.getAddedMessages().isEmpty() && concatEventMessageTs.get()) {
                    latestSyncedTs.setIfBigger(results.getAddedMessages().get(0).getCreatedAt());
                }
                notifyCacheUpsertResults(results);
            }
        }
    }

    /**
     * Called when local or remote updates messages
     *
     * @param source   of event
     * @param channel  which is not null
     * @param messages which is not null
     */
    @Override
    protected void onMessagesUpdated(CollectionEventSource source, @NonNull GroupChannel channel, @NonNull List<BaseMessage> messages) {
        Logger.i(">> MessageCollection::onMessageUpdated() source=%s", source);
        if (isCurrentChannel(channel.getUrl())) {
            // calculateUpdateAction decides per message whether the update adds, updates or
            // removes it in the window.
            notifyCacheUpsertResults(upsertMessagesToCache(source, messages));
        }
    }

    /**
     * Called when local or remote deletes message
     *
     * @param source    of event
     * @param channel   which is not null
     * @param messageId which is deleted message id
     */
    @Override
    protected void onMessageDeleted(CollectionEventSource source, @NonNull GroupChannel channel, long messageId) {
        Logger.i(">> MessageCollection::onMessageDeleted() source=%s, msgId=%s", source, messageId);
        if (isCurrentChannel(channel.getUrl())) {
            // Only a message that was actually in the window triggers a delete callback.
            BaseMessage message = cachedMessages.removeByMessageId(messageId);
            if (message != null) {
                notifyMessageDeleted(source, Collections.singletonList(message));
            }
        }
    }

    /**
     * Called when local or remote updates messages
     *
     * @param source  of event
     * @param channel which is changed
     */
    @Override
    protected void onChannelUpdated(CollectionEventSource source, @NonNull GroupChannel channel) {
        Logger.i(">> MessageCollection::onChannelUpdated() source=%s", source);
        if (isCurrentChannel(channel.getUrl())) {
            notifyChannelUpdated(source, channel);
        }
    }

    /**
     * Called when local or remote updates group channels
     *
     * @param source of event
     * @param channels which is changed
     */
    @Override
    protected void onChannelsUpdated(CollectionEventSource source, @NonNull List<GroupChannel> channels) {
        Logger.i(">> MessageCollection::onChannelsUpdated() source=%s", source);
        // Reports at most one channel, the first one matching this collection.
        if (channels.isEmpty()) {
            return;
        }

        for (GroupChannel channel : channels) {
            if (isCurrentChannel(channel.getUrl())) {
                notifyChannelUpdated(source, channel);
                return;
            }
        }
    }

    /**
     * Called when local or remote deletes channel
     *
     * @param source  of event
     * @param channel which is deleted
     */
    @Override
    protected void onChannelDeleted(CollectionEventSource source, @NonNull GroupChannel channel) {
        // Delegates to the URL overload so both deletion paths share one check.
        onChannelDeleted(source, channel.getUrl());
    }

    /**
     * Called when local or remote deletes channel
     *
     * @param source     of event
     * @param channelUrl which is deleted
     */
    @Override
    protected void onChannelDeleted(CollectionEventSource source, @NonNull String channelUrl) {
        Logger.i(">> MessageCollection::onChannelDeleted() source=%s");
        if (isCurrentChannel(channelUrl)) {
            notifyChannelDeleted(source, channelUrl);
        }
    }

    private void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    private void notifyDataSetChanged(boolean firstCache) {
    }

    private void notifyDataSetChangedExceptLocalSource(CollectionEventSource eventSource) {
        if (isLocalSource(eventSource)) return;
        notifyDataSetChanged();
    }

    /**
     * These four sources are the only ones the notify methods let through before the collection is
     * live.
     */
    private boolean isLocalSource(CollectionEventSource eventSource) {
        return eventSource == CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED ||
            eventSource == CollectionEventSource.LOCAL_MESSAGE_FAILED ||
            eventSource == CollectionEventSource.LOCAL_MESSAGE_CANCELED ||
            eventSource == CollectionEventSource.LOCAL_MESSAGE_RESEND_STARTED;
    }

    private void refreshPendingLiveData() {
    }

    private void refreshFailedLiveData() {
    }

    /**
     * An empty list is ignored. Before the collection is live, only local sources pass, and only
     * once initialization has started.
     */
    private void notifyMessagesUpdated(CollectionEventSource source, @NonNull List<BaseMessage> messages) {
        Logger.d("source: %s, messages: %s", source, messages.size());
        if (messages.isEmpty()) return;

        if (!isLive()) {
            if (!getCollectionLifecycle().initializeStarted$sendbird_release()) return;
            if (!isLocalSource(source)) return;

            Logger.d("init started. local source: %s", source);
        }

        // Strips the payload fields the params did not ask for, in place, on the messages handed
        // to the handler.
        filterMessagePayload(messages);

        notifyDataSetChangedExceptLocalSource(source);
        // The handler is read once into a local, so a concurrent dispose that sets it to null
        // cannot cause a null call between the check and the call.
        final MessageCollectionHandler messageHandler = this.handler;
        if (messageHandler != null) {
            // The context takes its sending status from the first message only, so callers pass
            // lists with a single status.
            messageHandler.onMessagesUpdated(new MessageContext(source, messages.get(0).getSendingStatus()), channel, messages);
        }
    }

    /**
     * Same gating as notifyMessagesUpdated, but the payload filter is not applied to deleted
     * messages.
     */
    private void notifyMessageDeleted(CollectionEventSource source, @NonNull List<BaseMessage> messages) {
        Logger.d("source: %s, messages: %s", source, messages.size());
        if (messages.isEmpty()) return;

        if (!isLive()) {
            if (!getCollectionLifecycle().initializeStarted$sendbird_release()) return;
            if (!isLocalSource(source)) return;

            Logger.d("init started. local source: %s", source);
        }

        notifyDataSetChangedExceptLocalSource(source);
        final MessageCollectionHandler messageHandler = this.handler;
        if (messageHandler != null) {
            messageHandler.onMessagesDeleted(new MessageContext(source, messages.get(0).getSendingStatus()), channel, messages);
        }
    }

    /**
     * Same gating and payload filtering as notifyMessagesUpdated, then onMessagesAdded.
     */
    private void notifyMessageAdded(CollectionEventSource source, @NonNull List<BaseMessage> messages) {
        Logger.d("source: %s, messages: %s", source, messages.size());
        if (messages.isEmpty()) return;

        if (!isLive()) {
            if (!getCollectionLifecycle().initializeStarted$sendbird_release()) return;
            if (!isLocalSource(source)) return;

            Logger.d("init started. local source: %s", source);
        }

        filterMessagePayload(messages);

        notifyDataSetChangedExceptLocalSource(source);
        final MessageCollectionHandler messageHandler = this.handler;
        if (messageHandler != null) {
            Logger.d("++ notifyMessageAdded() size=%s", messages.size());
            messageHandler.onMessagesAdded(new MessageContext(source, messages.get(0).getSendingStatus()), channel, messages);
        }
    }

    private void notifyChannelUpdated(CollectionEventSource source, @NonNull GroupChannel channel) {
        Logger.d("source: %s", source);
        // Channel updates reach the handler only while the collection is live; local sources get
        // no exception here.
        if (!isLive()) return;

        final MessageCollectionHandler messageHandler = this.handler;
        if (messageHandler != null) {
            messageHandler.onChannelUpdated(new GroupChannelContext(source), channel);
        }
    }

    private void notifyChannelDeleted(CollectionEventSource source, @NonNull String channelUrl) {
        Logger.d("source: %s", source);
        // The sync manager drops the channel even when the collection is not live and no callback
        // is made.
        MessageSyncManager.INSTANCE.delete(channel.getUrl());

        if (!isLive()) return;

        final MessageCollectionHandler messageHandler = this.handler;
        if (messageHandler != null) {
            messageHandler.onChannelDeleted(new GroupChannelContext(source), channelUrl);
        }
    }

    /**
     * The handler is read on the UI thread when the runnable runs, so one cleared by dispose in
     * the meantime is not called.
     */
    private void notifyHugeGapDetected() {
        if (!isLive()) return;

        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final MessageCollectionHandler messageHandler = handler;
                if (messageHandler != null) {
                    messageHandler.onHugeGapDetected();
                }
            }
        });
    }

    /**
     * Checks whether this message collection has newer messages than the messages loaded.
     *
     * @return hasNext is returned to check whether this message collection has newer messages than the messages loaded.
     */
    public boolean hasNext() {
        // Returns false until the cache stage of initialize has finished, whatever the field
        // holds.
        if (!getCollectionLifecycle().initializeCache$sendbird_release()) {
            Logger.w("Collection is not initialized.");
            return false;
        }
        return hasNext;
    }

    /**
     * Checks whether this message collection has older messages than this messages loaded if it is available.
     *
     * @return hasPrevious is returned to check whether this message collection has older messages than this messages loaded if it is available.
     */
    public boolean hasPrevious() {
        // Returns false until the cache stage of initialize has finished, like hasNext.
        if (!getCollectionLifecycle().initializeCache$sendbird_release()) {
            Logger.w("Collection is not initialized.");
            return false;
        }
        return hasPrevious;
    }

    /**
     * Initialize message collection.
     *
     * @param initPolicy to set initialize options.
     * @param initHandler {@link MessageCollectionInitHandler} to handle onCacheResult() and onApiResult()
     */
    public synchronized void initialize(@NonNull final MessageCollectionInitPolicy initPolicy, @Nullable final MessageCollectionInitHandler initHandler) {
        Logger.d(">> MessageCollection::init(), startingPoint=%s", startingPoint);
        // A disposed collection answers both callbacks with the disposed error and starts no work.
        if (isDisposed()) {
            SendBird.runOnUIThreadIfNotNull(initHandler, new NonNullRunnable<MessageCollectionInitHandler>() {
                @Override
                public void run(@NonNull MessageCollectionInitHandler initHandler) {
                    initHandler.onCacheResult(null, new SendBirdException("Collection has been disposed.", 800600));
                    initHandler.onApiResult(null, new SendBirdException("Collection has been disposed.", 800600));
                }
            });
            return;
        }

        // A second call gets the already-initialized error for both callbacks.
        if (getCollectionLifecycle().initializeStarted$sendbird_release()) {
            SendBird.runOnUIThreadIfNotNull(initHandler, new NonNullRunnable<MessageCollectionInitHandler>() {
                @Override
                public void run(@NonNull MessageCollectionInitHandler initHandler) {
                    initHandler.onCacheResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                    initHandler.onApiResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                }
            });
            return;
        }

        // Set lifecycle for when it called later.
        setCollectionLifecycle(CollectionLifecycle.INITIALIZE_STARTED);

        worker.submit(new Runnable() {
            @Override
            public void run() {
                // If the lifecycle has already reached the cache stage when the task runs, it only
                // reports the error and loads nothing.
                if (getCollectionLifecycle().initializeCache$sendbird_release()) {
                    SendBird.runOnUIThreadIfNotNull(initHandler, new NonNullRunnable<MessageCollectionInitHandler>() {
                        @Override
                        public void run(@NonNull MessageCollectionInitHandler initHandler) {
                            initHandler.onCacheResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                            initHandler.onApiResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                        }
                    });
                    return;
                }

                final long baseTs = startingPoint;
                // reset
                hasPrevious = true;
                hasNext = !(startingPoint == Long.MAX_VALUE);
                cachedMessages.clear();


                // cache init
                final AtomicReference<Exception> cacheError = new AtomicReference<>();
                try {
                    if (isDisposed()) {
                        throw new SendBirdException("Collection has been disposed.", 800600);
                    }

                    // A cache failure is recorded, not rethrown, so the API stage below still
                    // runs.
                    List<BaseMessage> cachedList = repository.loadPreviousAndNextFromCache(baseTs);
                    Logger.d("initialize::cachedList size: %s", cachedList.size());
                    cachedMessages.addAll(cachedList);
                } catch (Exception e) {
                    Logger.w(e);
                    cacheError.set(e);
                } finally {
                    // The cache stage is marked done even when it failed; onCacheResult gets
                    // either the error or a copy of the window.
                    setCollectionLifecycle(CollectionLifecycle.INITIALIZED_CACHE);
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cacheError.get() == null) {
                                notifyDataSetChanged(true);
                            }

                            if (initHandler != null) {
                                if (cacheError.get() != null) {
                                    initHandler.onCacheResult(null, new SendBirdException(cacheError.get()));
                                } else {
                                    initHandler.onCacheResult(cachedMessages.copyToList(), null);
                                }
                            }
                        }
                    });
                }


                // api init
                final AtomicReference<LoadResult> apiLoadResult = new AtomicReference<>();
                final AtomicReference<SendBirdException> apiError = new AtomicReference<>();
                try {
                    if (isDisposed()) {
                        throw new SendBirdException("Collection has been disposed.", 800600);
                    }

                    RepositoryMessageLoadResult result = repository.loadPreviousAndNextWithoutCache(baseTs);
                    Logger.d("initialize::apiList size: %s, policy: %s", result.getMessages().size(), initPolicy);

                    // CACHE_AND_REPLACE_BY_API discards the cached messages so the window holds
                    // only API results; every other policy merges the two.
                    switch (initPolicy) {
                        case CACHE_AND_REPLACE_BY_API:
                            cachedMessages.clear();
                            break;
                    }

                    List<BaseMessage> inserted = cachedMessages.insertAllIfNotExist(result.getMessages());
                    // Messages that changed from pending or failed to succeeded are left out of
                    // the API list, because they are reported after onApiResult as sent updates.
                    List<BaseMessage> apiList = excludeLocalUpdatedMessages(inserted, result.getUpsertResults());

                    apiLoadResult.set(new LoadResult(apiList, result.upsertedToSentMessages()));

                    int cachedSize = cachedMessages.size();
                    Logger.d("params size: [%s,%s], count before/after: [%s/%s]",
                        params.getPreviousResultSize(),
                        params.getNextResultSize(),
                        cachedMessages.getCountBefore(baseTs, true),
                        cachedMessages.getCountAfter(baseTs, true));
                    // The flags come from how many window messages lie on each side of baseTs.
                    // With previousResultSize 40, 40 or more messages before it make hasPrevious
                    // true, while 12 make it false; an empty window makes both false.
                    hasPrevious = cachedSize > 0 && cachedMessages.getCountBefore(baseTs, true) >= params.getPreviousResultSize();
                    hasNext = cachedSize > 0 && cachedMessages.getCountAfter(baseTs, true) >= params.getNextResultSize();
                    Logger.d("++ hasPrevious=%s, hasNext=%s", hasPrevious, hasNext);

                    // Once the API shows no newer page, every locally cached message newer than
                    // the window's latest (or from 0 if the window is empty) is pulled in and
                    // appended to the list sent to onApiResult.
                    if (!hasNext) {
                        BaseMessage latestMessage = cachedMessages.getLatestMessage();
                        List<BaseMessage> nextCache = repository.loadNextFromCacheUntilEnd(latestMessage != null ? latestMessage.getCreatedAt() : 0);
                        List<BaseMessage> nextInserted = cachedMessages.insertAllIfNotExist(nextCache);
                        if (!nextInserted.isEmpty()) {
                            apiLoadResult.get().messages.addAll(nextInserted);
                        }
                        Logger.d("-- list size = %s", nextInserted.size());
                        cachedSize = cachedMessages.size();
                    }

                    // After a successful API load the synced range covers the whole window.
                    if (cachedSize > 0) {
                        oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                        latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                    }
                } catch (Exception e) {
                    Logger.d("Failed from api: %s", e.getMessage());

                    // On API failure, the synced range covers the window only if the channel's
                    // message chunk contains it. Otherwise it collapses to the latest message for
                    // a Long.MAX_VALUE start, or to the oldest for a 0 start, and other start
                    // points keep the constructor's range.
                    if (cachedMessages.size() > 0) {
                        List<BaseMessage> copyList = cachedMessages.copyToList();
                        if (channel.getMessageChunk() != null && channel.getMessageChunk().contains(copyList)) {
                            Logger.d("expanding syncedTs");
                            oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                            latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                        } else {
                            if (startingPoint == Long.MAX_VALUE) {
                                Logger.d("setting syncedTs to latest message[%s, %s]. (sp=Long.MAX_VALUE)");
                                latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                                oldestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                            }
                            if (startingPoint == 0) {
                                Logger.d("setting syncedTs to oldest message[%s, %s]. (sp=0)");
                                latestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                                oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                            }
                        }
                    }
                    apiError.set(new SendBirdException(e));
                } finally {
                    // The lifecycle reaches INITIALIZED even after an API failure, and a changelog
                    // request follows at once.
                    setCollectionLifecycle(CollectionLifecycle.INITIALIZED);
                    requestChangeLogs();
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (apiError.get() == null) {
                                notifyDataSetChanged();
                            }

                            if (apiError.get() != null) {
                                if (initHandler != null) {
                                    initHandler.onApiResult(null, apiError.get());
                                }
                            } else {
                                if (initHandler != null) {
                                    initHandler.onApiResult(apiLoadResult.get().messages, null);
                                }

                                // Locally sent messages the API confirmed are reported as
                                // EVENT_MESSAGE_SENT updates only after onApiResult.
                                List<BaseMessage> upsertToSentMessages = apiLoadResult.get().getUpsertToSentMessages();
                                if (!upsertToSentMessages.isEmpty()) {
                                    notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertToSentMessages);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @NonNull
    public List<BaseMessage> getPendingMessages() {
        // Pending and failed lists are available as soon as initialization has started, earlier
        // than getSucceededMessages.
        if (!getCollectionLifecycle().initializeStarted$sendbird_release()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }

        return readOnlyPendingMessages();
    }

    /**
     * Gets failed messages which failed to be sent.
     *
     * @return A list of failed messages.
     */
    @NonNull
    public List<BaseMessage> getFailedMessages() {
        if (!getCollectionLifecycle().initializeStarted$sendbird_release()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }

        return readOnlyFailedMessages();
    }

    /**
     * Load the next messages in this MessageCollection.
     *
     * @see BaseChannel.GetMessagesHandler
     */
    public void loadNext(@NonNull final BaseChannel.GetMessagesHandler handler) {
        // Takes the immediate path when there is nothing newer or the collection is not live.
        // Before INITIALIZED the callback gets the not-initialized error, after dispose the
        // disposed error, and a live collection with nothing newer gets an empty list.
        Logger.d(">> MessageCollection::loadNext(). hasNext: %s, isLive: %s", hasNext, isLive());
        if (!hasNext() || !isLive()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<BaseChannel.GetMessagesHandler>() {
                @Override
                public void run(@NonNull BaseChannel.GetMessagesHandler handler) {
                    switch (getCollectionLifecycle()) {
                        case CREATED:
                        case INITIALIZE_STARTED:
                        case INITIALIZED_CACHE:
                            handler.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                        case DISPOSED:
                            handler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        default:
                            handler.onResult(new ArrayList<BaseMessage>(), null);
                            break;
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                final AtomicReference<SendBirdException> error = new AtomicReference<>();
                final AtomicReference<LoadResult> loadResult = new AtomicReference<>();

                try {
                    // Rechecked on the worker because dispose or an earlier load may have changed
                    // state after this task was queued.
                    throwIfNotLive();

                    if (!hasNext()) {
                        loadResult.set(LoadResult.empty());
                        return;
                    }

                    // The page is anchored at the window's latest message, or at startingPoint
                    // when the window is empty. hasNoGap is true when that message lies inside the
                    // synced range; for example, a latest message at 500 with latestSyncedTs 600
                    // gives true, while latestSyncedTs 400 gives false.
                    BaseMessage latestMessage = cachedMessages.getLatestMessage();
                    boolean hasNoGap = true;
                    long ts = startingPoint;
                    if (latestMessage != null) {
                        hasNoGap = latestMessage.getCreatedAt() <= latestSyncedTs.get();
                        ts = latestMessage.getCreatedAt();
                    }

                    Logger.d(">> MessageCollection::loadNext(). latestMessage: %s, hasNoGap: %s, ts: %s",
                        latestMessage == null ? "null" : latestMessage.getMessageId(),
                        hasNoGap,
                        ts);

                    RepositoryMessageLoadResult result = repository.loadNext(ts);
                    boolean fromCache = result.getFromCache();
                    int count = params.countExceptSameTsMessages(result.getMessages(), ts);
                    Logger.d(">> MessageCollection::loadNext(). params size: %s, count : %s", params.getNextResultSize(), count);
                    // hasNext stays true only if the counted page reaches nextResultSize; for
                    // example, 40 requested and 40 counted keeps it true, while 39 turns it false.
                    hasNext = count >= params.getNextResultSize();

                    Logger.d(">> MessageCollection::loadNext(). fromCache: %s, messages: %s, messageCount: %s, hasNext: %s", fromCache, result.getMessages().size(), count, hasNext);

                    List<BaseMessage> inserted = cachedMessages.insertAllIfNotExist(result.getMessages());
                    List<BaseMessage> noSent = excludeLocalUpdatedMessages(inserted, result.getUpsertResults());

                    loadResult.set(new LoadResult(noSent, result.upsertedToSentMessages()));

                    // With an empty window there is no latest message to read below, so the load
                    // ends here.
                    if (cachedMessages.size() == 0) {
                        return;
                    }

                    // read remained values
                    if (!hasNext) {
                        List<BaseMessage> nextCache = repository.loadNextFromCacheUntilEnd(cachedMessages.getLatestMessage().getCreatedAt());
                        List<BaseMessage> nextInserted = cachedMessages.insertAllIfNotExist(nextCache);
                        if (!nextInserted.isEmpty()) {
                            loadResult.get().messages.addAll(nextInserted);
                        }
                        Logger.d("-- list size = %s", nextInserted.size());
                    }

                    Logger.d("fromCache=%s, hasNoGap=%s", fromCache, hasNoGap);
                    // Only API results that continue a gapless range extend latestSyncedTs; cache
                    // results may not match the server.
                    if (!fromCache && hasNoGap) {
                        latestSyncedTs.setIfBigger(cachedMessages.getLatestMessage().getCreatedAt());
                    }
                } catch (Exception e) {
                    error.set(new SendBirdException(e));
                } finally {
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error.get() == null) {
                                notifyDataSetChanged();
                            }

                            if (handler != null) {
                                if (error.get() != null) {
                                    handler.onResult(null, error.get());
                                } else {
                                    // Confirmed sends are reported after the page callback,
                                    // through the same notify gating as events.
                                    handler.onResult(loadResult.get().getMessages(), null);

                                    List<BaseMessage> upsertToSentMessages = loadResult.get().getUpsertToSentMessages();
                                    if (!upsertToSentMessages.isEmpty()) {
                                        notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertToSentMessages);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Load the previous messages in this MessageCollection.
     *
     * @see BaseChannel.GetMessagesHandler
     */
    public void loadPrevious(@NonNull final BaseChannel.GetMessagesHandler handler) {
        // Mirrors loadNext in the other direction, without the cache-until-end step, and it
        // narrows oldestSyncedTs instead of raising latestSyncedTs.
        Logger.d(">> MessageCollection::loadPrevious(). hasPrevious: %s, isLive: %s", hasPrevious, isLive());
        if (!hasPrevious() || !isLive()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<BaseChannel.GetMessagesHandler>() {
                @Override
                public void run(@NonNull BaseChannel.GetMessagesHandler handler) {
                    switch (getCollectionLifecycle()) {
                        case CREATED:
                        case INITIALIZE_STARTED:
                        case INITIALIZED_CACHE:
                            handler.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                        case DISPOSED:
                            handler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        default:
                            handler.onResult(new ArrayList<BaseMessage>(), null);
                            break;
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                final AtomicReference<SendBirdException> error = new AtomicReference<>();
                final AtomicReference<LoadResult> loadResult = new AtomicReference<>();

                try {
                    throwIfNotLive();

                    if (!hasPrevious()) {
                        loadResult.set(LoadResult.empty());
                        return;
                    }

                    BaseMessage oldestMessage = cachedMessages.getOldestMessage();
                    boolean hasNoGap = true;
                    long ts = startingPoint;
                    if (oldestMessage != null) {
                        // hasNoGap is true when the window's oldest message is at or after
                        // oldestSyncedTs, that is, inside the synced range.
                        hasNoGap = oldestMessage.getCreatedAt() >= oldestSyncedTs.get();
                        ts = oldestMessage.getCreatedAt();
                    }

                    Logger.d(">> MessageCollection::loadPrevious(). oldestMessage: %s, hasNoGap: %s, ts: %s",
                        oldestMessage == null ? "null" : oldestMessage.getMessageId(),
                        hasNoGap,
                        ts);

                    RepositoryMessageLoadResult result = repository.loadPrevious(ts);
                    boolean fromCache = result.getFromCache();
                    int count = params.countExceptSameTsMessages(result.getMessages(), ts);
                    Logger.d(">> MessageCollection::loadPrevious(). params size: %s, count : %s", params.getPreviousResultSize(), count);
                    // hasPrevious stays true only if the counted page reaches previousResultSize.
                    hasPrevious = count >= params.getPreviousResultSize();

                    Logger.d(">> MessageCollection::loadPrevious(). fromCache: %s, messages: %s, messageCount: %s, hasPrevious: %s", fromCache, result.getMessages().size(), count, hasPrevious);
                    List<BaseMessage> inserted = cachedMessages.insertAllIfNotExist(result.getMessages());
                    List<BaseMessage> noSent = excludeLocalUpdatedMessages(inserted, result.getUpsertResults());

                    loadResult.set(new LoadResult(noSent, result.upsertedToSentMessages()));

                    if (cachedMessages.size() == 0) {
                        return;
                    }

                    Logger.d("fromCache=%s, hasNoGap=%s", fromCache, hasNoGap);
                    // Only gapless API results move oldestSyncedTs back.
                    if (!fromCache && hasNoGap) {
                        oldestSyncedTs.setIfSmaller(cachedMessages.getOldestMessage().getCreatedAt());
                    }
                } catch (Exception e) {
                    error.set(new SendBirdException(e));
                } finally {
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error.get() == null) {
                                notifyDataSetChanged();
                            }

                            if (handler != null) {
                                if (error.get() != null) {
                                    handler.onResult(null, error.get());
                                } else {
                                    handler.onResult(loadResult.get().messages, null);
                                    List<BaseMessage> upsertToSentMessages = loadResult.get().upsertToSentMessages;
                                    if (!upsertToSentMessages.isEmpty()) {
                                        notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertToSentMessages);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs only while the collection is live.
     */
    void requestChangeLogs() {
        Logger.d(">> MessageCollection::requestChangeLogs()");
        if (!isLive()) return;
        repository.requestChangeLogs(
            new TokenDataSource() {
                @Override
                public String getToken() {
                    return lastSyncedToken;
                }

                @Override
                public long getDefaultTimestamp() {
                    // The default start is, in order, the channel's last synced changelog time if
                    // above 0, then the oldest window message, then the connection's changelog
                    // base time.
                    long channelLastSyncedTs = channel.getLastSyncedChangeLogTs();
                    Logger.d("channelLastSyncedTs=%s", channelLastSyncedTs);
                    if (channelLastSyncedTs > 0) {
                        return channelLastSyncedTs;
                    }

                    BaseMessage oldestCache = cachedMessages.getOldestMessage();
                    if (oldestCache != null) {
                        Logger.d("oldestMessage=%s, ts=%s", oldestCache.getMessageId(), oldestCache.getCreatedAt());
                        return oldestCache.getCreatedAt();
                    }

                    long firstConnectedAt = Connection.getChangelogBaseTs();
                    Logger.d("firstConnectedAt=%s", firstConnectedAt);

                    return firstConnectedAt;
                }

                @Override
                public void invalidateToken() {
                    lastSyncedToken = null;
                }
            }, new MessageChangeLogsHandler() {
                @Override
                public void onResult(List<? extends BaseMessage> changedList, List<Long> deletedIds, String token) {
                    // The token is stored first, so the next request continues from this result.
                    lastSyncedToken = token;

                    // Changed messages go through the same classification as events, so one that
                    // no longer matches the params or the view is removed; messages deleted by id
                    // are added to the same result and reported together.
                    MessageCacheUpsertResults results = upsertMessagesToCache(CollectionEventSource.MESSAGE_CHANGELOG, changedList);
                    results.addDeletedMessages(cachedMessages.removeAllByMessageId(deletedIds));

                    notifyCacheUpsertResults(results);
                }

                @Override
                public void onError(SendBirdException e) {
                }
            });
    }


    /**
     * Fills the span between startTs and endTs going forward on its own worker, and submits
     * nothing once that worker is shut down. After the loop ends without an exception, event
     * messages may again extend latestSyncedTs; an exception is logged, stops the loop and leaves
     * the flag as it was.
     */
    private void fillNextGap(final boolean fillHasMore, final long startTs, final long endTs) {
        Logger.d(">> MessageCollection::fillNextGap(). hasMore: %s, startTs=%s, endTs=%s", fillHasMore, startTs, endTs);
        if (!fillNextGapWorker.isEnabled()) return;
        fillNextGapWorker.submit(new Runnable() {
            @Override
            public void run() {
                long ts = startTs;
                try {
                    boolean shouldLoad;
                    do {
                        List<BaseMessage> messages = new ArrayList<>();
                        List<MessageUpsertResult> upsertResults = new ArrayList<>();

                        // first fill
                        if (fillHasMore) {
                            // When more is reported, it asks the repository for the next gap page
                            // from ts; otherwise the list stays empty and only the second load
                            // below runs.
                            RepositoryMessageLoadResult result = repository.fillNextGap(ts);
                            Logger.d(">> MessageCollection::fillNextGap(). fillNextGap fromCache: %s, size: %s", result.getFromCache(), result.getMessages().size());
                            messages = result.getMessages();
                            upsertResults = result.getUpsertResults();
                        }

                        // Prevent infinity loop
                        shouldLoad = shouldLoadMore(messages, endTs);

                        // second load
                        if (!shouldLoad) {
                            // The final load starts from the page's newest timestamp, or from
                            // endTs when the page was empty, and fetches nextResultSize messages
                            // beyond it.
                            long latestTs = getLatestTs(messages);
                            if (latestTs == 0) {
                                latestTs = endTs;
                            }
                            RepositoryMessageLoadResult result = repository.loadNextWithoutCache(latestTs, params.getNextResultSize());
                            Logger.d(">> MessageCollection::fillNextGap(). loadNextWithoutCache fromCache: %s, size: %s", result.getFromCache(), result.getMessages().size());

                            List<BaseMessage> resultMessage = result.getMessages();
                            upsertResults.addAll(result.getUpsertResults());

                            if (!resultMessage.isEmpty()) {
                                messages.addAll(resultMessage);
                                // Re-sorted because the two loads are concatenated and the window
                                // inserts them as one batch.
                                Collections.sort(messages, cachedMessages.getComparator$sendbird_release());
                            }

                            int count = params.countExceptSameTsMessages(resultMessage, latestTs);
                            // The fill can only turn hasNext off, never on.
                            if (hasNext) {
                                hasNext = count >= params.getNextResultSize();
                            }
                        }

                        // add messages to cache and update
                        ts = getLatestTs(messages);
                        latestSyncedTs.setIfBigger(ts);
                        List<BaseMessage> inserted = cachedMessages.insertAllIfNotExist(messages);
                        final List<BaseMessage> noSent = excludeLocalUpdatedMessages(inserted, upsertResults);

                        // New messages, minus locally sent ones, are announced as MESSAGE_FILL on
                        // the UI thread, and confirmed sends as sent updates.
                        if (!noSent.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessageAdded(CollectionEventSource.MESSAGE_FILL, noSent);
                                }
                            });
                        }

                        final List<BaseMessage> upsertToSentMessages = ListExtensionsKt.filterMapToSentMessages(upsertResults);
                        if (!upsertToSentMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertToSentMessages);
                                }
                            });
                        }
                        // repeat condition
                    } while (shouldLoad);

                    concatEventMessageTs.set(true);
                } catch (Exception e) {
                    Logger.d(e);
                }
            }
        });
    }


    /**
     * Mirrors fillNextGap going backward. Here hasPrevious is always recomputed, ts moves only
     * when the page is non-empty, and the event-concatenation flag is left alone.
     */
    private void fillPreviousGap(final boolean fillHasMore, final long startTs, final long endTs) {
        Logger.d(">> MessageCollection::fillPreviousGap(). hasMore: %s, startTs=%s, endTs=%s", fillHasMore, startTs, endTs);
        if (!fillPreviousGapWorker.isEnabled()) return;
        fillPreviousGapWorker.submit(new Runnable() {
            @Override
            public void run() {
                long ts = startTs;
                try {
                    boolean shouldLoad;
                    do {
                        List<BaseMessage> messages = new ArrayList<>();
                        List<MessageUpsertResult> upsertResults = new ArrayList<>();

                        // first fill
                        if (fillHasMore) {
                            RepositoryMessageLoadResult result = repository.fillPreviousGap(ts);
                            Logger.d(">> MessageCollection::fillPreviousGap(). fillPreviousGap fromCache: %s, size: %s", result.getFromCache(), result.getMessages().size());
                            messages = result.getMessages();
                            upsertResults = result.getUpsertResults();
                        }

                        // Prevent infinity loop
                        shouldLoad = shouldLoadMore(messages, endTs);

                        // second load
                        if (!shouldLoad) {
                            long oldestTs = getOldestTs(messages);
                            // Long.MAX_VALUE is the empty-list result of getOldestTs, so an empty
                            // page falls back to endTs.
                            if (oldestTs == Long.MAX_VALUE) {
                                oldestTs = endTs;
                            }
                            RepositoryMessageLoadResult result = repository.loadPreviousWithoutCache(oldestTs, params.getPreviousResultSize());
                            Logger.d(">> MessageCollection::fillPreviousGap(). loadPreviousWithoutCache fromCache: %s, size: %s", result.getFromCache(), result.getMessages().size());

                            List<BaseMessage> resultMessage = result.getMessages();
                            upsertResults.addAll(result.getUpsertResults());

                            if (!resultMessage.isEmpty()) {
                                messages.addAll(resultMessage);
                                Collections.sort(messages, cachedMessages.getComparator$sendbird_release());
                            }

                            int count = params.countExceptSameTsMessages(resultMessage, oldestTs);
                            // Unlike the forward fill, hasPrevious can turn back on here when the
                            // last page is full.
                            hasPrevious = count >= params.getPreviousResultSize();
                            Logger.d("hasPrevious: %s, prevSize: %s, param size: %s", hasPrevious, count, params.getPreviousResultSize());
                        }

                        // add messages to cache and update
                        if (!messages.isEmpty()) {
                            ts = getOldestTs(messages);
                            oldestSyncedTs.setIfSmaller(ts);
                        }

                        List<BaseMessage> inserted = cachedMessages.insertAllIfNotExist(messages);
                        final List<BaseMessage> noSent = excludeLocalUpdatedMessages(inserted, upsertResults);

                        if (!noSent.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessageAdded(CollectionEventSource.MESSAGE_FILL, noSent);
                                }
                            });
                        }

                        final List<BaseMessage> upsertToSentMessages = ListExtensionsKt.filterMapToSentMessages(upsertResults);
                        if (!upsertToSentMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertToSentMessages);
                                }
                            });
                        }
                        // repeat condition
                    } while (shouldLoad);
                } catch (Exception e) {
                    Logger.d(e);
                }
            }
        });
    }

    /**
     * Runs on the calling thread and blocks it. It repeats only while no result list has been
     * obtained, for at most three attempts, and a successful empty result ends it.
     */
    private void fillPreviousAndNextBlocking(long baseTs) {
        Logger.d("fillPreviousAndNextBlocking(). baseTs: %s", baseTs);
        List<BaseMessage> messages = null;
        int retryCount = 0;
        do {
            try {
                RepositoryMessageLoadResult result = repository.loadPreviousAndNextWithoutCache(baseTs);
                Logger.d("fillPreviousAndNextBlocking(). messagesSize: %s", result.getMessages().size());

                messages = result.getMessages();
                if (!messages.isEmpty()) {
                    // Widens the synced range to the loaded span, then recomputes both flags from
                    // counts around baseTs, as initialize does.
                    long oldestTS = getOldestTs(messages);
                    long latestTs = getLatestTs(messages);
                    Logger.d("fillPreviousAndNextBlocking(). oldestTS: %s, latestTs: %s", oldestTS, latestTs);
                    oldestSyncedTs.setIfSmaller(oldestTS);
                    latestSyncedTs.setIfBigger(latestTs);

                    List<BaseMessage> inserted = cachedMessages.insertAllIfNotExist(messages);
                    int cachedSize = cachedMessages.size();
                    hasPrevious = cachedSize > 0 && cachedMessages.getCountBefore(baseTs, true) >= params.getPreviousResultSize();
                    hasNext = cachedSize > 0 && cachedMessages.getCountAfter(baseTs, true) >= params.getNextResultSize();
                    Logger.d("++ hasPrevious=%s, hasNext=%s", hasPrevious, hasNext);

                    // Additions and confirmed sends are posted to the UI thread separately, like
                    // the gap fills.
                    final List<BaseMessage> localExcludedMessages = excludeLocalUpdatedMessages(inserted, result.getUpsertResults());
                    if (!localExcludedMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessageAdded(CollectionEventSource.MESSAGE_FILL, localExcludedMessages);
                            }
                        });
                    }

                    final List<BaseMessage> upsertedToSentMessages = result.upsertedToSentMessages();
                    if (!upsertedToSentMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertedToSentMessages);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                retryCount++;
            }
            Logger.d("++ results size=%s, retry count=%s", messages == null ? -1 : messages.size(), retryCount);
        } while (messages == null && retryCount < 3);
    }

    /**
     * Runs on its own worker and only while the collection is live; it decides whether the gaps
     * are small enough to fill or large enough to report.
     */
    void checkHugeGapAndFillGap() {
        Logger.d("checkHugeGapAndFillGap()");
        if (!hugeGapDetectWorker.isEnabled()) return;
        if (!isLive()) return;

        hugeGapDetectWorker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    throwIfNotLive();
                } catch (SendBirdException ignored) {
                    return;
                }

                long oldestSyncedTs;
                long latestSyncedTs;
                long oldestCachedTs;
                long latestCachedTs;
                // nothing cached yet: load around the starting point
                if (cachedMessages.size() <= 0) {
                    fillPreviousAndNextBlocking(startingPoint);
                    concatEventMessageTs.set(true);
                    return;
                } else {
                    oldestSyncedTs = MessageCollection.this.oldestSyncedTs.get();
                    latestSyncedTs = MessageCollection.this.latestSyncedTs.get();
                    oldestCachedTs = cachedMessages.getOldestMessage().getCreatedAt();
                    // When the window already reaches the newest messages, its newer end is
                    // treated as open (Long.MAX_VALUE).
                    latestCachedTs = hasNext ? cachedMessages.getLatestMessage().getCreatedAt() : Long.MAX_VALUE;

                    // With hasNext true and the synced range covering the whole window, nothing is
                    // missing; when hasNext is false this shortcut is never taken.
                    if (hasNext && oldestSyncedTs <= oldestCachedTs && latestSyncedTs >= latestCachedTs) {
                        Logger.d("checkHugeGapAndFillGap(). messages synced. concat event messages");
                        concatEventMessageTs.set(true);
                        return;
                    }
                }

                try {
                    // The request carries the cached and synced bounds, plus how many window
                    // messages lie before the oldest synced point and after the latest synced
                    // point.
                    GapCheckParams gapCheckerParams = new GapCheckParams(
                        channel.getUrl(),
                        channel.getChannelType(),
                        oldestCachedTs,
                        oldestSyncedTs,
                        cachedMessages.getCountBefore(oldestSyncedTs, true),
                        latestSyncedTs,
                        latestCachedTs,
                        cachedMessages.getCountAfter(latestSyncedTs, true));

                    Pair<Boolean, GapCheckResult> checkHugeGap = repository.checkHugeGap(gapCheckerParams);
                    Logger.d("checkHugeGapAndFillGap(). hugeGap: %s, hasMore: [%s, %s], size: [%s, %s]",
                        checkHugeGap.first,
                        checkHugeGap.second.prevHasMore(), checkHugeGap.second.nextHasMore(),
                        checkHugeGap.second.getPrevMessages().size(), checkHugeGap.second.getNextMessages().size());

                    // A huge gap is only reported to the handler; no filling starts.
                    if (checkHugeGap.first) {
                        notifyHugeGapDetected();
                        return;
                    }

                    GapCheckResult gapCheckResult = checkHugeGap.second;
                    if (!gapCheckResult.getPrevMessages().isEmpty()) {
                        long ts = getOldestTs(gapCheckResult.getPrevMessages());
                        MessageCollection.this.oldestSyncedTs.setIfSmaller(ts);
                        Logger.d("requested: %s, received: %s", gapCheckerParams.getPrevCount(), gapCheckResult.getPrevMessages().size());
                        // Receiving at least as many older messages as were counted before
                        // oldestSyncedTs turns hasPrevious back on.
                        if (gapCheckResult.getPrevMessages().size() >= gapCheckerParams.getPrevCount()) {
                            Logger.d("changing hasPrevious");
                            hasPrevious = true;
                        }
                    }

                    if (!gapCheckResult.getNextMessages().isEmpty()) {
                        long ts = getLatestTs(gapCheckResult.getNextMessages());
                        MessageCollection.this.latestSyncedTs.setIfBigger(ts);
                    }

                    List<BaseMessage> combinedList = new ArrayList<>();
                    combinedList.addAll(gapCheckResult.getNextMessages());
                    combinedList.addAll(gapCheckResult.getPrevMessages());
                    List<BaseMessage> inserted = cachedMessages.insertAllIfNotExist(combinedList);
                    final List<BaseMessage> localExcludedMessages = excludeLocalUpdatedMessages(inserted, gapCheckResult.getUpsertResults());

                    if (!localExcludedMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessageAdded(CollectionEventSource.MESSAGE_FILL, localExcludedMessages);
                            }
                        });
                    }

                    final List<BaseMessage> upsertedToSentMessages = gapCheckResult.upsertedToSentMessages();
                    if (!upsertedToSentMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertedToSentMessages);
                            }
                        });
                    }
                    // Both fills start from the synced bounds that were just widened and run
                    // toward the cached bounds, each on its own worker.
                    fillNextGap(gapCheckResult.nextHasMore(), MessageCollection.this.latestSyncedTs.get(), latestCachedTs);
                    fillPreviousGap(gapCheckResult.prevHasMore(), MessageCollection.this.oldestSyncedTs.get(), oldestCachedTs);
                } catch (SendBirdException e) {
                    Logger.d("hugegap exception: " + e);
                    Logger.d("Manually filling gap.");
                    fillNextGap(true, MessageCollection.this.latestSyncedTs.get(), latestCachedTs);
                    fillPreviousGap(true, MessageCollection.this.oldestSyncedTs.get(), oldestCachedTs);
                }
            }
        });
    }


    /**
     * Sorts each message into add, update or delete using calculateUpdateAction. When replies are
     * included with parent info, window messages that are replies to it have the parent re-applied
     * and join the updates. The window is then changed in one batch per kind, in the order insert,
     * update, remove; an empty input returns an empty result.
     */
    @NonNull
    private MessageCacheUpsertResults upsertMessagesToCache(CollectionEventSource eventSource, @NonNull List<? extends BaseMessage> messages) {
        Logger.d("source: %s, messages: %s", eventSource, messages.size());
        List<BaseMessage> added = new ArrayList<>();
        List<BaseMessage> updated = new ArrayList<>();
        List<BaseMessage> deleted = new ArrayList<>();

        if (messages.size() > 0) {
            boolean updateParent = params.replyTypeFilter != ReplyTypeFilter.NONE
                && params.getMessagePayloadFilter().shouldIncludeParentMessageInfo();

            for (BaseMessage message : messages) {
                switch (calculateUpdateAction(message)) {
                    case ADD:
                        added.add(message);
                        break;
                    case UPDATE:
                        updated.add(message);
                        break;
                    case DELETE:
                        deleted.add(message);
                        break;
                }

                if (updateParent) {
                    List<BaseMessage> updatedChildren = updateParentMessageInChildMessages(message);
                    if (updatedChildren != null) {
                        updated.addAll(updatedChildren);
                    }
                }
            }

            cachedMessages.insertAllIfNotExist(added);
            cachedMessages.updateAllIfExist(updated);
            cachedMessages.removeAllIfExist(deleted);

            return new MessageCacheUpsertResults(eventSource, added, updated, deleted);
        }

        return new MessageCacheUpsertResults(eventSource);
    }

    /**
     * Returns null when the message has no children, or else the children in the window whose
     * parent info actually changed.
     */
    private List<BaseMessage> updateParentMessageInChildMessages(final BaseMessage parentMessage) {
        Logger.d("MessageCollection::updateParentMessageInChildMessages(). parentMessage: %s", parentMessage.getMessageId());
        if (parentMessage.hasChildMessages()) {
            List<BaseMessage> children = cachedMessages.filter(new Function1<BaseMessage, Boolean>() {
                @Override
                public Boolean invoke(BaseMessage baseMessage) {
                    return baseMessage.parentMessageId == parentMessage.getMessageId();
                }
            });

            List<BaseMessage> updatedChildren = new ArrayList<>();

            for (BaseMessage child : children) {
                if (child.applyParentMessage(parentMessage)) {
                    updatedChildren.add(child);
                }
            }

            return updatedChildren;
        }

        return null;
    }

    /**
     * An empty window takes any matching message, whatever its timestamp. Otherwise a matching
     * message inside the view is updated or added, and one that no longer matches or falls outside
     * the view is removed if present.
     */
    private BaseCollection.UpdateAction calculateUpdateAction(@NonNull BaseMessage message) {
        boolean belongsTo = params.belongsTo(message);

        if (cachedMessages.isEmpty()) {
            return belongsTo ? BaseCollection.UpdateAction.ADD : BaseCollection.UpdateAction.NONE;
        }

        boolean contains = cachedMessages.contains(message);
        Logger.d("++ contains = %s, belongsTo = %s", contains, belongsTo);
        if (belongsTo && shouldAddMessageToView(message)) {
            return contains ? BaseCollection.UpdateAction.UPDATE : BaseCollection.UpdateAction.ADD;
        }

        return contains ? BaseCollection.UpdateAction.DELETE : BaseCollection.UpdateAction.NONE;
    }


    /**
     * Bounds are inclusive. With a synced range of 100 to 500, hasPrevious true and hasNext false,
     * a message at 300 or at 600 is added, but one at 50 is not, because older pages are still
     * unloaded.
     */
    private boolean shouldAddMessageToView(@NonNull BaseMessage message) {
        boolean shouldAdd;
        final long createdAt = message.getCreatedAt();
        final long oldestTs = oldestSyncedTs.get();
        final long latestTs = latestSyncedTs.get();
        shouldAdd = oldestTs <= createdAt && createdAt <= latestTs ||
            createdAt <= oldestTs && !hasPrevious ||
            createdAt >= latestTs && !hasNext;
        Logger.d("shouldAddMessageToView(). messageId: %s, createdAt: %s, syncedTs: [%s/%s], shouldAdd: %s", message.getMessageId(), createdAt, oldestTs, latestTs, shouldAdd);
        return shouldAdd;
    }

    /**
     * Changes the messages themselves, so anything holding the same objects sees the filtered
     * payload.
     */
    private void filterMessagePayload(@NonNull List<BaseMessage> messages) {
        for (BaseMessage message : messages) {
            message.filterMessagePayload(params.getMessagePayloadFilter());
        }
    }

    /**
     * Skips all work when no handler is set, and applies the same non-live gating as the other
     * notify methods. The handler is read again on the UI thread, and added, updated and deleted
     * lists are reported in that order, each only if non-empty.
     */
    private void notifyCacheUpsertResults(final MessageCacheUpsertResults cacheApplyResults) {
        Logger.i(">> MessageCollection::notifyCacheUpsertResults(). live: %s", isLive());
        if (handler == null) {
            return;
        }

        if (!isLive()) {
            if (!getCollectionLifecycle().initializeStarted$sendbird_release()) return;
            if (!isLocalSource(cacheApplyResults.getCollectionEventSource())) return;

            Logger.d("init started. local source: %s", cacheApplyResults.getCollectionEventSource());
        }

        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final MessageCollectionHandler messageHandler = handler;
                if (messageHandler == null) return;

                Logger.d(">> MessageCollection::notifyCacheUpsertResults(). context: %s, added: %s, updated: %s, deleted: %s",
                    cacheApplyResults.getCollectionEventSource(),
                    cacheApplyResults.getAddedMessages().size(), cacheApplyResults.getUpdatedMessages().size(), cacheApplyResults.getDeletedMessages().size());

                List<BaseMessage> added = cacheApplyResults.getAddedMessages();
                if (added.size() > 0) {
                    filterMessagePayload(added);
                    messageHandler.onMessagesAdded(new MessageContext(cacheApplyResults.getCollectionEventSource(), added.get(0).getSendingStatus()), channel, added);
                }

                List<BaseMessage> updated = cacheApplyResults.getUpdatedMessages();
                if (updated.size() > 0) {
                    // Payload filtering applies to added and updated messages but not to deleted
                    // ones.
                    filterMessagePayload(updated);
                    messageHandler.onMessagesUpdated(new MessageContext(cacheApplyResults.getCollectionEventSource(), updated.get(0).getSendingStatus()), channel, updated);
                }

                List<BaseMessage> deleted = cacheApplyResults.getDeletedMessages();
                if (deleted.size() > 0) {
                    messageHandler.onMessagesDeleted(new MessageContext(cacheApplyResults.getCollectionEventSource(), deleted.get(0).getSendingStatus()), channel, deleted);
                }

                if (cacheApplyResults.hasChanges()) {
                    notifyDataSetChangedExceptLocalSource(cacheApplyResults.getCollectionEventSource());
                }
            }
        });
    }

    @Nullable
    static BaseMessage getMessageFromCache(long sid) {
        // Looks up a single message by id in the local store through the repository, independently
        // of any collection instance.
        return MessageRepository.loadMessageFromCache(sid);
    }

    /**
     * True only when the list is non-empty and endTs falls outside the span from its oldest to its
     * newest timestamp.
     */
    private static boolean shouldLoadMore(@NonNull List<BaseMessage> messages, long endTs) {
        Logger.d("MessageCollection::shouldLoadMore(). list size=%s, endTs=%s", messages.size(), endTs);
        if (messages.isEmpty()) return false;
        return !(endTs >= getOldestTs(messages) && endTs <= getLatestTs(messages));
    }

    /**
     * Reads only the first and last elements, so it relies on the list being sorted in either
     * direction. An empty list gives 0, the same value as an empty latestSyncedTs.
     */
    private static long getLatestTs(@NonNull List<BaseMessage> messages) {
        Logger.d("getLatestTs(). size: %s", messages.size());
        if (messages.isEmpty()) return 0L;
        BaseMessage firstMessage = messages.get(0);
        BaseMessage lastMessage = messages.get(messages.size() - 1);
        Logger.d(
            "getLatestTs(). firstMessage: [%s/%s], lastMessage: [%s/%s]",
            firstMessage.getMessageId(), firstMessage.getCreatedAt(),
            lastMessage.getMessageId(), lastMessage.getCreatedAt());
        return Math.max(firstMessage.getCreatedAt(), lastMessage.getCreatedAt());
    }

    /**
     * Same first-and-last rule as getLatestTs. An empty list gives Long.MAX_VALUE, matching an
     * empty oldestSyncedTs, so setIfSmaller leaves the range unchanged.
     */
    private static long getOldestTs(@NonNull List<BaseMessage> messages) {
        Logger.d("getOldestTs(). size: %s", messages.size());
        if (messages.isEmpty()) return Long.MAX_VALUE;
        BaseMessage firstMessage = messages.get(0);
        BaseMessage lastMessage = messages.get(messages.size() - 1);
        Logger.d(
            "getOldestTs(). firstMessage: [%s/%s], lastMessage: [%s/%s]",
            firstMessage.getMessageId(), firstMessage.getCreatedAt(),
            lastMessage.getMessageId(), lastMessage.getCreatedAt());
        return Math.min(firstMessage.getCreatedAt(), lastMessage.getCreatedAt());
    }

    @NonNull
    private List<BaseMessage> excludeLocalUpdatedMessages(@NonNull RepositoryMessageLoadResult loadResult) {
        return excludeLocalUpdatedMessages(loadResult.getMessages(), loadResult.getUpsertResults());
    }

    /**
     * Works on a copy, so the caller's list is unchanged. Messages whose upsert moved them from
     * pending or failed to succeeded are removed by equality.
     */
    @NonNull
    private List<BaseMessage> excludeLocalUpdatedMessages(@NonNull List<BaseMessage> messages, @NonNull List<MessageUpsertResult> upsertResults) {
        List<BaseMessage> copiedMessages = new ArrayList<>(messages);
        for (MessageUpsertResult upsertResult : upsertResults) {
            switch (upsertResult.getType()) {
                case PENDING_TO_SUCCEEDED:
                case FAILED_TO_SUCCEEDED:
                    copiedMessages.remove(upsertResult.getUpsertedMessage());
                    break;
            }
        }
        return copiedMessages;
    }


    /**
     * Remove failed messages.
     *
     * @param messages List of failed messages to remove.
     * @param handler  {@link RemoveFailedMessagesHandler} to handle onResult()
     */
    public void removeFailedMessages(@NonNull final List<BaseMessage> messages, @Nullable final RemoveFailedMessagesHandler handler) {
        final CollectionLifecycle lifecycle = getCollectionLifecycle();
        Logger.d(">> MessageCollection::removeFailedMessages(). size: %s. lifecycle: %s", messages.size(), lifecycle);
        if (!lifecycle.initializeStarted$sendbird_release()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                @Override
                public void run(@NonNull RemoveFailedMessagesHandler handler) {
                    switch (lifecycle) {
                        case CREATED:
                            handler.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                        case DISPOSED:
                            handler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    throwIfNotInitializeStarted();

                    // delete from db.
                    final List requestIds = MessageDataSource.getInstance().deleteFailedMessages(channel, messages);
                    Logger.d(">> MessageCollection::removeFailedMessages(). deleted: %s", requestIds.size());
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveFailedMessagesHandler handler) {
                            handler.onResult(requestIds, null);
                        }
                    });
                } catch (final Exception e) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveFailedMessagesHandler handler) {
                            handler.onResult(null, new SendBirdException(e));
                        }
                    });
                }
            }
        });
    }

    /**
     * Remove all failed messages of this channel.
     *
     * @param handler {@link RemoveAllFailedMessagesHandler} to handle onResult()
     */
    public void removeAllFailedMessages(@Nullable final RemoveAllFailedMessagesHandler handler) {
        final CollectionLifecycle lifecycle = getCollectionLifecycle();
        Logger.d(">> MessageCollection::removeAllFailedMessages(). lifecycle: %s", lifecycle);
        if (!lifecycle.initializeStarted$sendbird_release()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                @Override
                public void run(@NonNull RemoveAllFailedMessagesHandler handler) {
                    switch (lifecycle) {
                        case CREATED:
                            handler.onResult(new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                        case DISPOSED:
                            handler.onResult(new SendBirdException("Collection has been disposed.", 800600));
                            break;
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    throwIfNotInitializeStarted();
                    MessageDataSource.getInstance().deleteAllFailedMessages(channel);
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveAllFailedMessagesHandler handler) {
                            handler.onResult(null);
                        }
                    });
                } catch (final Exception e) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveAllFailedMessagesHandler handler) {
                            handler.onResult(new SendBirdException(e));
                        }
                    });
                }
            }
        });
    }

    /**
     * Gets a {@link GroupChannel GroupChannel} instance related to this MessageCollection.
     */
    @NonNull
    public GroupChannel getChannel() {
        return channel;
    }

    /**
     * Builder for MessageCollection object.
     */
    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final GroupChannel channel;
        private final MessageListParams params;
        private MessageCollectionHandler handler;

        public Builder(@NonNull GroupChannel channel, @NonNull MessageListParams params) {
            this.channel = channel;
            this.params = params;
        }

        /**
         * Sets MessageCollectionHandler and get ready to receive changes from MessageCollection.
         *
         * @param handler The event handler of {@link MessageCollectionHandler MessageCollectionHandler}.
         * @return MessageCollection.Builder
         */
        public Builder setMessageCollectionHandler(@NonNull MessageCollectionHandler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Sets MessageCollection starting point.
         * Default: Long.MAX_VALUE
         *
         * @param startingPoint The starting point of MessageCollection
         * @return MessageCollection.Builder
         */
        public Builder setStartingPoint(long startingPoint) {
            bundle.putLong("KEY_MESSAGE_STARTING_POINT", startingPoint);
            return this;
        }

        /**
         * Creates MessageCollection instance.
         *
         * @return MessageCollection instance with a MessageListParams
         */
        @NonNull
        public MessageCollection build() {
            Logger.d("build(). channel: %s", channel.getUrl());
            // The collection works on params.clone() rather than on the caller's object.
            MessageListParams clonedParams = params.clone();
            int previousResultSize = clonedParams.getPreviousResultSize();
            int nextResultSize = clonedParams.getNextResultSize();
            // A non-positive page size is replaced with 40, because the flag checks compare counts
            // against it: with 0, "count >= 0" would keep hasPrevious or hasNext true forever.
            if (previousResultSize <= 0) {
                Logger.w("-- warning (previous size is set the default value)");
                clonedParams.setPreviousResultSize(40);
            }
            if (nextResultSize <= 0) {
                Logger.w("-- warning (next size is set the default value)");
                clonedParams.setNextResultSize(40);
            }

            MessageCollection messageCollection = new MessageCollection(channel, clonedParams, bundle);
            // The handler goes through the setter, so a Builder with no handler yields a
            // collection with a null handler.
            messageCollection.setMessageCollectionHandler(handler);
            return messageCollection;
        }
    }

    /**
     * deletedMessages is not final because addDeletedMessages replaces it with a merged list.
     */
    private static class MessageCacheUpsertResults {
        private final CollectionEventSource collectionEventSource;
        private final List<BaseMessage> addedMessages;
        private final List<BaseMessage> updatedMessages;
        private List<BaseMessage> deletedMessages;

        private MessageCacheUpsertResults(CollectionEventSource collectionEventSource, @NonNull List<BaseMessage> addedMessages, @NonNull List<BaseMessage> updatedMessages, @NonNull List<BaseMessage> deletedMessages) {
            this.collectionEventSource = collectionEventSource;
            this.addedMessages = addedMessages;
            this.updatedMessages = updatedMessages;
            this.deletedMessages = deletedMessages;
        }

        private MessageCacheUpsertResults(CollectionEventSource collectionEventSource) {
            this.collectionEventSource = collectionEventSource;
            this.addedMessages = new ArrayList<>();
            this.updatedMessages = new ArrayList<>();
            this.deletedMessages = new ArrayList<>();
        }

        public CollectionEventSource getCollectionEventSource() {
            return collectionEventSource;
        }

        @NonNull
        private List<BaseMessage> getAddedMessages() {
            return addedMessages;
        }

        @NonNull
        private List<BaseMessage> getUpdatedMessages() {
            return updatedMessages;
        }

        @NonNull
        private List<BaseMessage> getDeletedMessages() {
            return deletedMessages;
        }

        private boolean hasChanges() {
            return !addedMessages.isEmpty() || !updatedMessages.isEmpty() || !deletedMessages.isEmpty();
        }

        /**
         * Merging through a HashSet drops duplicates between the two lists but does not keep their
         * order.
         */
        private void addDeletedMessages(@NonNull List<BaseMessage> messages) {
            if (messages.isEmpty()) return;

            Set<BaseMessage> deletedSet = new HashSet<>(this.deletedMessages);
            deletedSet.addAll(messages);
            this.deletedMessages = new ArrayList<>(deletedSet);
        }

        @Override
        public String toString() {
            return "MessageCacheUpsertResults{" +
                "collectionEventSource=" + collectionEventSource +
                ", addedMessages=" + addedMessages +
                ", updatedMessages=" + updatedMessages +
                ", deletedMessages=" + deletedMessages +
                '}';
        }
    }

    /**
     * `messages` is mutable because initialize and loadNext append cache-until-end results to it
     * after construction; empty() gives fresh mutable lists for the same reason.
     */
    private static class LoadResult {
        private final List<BaseMessage> messages;
        private final List<BaseMessage> upsertToSentMessages;


        public LoadResult(@NonNull List<BaseMessage> messages, @NonNull List<BaseMessage> upsertToSentMessages) {
            this.messages = messages;
            this.upsertToSentMessages = upsertToSentMessages;
        }

        @NonNull
        public List<BaseMessage> getMessages() {
            return messages;
        }

        @NonNull
        public List<BaseMessage> getUpsertToSentMessages() {
            return upsertToSentMessages;
        }

        public static LoadResult empty() {
            return new LoadResult(new ArrayList<BaseMessage>(), new ArrayList<BaseMessage>());
        }
    }
}
