/*
 * Loads a group channel's messages around a timestamp, choosing between the local cache and the
 * server. Each loader takes the stored list params, sets the previous and next sizes and
 * inclusiveness it needs, and goes either to loadMessages (cache first, with server and cache
 * fallback) or to loadMessagesWithoutCache (server only). Server results are upserted into
 * MessageDataSource when the channel supports local caching, and the loaded lists get the params'
 * payload filter before they are returned. Change logs and gap checks go through the same params,
 * and the change-log pager made in the constructor is released by dispose.
 */
package com.sendbird.android;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.repository.RepositoryMessageLoadResult;
import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class MessageRepository {
    /**
     * Page size used by fillPreviousGap and fillNextGap for their server-only fetches, in place of
     * the sizes held in params.
     */
    private final int FILL_MESSAGE_COUNT = 100;
    private final GroupChannel channel;
    /**
     * Shared template for every load; loaders that change sizes or inclusiveness clone it first,
     * so these changes never leak into later calls.
     */
    private final MessageListParams params;
    private final MessageChangeLogsPager changeLogsPager;

    MessageRepository(@NonNull GroupChannel channel, @NonNull MessageListParams params) {
        this.channel = channel;
        this.params = params;
        this.changeLogsPager = new MessageChangeLogsPager(channel);
    }

    void dispose() {
        Logger.d(">> MessageRepository::dispose()");
        this.changeLogsPager.dispose();
    }

    /**
     * Wraps the caller's handler so that an updated message that no longer matches the params is
     * reported as deleted, letting the caller drop it instead of showing it.
     */
    void requestChangeLogs(TokenDataSource token, MessageChangeLogsHandler handler) {
        Logger.d(">> MessageRepository::requestChangeLogs()");
        this.changeLogsPager.request(token, new MessageChangeLogsHandler() {
            @Override
            public void onError(SendBirdException e) {
                // Errors pass through unchanged.
                handler.onError(e);
            }

            @Override
            public void onResult(List<? extends BaseMessage> updatedMessages, List<Long> deletedMessageIds, String nextToken) {
                Logger.d("++ updatedMessages size=%s, deletedMessageIds size=%s, token=%s",
                        updatedMessages.size(), deletedMessageIds.size(), nextToken);

                List<BaseMessage> belongedMessages = new ArrayList<>();
                for (BaseMessage message : updatedMessages) {
                    // A message rejected by belongsTo, say with ID 42, is not returned as updated;
                    // 42 is appended to the deletedMessageIds list received from the pager.
                    if (params.belongsTo(message)) {
                        // Matching messages are trimmed in place to the params' payload filter
                        // before they reach the caller.
                        message.filterMessagePayload(params.getMessagePayloadFilter());

                        belongedMessages.add(message);
                    } else {
                        deletedMessageIds.add(message.getMessageId());
                    }
                }

                handler.onResult(belongedMessages, deletedMessageIds, nextToken);
            }
        });
    }

    /**
     * Public entry: the anchor is inclusive, the cache may be used, and the size comes from the
     * stored params.
     */
    RepositoryMessageLoadResult loadNext(long anchorTs) throws Exception {
        Logger.d(">> MessageRepository::loadNext()");
        return loadNext(anchorTs, false, true, this.params.getNextResultSize());
    }

    /**
     * Setting the previous size to 0 on the clone makes the request cover only messages after the
     * anchor; forwardToServer true skips the cache path even when local caching is on.
     */
    private RepositoryMessageLoadResult loadNext(long anchorTs, boolean forwardToServer, boolean inclusive, int nextResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadNext()");

        MessageListParams params = this.params.clone();
        params.setPreviousResultSize(0);
        params.setInclusive(inclusive);
        params.setNextResultSize(nextResultSize);

        // Both conditions must hold to try the cache; otherwise the server is queried directly.
        if (SendBird.isUsingLocalCaching() && !forwardToServer) {
            return loadMessages(this.channel, anchorTs, params);
        } else {
            return loadMessagesWithoutCache(this.channel, anchorTs, params);
        }
    }

    RepositoryMessageLoadResult loadPrevious(long anchorTs) throws Exception {
        Logger.d(">> MessageRepository::loadPrevious()");
        return loadPrevious(anchorTs, false, true, this.params.getPreviousResultSize());
    }

    /**
     * Mirror of the next-loader: the next size is 0, so only messages before the anchor are
     * requested.
     */
    private RepositoryMessageLoadResult loadPrevious(long anchorTs, boolean forwardToServer, boolean inclusive, int prevResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadPrevious()");

        MessageListParams params = this.params.clone();
        params.setNextResultSize(0);
        params.setInclusive(inclusive);
        params.setPreviousResultSize(prevResultSize);

        if (SendBird.isUsingLocalCaching() && !forwardToServer) {
            return loadMessages(this.channel, anchorTs, params);
        } else {
            return loadMessagesWithoutCache(this.channel, anchorTs, params);
        }
    }

    /**
     * Uses the stored params unchanged, so both the previous and the next sizes apply around the
     * anchor, and goes to the server only.
     */
    RepositoryMessageLoadResult loadPreviousAndNextWithoutCache(long anchorTs) throws Exception {
        Logger.d(">> MessageRepository::loadPreviousAndNext()");

        return loadMessagesWithoutCache(this.channel, anchorTs, this.params);
    }

    /**
     * Cache only; returns an empty list when local caching is off.
     */
    List<BaseMessage> loadPreviousAndNextFromCache(long anchorTs) {
        return loadMessagesFromCache(anchorTs, this.channel, this.params);
    }

    /**
     * Pages forward through the cache from the anchor, each page inclusive and anchored at the
     * previous page's last message, until a page comes back short. With a next size of 20, a page
     * with 20 counted messages moves on, and one with 7 ends the loop.
     */
    List<BaseMessage> loadNextFromCacheUntilEnd(long anchorTs) {
        Logger.d(">> MessageRepository::loadNextFromCacheByEnd() ts=%s", anchorTs);

        List<BaseMessage> messages = new ArrayList<>();
        boolean hasNext = true;

        while (hasNext) {
            MessageListParams params = this.params.clone();
            params.setPreviousResultSize(0);
            params.setInclusive(true);

            List<BaseMessage> messagesFromCache = loadMessagesFromCache(anchorTs, this.channel, params);
            messages.addAll(messagesFromCache);

            // A page counts toward continuing only by what countExceptSameTsMessages returns for
            // the anchor; an empty page gives zero, which stops the loop whenever the next size is
            // positive.
            hasNext = params.countExceptSameTsMessages(messagesFromCache, anchorTs)
                    >= params.getNextResultSize();

            if (!messagesFromCache.isEmpty()) {
                // An empty page leaves the anchor where it is; otherwise the anchor moves to the
                // creation time of the page's last message.
                anchorTs = messagesFromCache.get(messagesFromCache.size() - 1).getCreatedAt();
            }
        }

        return messages;
    }

    /**
     * Serves from the cache only when the channel's chunk covers both the anchor and the loaded
     * messages, and, if a next size is set, when enough of them are newer than the anchor.
     * Otherwise it asks the server; if that fails while local caching is on, the cache result is
     * returned instead of the error.
     */
    private static RepositoryMessageLoadResult loadMessages(@NonNull final GroupChannel channel,
                                                            final long messageTs,
                                                            @NonNull MessageListParams params) throws Exception {
        Logger.d(">> MessageRepository::loadMessages()");

        if (SendBird.isUsingLocalCaching()) {
            final MessageChunk messageChunk = channel.getMessageChunk();
            // A null chunk or an anchor outside it means the cache may be incomplete there, so the
            // server is used.
            if (messageChunk != null && messageChunk.contains(messageTs)) {

                /**
                 * Try loading messages within the chunk.
                 */
                final List<BaseMessage> messageFromCache = loadMessagesFromCache(messageTs, channel, params);
                Logger.d(">> MessageRepository::loadMessages(). messageFromCache: %s", messageFromCache.size());

                /**
                 * Return the messages if found.
                 */
                if (messageChunk.contains(messageFromCache)) {
                    if (params.getNextResultSize() > 0) {
                        int req = 0;
                        for (BaseMessage m : messageFromCache) {
                            // Strictly greater, so messages sharing the anchor's timestamp don't
                            // count. Example: next size 30 and 25 newer messages in the cache
                            // means the server is queried.
                            if (m.getCreatedAt() > messageTs) {
                                ++req;
                            }
                        }

                        if (req >= params.getNextResultSize()) {
                            Logger.d(">> MessageRepository::loadMessages(). db messages within chunk.");
                            return new RepositoryMessageLoadResult(false, messageFromCache);
                        } else {
                            Logger.d(">> MessageRepository::loadMessages(). message in chunk less than limit.");
                            // forward
                        }
                    } else {
                        Logger.d(">> MessageRepository::loadMessages(). db messages within chunk.");
                        return new RepositoryMessageLoadResult(false, messageFromCache);
                    }
                }
            }
        }

        /**
         * Try loading messages from the server.
         */
        final AtomicReference<RepositoryMessageLoadResult> resultRef = new AtomicReference<>();
        // Holders let the server outcome be inspected after the try block, keeping the fallback
        // decision in one place.
        final AtomicReference<Exception> exceptionRef = new AtomicReference<>();
        try {
            resultRef.set(loadMessagesWithoutCache(channel, messageTs, params));
        } catch (Exception e) {
            exceptionRef.set(e);
        }

        RepositoryMessageLoadResult result = resultRef.get();
        // Without local caching the original exception is rethrown. With it, the result is built
        // from the cache with true as its first argument, unlike the other results here, which
        // pass false.
        if (exceptionRef.get() != null) {
            if (!SendBird.isUsingLocalCaching()) {
                throw exceptionRef.get();
            }

            /**
             * Falling back to local cache
             */
            result = new RepositoryMessageLoadResult(true, loadMessagesFromCache(messageTs, channel, params));
        }

        // When no exception was caught, result holds the server load set at the assignment inside
        // the try block.
        Logger.i("++ load messages result size : " + result.getMessages().size());
        return result;
    }

    /**
     * Requests every payload field so the full messages can be upserted into the local store, then
     * trims them to the caller's filter, so the store receives the messages before the trim is
     * applied.
     */
    private static RepositoryMessageLoadResult loadMessagesWithoutCache(@NonNull final BaseChannel channel,
                                                                        final long messageTs,
                                                                        @NonNull MessageListParams params) throws Exception {
        Logger.d(">> MessageRepository::loadMessagesWithoutCache()");

        MessageListParams getMessagesParams = MessageListParams.cloneIncludingAllPayload(params);
        // Blocks the calling thread until the server answers or the call throws.
        List<BaseMessage> messages = channel.getMessagesBlocking(null, messageTs, getMessagesParams);

        Logger.d(">> MessageRepository::loadMessagesWithoutCache. messages: %s", messages.size());

        // Stays empty when the channel doesn't support caching or the server returned nothing.
        List<MessageUpsertResult> upsertResults = Collections.emptyList();
        if (channel.isLocalCachingSupported() && !messages.isEmpty()) {
            upsertResults = MessageDataSource.getInstance().upsertAll(messages, false);
        }

        Logger.d(">> MessageRepository::loadMessagesWithoutCache. upsertResults: %s", upsertResults.size());

        filterMessagePayload(params, messages);
        return new RepositoryMessageLoadResult(false, messages, upsertResults);
    }

    private static List<BaseMessage> loadMessagesFromCache(final long messageTs,
                                                           @NonNull final BaseChannel channel,
                                                           @NonNull MessageListParams params) {
        Logger.d(">> MessageRepository::loadMessagesFromCache()");
        // With local caching off, an empty immutable list is returned, so callers must not add to
        // it.
        if (!SendBird.isUsingLocalCaching()) {
            return Collections.emptyList();
        }

        List<BaseMessage> list = MessageDataSource.getInstance().loadMessages(messageTs, channel, params);
        Logger.d(">> MessageRepository::loadMessagesFromCache(). list: %s", list.size());

        filterMessagePayload(params, list);
        return list;
    }

    /**
     * Single-message lookup by ID; unlike the list loaders, no payload filter is applied here.
     */
    static BaseMessage loadMessageFromCache(final long messageId) {
        final BaseMessage message = MessageDataSource.getInstance().getMessage(messageId);
        Logger.d(">> MessageRepository::loadMessageFromCache(). messageId: %s, message: %s", messageId, message);
        return message;
    }

    /**
     * Asks the server whether the gap around the given position is huge. If so it returns true
     * with no result; otherwise it returns false with the previous and next messages, their
     * has-more flags and their upsert results.
     */
    Pair<Boolean, GapCheckResult> checkHugeGap(@NonNull GapCheckParams getAroundMessageParams) throws SendBirdException {

        /**
         * Check the huge gap to the message with targetTs param.
         * @returns hasGap if there is huge gap between messages in DB and remote side.
         * @returns messageList which returned from remote server if there are no gap between DB and remote side.
         */
        Logger.d(">> MessageRepository::checkHugeGap(). params: %s", getAroundMessageParams);

        MessageListParams params = MessageListParams.cloneIncludingAllPayload(this.params);
        JsonElement response = APIClient.getInstance().checkHugeGapOrGetMessages(params, getAroundMessageParams);

        JsonObject jsonObject = response.getAsJsonObject();
        // A missing is_huge_gap field counts as no huge gap.
        boolean isHugeGap = jsonObject.has("is_huge_gap") && jsonObject.get("is_huge_gap").getAsBoolean();
        if (isHugeGap) {
            return new Pair<Boolean, GapCheckResult>(true, null);
        }

        List<BaseMessage> prevMessages = new ArrayList<>();
        List<BaseMessage> nextMessages = new ArrayList<>();

        JsonArray prevMessagesNow = jsonObject.get("prev_messages").getAsJsonArray();
        for (JsonElement message : prevMessagesNow) {
            // Entries that createMessage cannot turn into a message come back null and are
            // skipped.
            BaseMessage msg = BaseMessage.createMessage(message, this.channel.getUrl(), BaseChannel.ChannelType.GROUP);
            if (msg != null) {
                prevMessages.add(msg);
            }
        }

        JsonArray nextMessagesNow = jsonObject.get("next_messages").getAsJsonArray();
        for (JsonElement message : nextMessagesNow) {
            BaseMessage msg = BaseMessage.createMessage(message, this.channel.getUrl(), BaseChannel.ChannelType.GROUP);
            if (msg != null) {
                nextMessages.add(msg);
            }
        }

        // A missing has-more field is read as false.
        boolean hasPrevious = jsonObject.has("prev_hasmore") && jsonObject.get("prev_hasmore").getAsBoolean();
        boolean hasNext = jsonObject.has("next_hasmore") && jsonObject.get("next_hasmore").getAsBoolean();

        // Upsert results from the previous list come first, followed by those from the next list.
        List<MessageUpsertResult> upsertResults = new ArrayList<>();
        if (this.channel.isLocalCachingSupported()) {
            if (!prevMessages.isEmpty()) {
                upsertResults.addAll(MessageDataSource.getInstance().upsertAll(prevMessages, false));
            }
            if (!nextMessages.isEmpty()) {
                upsertResults.addAll(MessageDataSource.getInstance().upsertAll(nextMessages, false));
            }
        }

        // Filtering runs after the upserts, which receive the messages as fetched with the
        // full-payload params.
        filterMessagePayload(this.params, prevMessages);
        filterMessagePayload(this.params, nextMessages);

        GapCheckResult result = new GapCheckResult(prevMessages, nextMessages, hasPrevious, hasNext, upsertResults);
        return new Pair<>(false, result);
    }

    /**
     * Server-only, exclusive fetch of up to 100 messages before startTs.
     */
    RepositoryMessageLoadResult fillPreviousGap(long startTs) throws Exception {
        Logger.d("fillPreviousGap, startTs=%s", startTs);
        return loadPreviousWithoutCache(startTs, FILL_MESSAGE_COUNT);
    }

    /**
     * Server-only, exclusive fetch of up to 100 messages after startTs.
     */
    RepositoryMessageLoadResult fillNextGap(long startTs) throws Exception {
        Logger.d("fillNextGap, startTs=%s", startTs);
        return loadNextWithoutCache(startTs, FILL_MESSAGE_COUNT);
    }

    RepositoryMessageLoadResult loadNextWithoutCache(long lastMessageTs, int nextResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadNextWithoutCache()");
        // Passes forwardToServer true and inclusive false, bypassing the cache whatever the
        // caching setting.
        return this.loadNext(lastMessageTs, true, false, nextResultSize);
    }

    RepositoryMessageLoadResult loadPreviousWithoutCache(long nextMessageTs, int prevResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadPreviousWithoutCache()");
        // Same as the next variant but toward older messages, with the previous size set from
        // prevResultSize.
        return this.loadPrevious(nextMessageTs, true, false, prevResultSize);
    }

    /**
     * Trims each message in place, so every holder of these message objects sees the filtered
     * payload.
     */
    private static void filterMessagePayload(MessageListParams params,
                                             @NonNull List<BaseMessage> messages) {
        for (BaseMessage message : messages) {
            message.filterMessagePayload(params.getMessagePayloadFilter());
        }
    }

}
