// Stand-in for the Sendbird SyncManager, written from the app's calls: the user's local cache of
// channels and messages over the in-process chat. It keeps the messages that failed to send, and
// holds collection events back while sync is paused. Events are posted to the main Looper.
package com.sendbird.syncmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.List;

public class SendBirdSyncManager {
    private static final SendBirdSyncManager INSTANCE = new SendBirdSyncManager();

    private String userId;
    private boolean paused;
    private final List<Runnable> held = new ArrayList<>();
    /** Messages of the user that failed to send, kept until sent again, deleted or cleared. */
    private final List<BaseMessage> failed = new ArrayList<>();

    /** The stand-in writes no log, so there is no level to set. */
    public static void setLoggerLevel(int level) {
    }

    /** Opens the cache of the user; another user's cache is dropped. */
    public static void setup(Context context, String userId, CompletionHandler handler) {
        SendBirdException e = null;
        synchronized (INSTANCE) {
            if (userId == null || userId.isEmpty()) {
                e = new SendBirdException("Invalid user id.", 400111);
            } else if (!userId.equals(INSTANCE.userId)) {
                INSTANCE.failed.clear();
                INSTANCE.userId = userId;
            }
        }
        final SendBirdException error = e;
        if (handler != null) {
            post(() -> handler.onCompleted(error));
        }
    }

    public static SendBirdSyncManager getInstance() {
        return INSTANCE;
    }

    public synchronized void pauseSync() {
        paused = true;
    }

    /** Delivers the events held while paused. */
    public void resumeSync() {
        List<Runnable> events;
        synchronized (this) {
            paused = false;
            events = new ArrayList<>(held);
            held.clear();
        }
        for (Runnable r : events) {
            post(r);
        }
    }

    public synchronized void clearCache(String userId) {
        if (userId != null && userId.equals(this.userId)) {
            failed.clear();
            this.userId = null;
        }
    }

    // ---- used by the collections ----

    synchronized void dispatch(Runnable event) {
        if (paused) {
            held.add(event);
        } else {
            post(event);
        }
    }

    synchronized List<BaseMessage> failedMessages(String channelUrl) {
        List<BaseMessage> result = new ArrayList<>();
        for (BaseMessage m : failed) {
            if (m.getChannelUrl().equals(channelUrl)) {
                result.add(m);
            }
        }
        return result;
    }

    synchronized void setFailed(BaseMessage message, boolean isFailed) {
        failed.remove(message);
        if (isFailed) {
            failed.add(message);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
