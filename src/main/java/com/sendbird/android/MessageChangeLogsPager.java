/*
 * Fetches message change logs for a group channel on a single background worker, paging by token
 * and passing each page to a handler. request reads a token from the data source; with none, it
 * fetches a first page from the source's default timestamp, then follows tokens while the server
 * reports more. An invalid-token error (code 400111) invalidates the stored token and resubmits
 * the request, with a shared counter capping these retries at three. dispose shuts the worker
 * down.
 */
package com.sendbird.android;

import android.text.TextUtils;

import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

class MessageChangeLogsPager {
    private final BaseChannel channel;

    private final MessageChangeLogsParams params;
    /**
     * One thread runs all submitted tasks in order, so retryCount is only touched by one task at a
     * time.
     */
    private final CancelableExecutorService changeLogsWorker = new CancelableExecutorService(Executors.newSingleThreadExecutor());

    public MessageChangeLogsPager(BaseChannel channel) {
        this.channel = channel;
        params = MessageChangeLogsParams.createMessageChangeLogsParamsWithoutFilter();
    }

    private final int MAX_RETRY_COUNT = 3;
    /**
     * Shared across requests; it is reset to 0 after a finished run or once the cap is hit.
     */
    private int retryCount = 0;

    public Future<String> request(final TokenDataSource dataSource, final MessageChangeLogsHandler handler) {
        // When the worker is not enabled, nothing is fetched and the handler is never called.
        if (!changeLogsWorker.isEnabled()) return TaskQueue.dummyFuture();

        return changeLogsWorker.submit(new Callable<String>() {
            @Override
            public String call() {
                // notify error and finish
                if (retryCount >= MAX_RETRY_COUNT) {
                    Logger.d("exceeded max retry count");
                    handler.onError(new SendBirdException("Invalid token error exceeded max retry count", 400111));

                    retryCount = 0;
                    return null;
                }

                MessageChangeLogsResult messageChangeLogsResult = null;
                AtomicReference<String> token = new AtomicReference<>(dataSource.getToken());
                try {
                    // Other channel types fetch nothing, so the result stays null and the future
                    // yields null.
                    if (channel instanceof GroupChannel) {
                        // no token yet: fetch the first page by the default timestamp
                        if (TextUtils.isEmpty(token.get())) {
                            Logger.d("++ changelogs token=%s", token.get());
                            long defaultTimestamp = dataSource.getDefaultTimestamp();
                            Logger.d("++ changelogs default timestamp=%s", defaultTimestamp);
                            messageChangeLogsResult = channel.getMessageChangeLogsBlocking(null, defaultTimestamp, params.getMessagePayloadFilter(), params.getReplyTypeFilter(), true);
                            // This replaces the empty token, so the loop below carries on from
                            // the token the first page returned.
                            token.set(messageChangeLogsResult.getToken());
                            handler.onResult(messageChangeLogsResult.getUpdatedMessages(), messageChangeLogsResult.getDeletedMessageIds(), messageChangeLogsResult.getToken());
                        }

                        while (!TextUtils.isEmpty(token.get())) {
                            try {
                                messageChangeLogsResult = channel.getMessageChangeLogsBlocking(token.get(), null, params.getMessagePayloadFilter(), params.getReplyTypeFilter(), true);
                                // A null token ends the loop, yet the handler still receives this
                                // last page's own token.
                                token.set(messageChangeLogsResult.hasMore() ? messageChangeLogsResult.getToken() : null);
                                handler.onResult(messageChangeLogsResult.getUpdatedMessages(), messageChangeLogsResult.getDeletedMessageIds(), messageChangeLogsResult.getToken());
                            } catch (SendBirdException e) {
                                Logger.d("message changelog api error with token: " + e);
                                // invalid token: drop it and retry with a fresh request
                                if (e.getCode() == 400111) {
                                    dataSource.invalidateToken();
                                    retryCount++;
                                    // The resubmitted task queues behind this one on the same
                                    // thread, and its future is dropped, so the caller's future
                                    // gets null. After three invalid-token failures in a row, the
                                    // fourth task sees retryCount 3, reports the error and resets
                                    // the counter.
                                    request(dataSource, handler);
                                } else {
                                    // Rethrown errors reach the outer catch and go to onError.
                                    throw e;
                                }

                                return null;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.w(e);
                    handler.onError(new SendBirdException(e));
                }

                Logger.d("retryCount: %s", retryCount);
                // Returns the token of the last page fetched, or null if nothing was fetched.
                retryCount = 0;
                return messageChangeLogsResult != null ? messageChangeLogsResult.getToken() : null;
            }
        });
    }

    public void dispose() {
        Logger.d("dispose");
        changeLogsWorker.shutdown();
    }
}
