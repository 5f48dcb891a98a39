// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: an in-process chat that keeps
// users, channels and messages in memory. Every callback is posted to the Android main Looper.
package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendBird {

    public enum ConnectionState { OPEN, CONNECTING, CLOSED }

    public enum PushTokenRegistrationStatus { SUCCESS }

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }

    public interface ConnectionHandler {
        void onReconnectStarted();

        void onReconnectSucceeded();

        void onReconnectFailed();
    }

    public interface RegisterPushTokenWithStatusHandler {
        void onRegistered(PushTokenRegistrationStatus status, SendBirdException e);
    }

    public interface UnregisterPushTokenHandler {
        void onUnregistered(SendBirdException e);
    }

    public interface UnregisterPushTokenAllHandler {
        void onUnregistered(SendBirdException e);
    }

    /** Channel events; the SDK calls these on every registered handler. */
    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onChannelChanged(BaseChannel channel) {
        }

        public void onUserJoined(GroupChannel channel, User user) {
        }

        public void onReadReceiptUpdated(GroupChannel channel) {
        }

        public void onTypingStatusUpdated(GroupChannel channel) {
        }
    }

    /** Guards all chat state below and in the channels. */
    static final Object LOCK = new Object();

    private static String appId;
    private static Context appContext;
    private static ConnectionState state = ConnectionState.CLOSED;
    private static User currentUser;
    /** The user of the last connection, kept so that reconnect() can open it again. */
    private static String lastUserId;

    static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, String> ACCESS_TOKENS = new HashMap<>();
    private static final Map<String, Set<String>> PUSH_TOKENS = new HashMap<>();
    static final Map<String, GroupChannel> CHANNELS = new LinkedHashMap<>();
    private static final Map<String, ChannelHandler> CHANNEL_HANDLERS = new LinkedHashMap<>();
    private static final Map<String, ConnectionHandler> CONNECTION_HANDLERS = new LinkedHashMap<>();
    private static long lastTimestamp;
    private static long lastId;

    public static boolean init(String appId, Context context) {
        if (appId == null || appId.isEmpty() || context == null) {
            return false;
        }
        SendBird.appId = appId;
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return true;
    }

    public static void connect(String userId, ConnectHandler handler) {
        connect(userId, null, handler);
    }

    /**
     * Opens a session for the user. The access token is required once the user holds one; a new
     * token replaces the old one.
     */
    public static void connect(String userId, String accessToken, ConnectHandler handler) {
        SendBirdException error = null;
        User user = null;
        synchronized (LOCK) {
            if (appId == null) {
                error = new SendBirdException("SendBird instance hasn't been initialized.", SendBirdException.ERR_NOT_INITIALIZED);
            } else if (userId == null || userId.trim().isEmpty()) {
                error = new SendBirdException("Invalid user id.", SendBirdException.ERR_INVALID_PARAMETER);
            } else if ((accessToken == null || accessToken.isEmpty()) && ACCESS_TOKENS.containsKey(userId)) {
                error = new SendBirdException("Invalid access token.", SendBirdException.ERR_INVALID_ACCESS_TOKEN);
            } else {
                // Any non-empty token is stored as the user's token, and a later one overwrites
                // it, so a first or changed token never fails here; the SDK instead checks the
                // token against the one its server issued and rejects a mismatch.
                if (accessToken != null && !accessToken.isEmpty()) {
                    ACCESS_TOKENS.put(userId, accessToken);
                }
                user = user(userId);
                currentUser = user;
                lastUserId = userId;
                state = ConnectionState.OPEN;
            }
        }
        final User connected = user;
        final SendBirdException e = error;
        if (handler != null) {
            post(() -> handler.onConnected(connected, e));
        }
    }

    public static void disconnect(DisconnectHandler handler) {
        synchronized (LOCK) {
            for (GroupChannel channel : CHANNELS.values()) {
                if (currentUser != null) {
                    channel.typing.remove(currentUser.getUserId());
                }
            }
            currentUser = null;
            lastUserId = null;
            state = ConnectionState.CLOSED;
        }
        if (handler != null) {
            post(handler::onDisconnected);
        }
    }

    /** Opens the last connection again; false when there is none to open. */
    public static boolean reconnect() {
        final String userId;
        synchronized (LOCK) {
            userId = lastUserId;
            if (userId == null || state == ConnectionState.OPEN) {
                return false;
            }
            state = ConnectionState.CONNECTING;
        }
        for (ConnectionHandler h : connectionHandlers()) {
            post(h::onReconnectStarted);
        }
        post(() -> {
            boolean ok;
            synchronized (LOCK) {
                ok = userId.equals(lastUserId) && state == ConnectionState.CONNECTING;
                if (ok) {
                    currentUser = user(userId);
                    state = ConnectionState.OPEN;
                }
            }
            for (ConnectionHandler h : connectionHandlers()) {
                if (ok) {
                    h.onReconnectSucceeded();
                } else {
                    h.onReconnectFailed();
                }
            }
        });
        return true;
    }

    public static ConnectionState getConnectionState() {
        synchronized (LOCK) {
            return state;
        }
    }

    public static User getCurrentUser() {
        synchronized (LOCK) {
            return currentUser;
        }
    }

    /** The in-process chat holds no socket to close in the background, so there is nothing to switch. */
    public static void setAutoBackgroundDetection(boolean enabled) {
    }

    public static void addConnectionHandler(String id, ConnectionHandler handler) {
        synchronized (LOCK) {
            if (id != null && handler != null) {
                CONNECTION_HANDLERS.put(id, handler);
            }
        }
    }

    public static void removeConnectionHandler(String id) {
        synchronized (LOCK) {
            CONNECTION_HANDLERS.remove(id);
        }
    }

    public static void addChannelHandler(String id, ChannelHandler handler) {
        synchronized (LOCK) {
            if (id != null && handler != null) {
                CHANNEL_HANDLERS.put(id, handler);
            }
        }
    }

    public static void removeChannelHandler(String id) {
        synchronized (LOCK) {
            CHANNEL_HANDLERS.remove(id);
        }
    }

    public static void registerPushTokenForCurrentUser(String token, RegisterPushTokenWithStatusHandler handler) {
        SendBirdException e = null;
        synchronized (LOCK) {
            // Without a connection this stub fails with a connection error and keeps no token,
            // unlike the SDK, which reports a PENDING status and registers the token once the
            // connection is made.
            if (currentUser == null) {
                e = notConnected();
            } else if (token == null || token.isEmpty()) {
                e = new SendBirdException("Invalid push token.", SendBirdException.ERR_INVALID_PARAMETER);
            } else {
                PUSH_TOKENS.computeIfAbsent(currentUser.getUserId(), k -> new HashSet<>()).add(token);
            }
        }
        final SendBirdException error = e;
        if (handler != null) {
            post(() -> handler.onRegistered(error == null ? PushTokenRegistrationStatus.SUCCESS : null, error));
        }
    }

    public static void unregisterPushTokenForCurrentUser(String token, UnregisterPushTokenHandler handler) {
        SendBirdException e = null;
        synchronized (LOCK) {
            if (currentUser == null) {
                e = notConnected();
            } else {
                Set<String> tokens = PUSH_TOKENS.get(currentUser.getUserId());
                if (tokens != null) {
                    tokens.remove(token);
                }
            }
        }
        final SendBirdException error = e;
        if (handler != null) {
            post(() -> handler.onUnregistered(error));
        }
    }

    public static void unregisterPushTokenAllForCurrentUser(UnregisterPushTokenAllHandler handler) {
        SendBirdException e = null;
        synchronized (LOCK) {
            if (currentUser == null) {
                e = notConnected();
            } else {
                PUSH_TOKENS.remove(currentUser.getUserId());
            }
        }
        final SendBirdException error = e;
        if (handler != null) {
            post(() -> handler.onUnregistered(error));
        }
    }

    /** Counts the current user's channels with unread messages. */
    public static void getTotalUnreadChannelCount(GroupChannel.GroupChannelTotalUnreadChannelCountHandler handler) {
        int count = 0;
        SendBirdException e = null;
        synchronized (LOCK) {
            if (currentUser == null) {
                e = notConnected();
            } else {
                for (GroupChannel channel : CHANNELS.values()) {
                    if (channel.isMember(currentUser.getUserId()) && channel.getUnreadMessageCount() > 0) {
                        count++;
                    }
                }
            }
        }
        final int total = count;
        final SendBirdException error = e;
        if (handler != null) {
            post(() -> handler.onResult(total, error));
        }
    }

    // ---- in-process chat state, shared by the types of this package ----

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Context context() {
        return appContext;
    }

    static User user(String userId) {
        User u = USERS.get(userId);
        if (u == null) {
            u = new User(userId);
            USERS.put(userId, u);
        }
        return u;
    }

    /** The connected user, or the user of the last connection while it reconnects; null if none. */
    static String me() {
        return currentUser != null ? currentUser.getUserId() : lastUserId;
    }

    /** The error of a call that needs an open connection, or null when it is open. */
    static SendBirdException requireConnection() {
        return state == ConnectionState.OPEN && currentUser != null ? null : notConnected();
    }

    static SendBirdException notConnected() {
        return new SendBirdException("Connection must be made before you call this.", SendBirdException.ERR_CONNECTION_REQUIRED);
    }

    /** Strictly increasing times, so that messages keep the order in which they were sent. */
    static long now() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    static long nextId() {
        return ++lastId;
    }

    private static List<ConnectionHandler> connectionHandlers() {
        synchronized (LOCK) {
            return new ArrayList<>(CONNECTION_HANDLERS.values());
        }
    }

    /** Posts an event to every registered channel handler. */
    interface ChannelEvent {
        void send(ChannelHandler handler);
    }

    static void fire(ChannelEvent event) {
        List<ChannelHandler> handlers;
        synchronized (LOCK) {
            handlers = new ArrayList<>(CHANNEL_HANDLERS.values());
        }
        for (ChannelHandler h : handlers) {
            post(() -> event.send(h));
        }
    }
}
