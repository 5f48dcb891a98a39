// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: a group channel with its
// members, operators, read state, typing state and push settings, kept in memory. Results and
// channel events are posted to the main Looper.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GroupChannel extends BaseChannel {

    public enum PushTriggerOption { ALL, OFF }

    public interface GroupChannelCreateHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    public interface GroupChannelGetHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    public interface GroupChannelUpdateHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    public interface GroupChannelRefreshHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelLeaveHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelInviteHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelMarkAsReadHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelSetMyPushTriggerOptionHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelTotalUnreadChannelCountHandler {
        void onResult(int totalUnreadChannelCount, SendBirdException e);
    }

    private final boolean distinct;
    private final String customType;
    private final long createdAt = SendBird.now();
    /** Members by user id, with the id of the user who added each. */
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> invitedBy = new HashMap<>();
    /** Time up to which each member has read. */
    private final Map<String, Long> readUpTo = new HashMap<>();
    private final Map<String, PushTriggerOption> pushOptions = new HashMap<>();
    final Set<String> typing = new LinkedHashSet<>();

    private GroupChannel(String url, boolean distinct, String customType) {
        super(url);
        this.distinct = distinct;
        this.customType = customType == null ? "" : customType;
    }

    /**
     * Creates a channel of the current user, the given users and operators. A distinct channel is
     * reused when one with the same members exists.
     */
    public static void createChannel(GroupChannelParams params, GroupChannelCreateHandler handler) {
        GroupChannel channel = null;
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = SendBird.requireConnection();
            if (e == null) {
                String me = SendBird.me();
                Set<String> ids = new LinkedHashSet<>();
                ids.add(me);
                ids.addAll(params.userIds);
                ids.addAll(params.operatorUserIds);
                if (params.distinct) {
                    for (GroupChannel c : SendBird.CHANNELS.values()) {
                        if (c.distinct && c.members.keySet().equals(ids)) {
                            channel = c;
                        }
                    }
                }
                if (channel == null) {
                    channel = new GroupChannel("sendbird_group_channel_" + UUID.randomUUID().toString().replace("-", ""),
                            params.distinct, "");
                    channel.apply(params);
                    channel.operatorIds.addAll(params.operatorUserIds);
                    for (String id : ids) {
                        channel.addMember(id, me);
                    }
                    SendBird.CHANNELS.put(channel.url, channel);
                }
            }
        }
        final GroupChannel result = channel;
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(result, error));
        }
    }

    public static void getChannel(String url, GroupChannelGetHandler handler) {
        GroupChannel channel;
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = SendBird.requireConnection();
            channel = e == null ? SendBird.CHANNELS.get(url) : null;
            if (e == null && channel == null) {
                e = new SendBirdException("Channel not found: " + url, SendBirdException.ERR_NOT_FOUND);
            }
        }
        final GroupChannel result = channel;
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(result, error));
        }
    }

    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        synchronized (SendBird.LOCK) {
            return new GroupChannelListQuery(SendBird.me());
        }
    }

    public String getCustomType() {
        return customType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getCoverUrl() {
        synchronized (SendBird.LOCK) {
            return coverUrl;
        }
    }

    public int getMemberCount() {
        synchronized (SendBird.LOCK) {
            return members.size();
        }
    }

    public List<Member> getMembers() {
        synchronized (SendBird.LOCK) {
            return new ArrayList<>(members.values());
        }
    }

    /** The user who added the current user to the channel. */
    public User getInviter() {
        synchronized (SendBird.LOCK) {
            String by = invitedBy.get(SendBird.me());
            return by == null ? null : SendBird.user(by);
        }
    }

    public Member.Role getMyRole() {
        synchronized (SendBird.LOCK) {
            return operatorIds.contains(SendBird.me()) ? Member.Role.OPERATOR : Member.Role.NONE;
        }
    }

    public BaseMessage getLastMessage() {
        synchronized (SendBird.LOCK) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    /** Messages from others sent after the current user last read the channel. */
    public int getUnreadMessageCount() {
        synchronized (SendBird.LOCK) {
            String me = SendBird.me();
            Long read = readUpTo.get(me);
            int count = 0;
            for (BaseMessage m : messages) {
                User sender = m.getSender();
                boolean mine = sender != null && sender.getUserId().equals(me);
                if (!mine && (read == null || m.createdAt > read)) {
                    count++;
                }
            }
            return count;
        }
    }

    /** Other members who are typing now. */
    public List<User> getTypingUsers() {
        synchronized (SendBird.LOCK) {
            List<User> users = new ArrayList<>();
            for (String id : typing) {
                if (!id.equals(SendBird.me())) {
                    users.add(SendBird.user(id));
                }
            }
            return users;
        }
    }

    public PushTriggerOption getMyPushTriggerOption() {
        synchronized (SendBird.LOCK) {
            PushTriggerOption option = pushOptions.get(SendBird.me());
            return option == null ? PushTriggerOption.ALL : option;
        }
    }

    public void setMyPushTriggerOption(PushTriggerOption option, GroupChannelSetMyPushTriggerOptionHandler handler) {
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = checkMember();
            if (e == null) {
                pushOptions.put(SendBird.me(), option);
            }
        }
        if (e == null) {
            SendBird.fire(h -> h.onChannelChanged(this));
        }
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(error));
        }
    }

    /**
     * Only checks that this object is still the kept channel for its url and reloads nothing,
     * unlike the SDK, whose refresh fetches the channel's latest data from the server.
     */
    public void refresh(GroupChannelRefreshHandler handler) {
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = SendBird.requireConnection();
            if (e == null && SendBird.CHANNELS.get(url) != this) {
                e = new SendBirdException("Channel not found: " + url, SendBirdException.ERR_NOT_FOUND);
            }
        }
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(error));
        }
    }

    /** Marks everything in the channel as read by the current user. */
    public void markAsRead(GroupChannelMarkAsReadHandler handler) {
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = checkMember();
            if (e == null) {
                readUpTo.put(SendBird.me(), SendBird.now());
            }
        }
        if (e == null) {
            SendBird.fire(h -> h.onReadReceiptUpdated(this));
            SendBird.fire(h -> h.onChannelChanged(this));
        }
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(error));
        }
    }

    public void startTyping() {
        setTyping(true);
    }

    public void endTyping() {
        setTyping(false);
    }

    private void setTyping(boolean on) {
        boolean changed;
        synchronized (SendBird.LOCK) {
            String me = SendBird.me();
            changed = checkMember() == null && (on ? typing.add(me) : typing.remove(me));
        }
        if (changed) {
            SendBird.fire(h -> h.onTypingStatusUpdated(this));
        }
    }

    public void leave(GroupChannelLeaveHandler handler) {
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = checkMember();
            if (e == null) {
                removeMember(SendBird.me());
            }
        }
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(error));
        }
    }

    /** Adds the users as members, invited by the current user. */
    public void inviteWithUserIds(List<String> userIds, GroupChannelInviteHandler handler) {
        List<User> joined = new ArrayList<>();
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = checkMember();
            if (e == null && userIds != null) {
                for (String id : userIds) {
                    if (id != null && !members.containsKey(id)) {
                        addMember(id, SendBird.me());
                        joined.add(SendBird.user(id));
                    }
                }
            }
        }
        for (User user : joined) {
            SendBird.fire(h -> h.onUserJoined(this, user));
        }
        if (!joined.isEmpty()) {
            SendBird.fire(h -> h.onChannelChanged(this));
        }
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(error));
        }
    }

    /** Changes the name or the cover; only members may. */
    public void updateChannel(GroupChannelParams params, GroupChannelUpdateHandler handler) {
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = checkMember();
            if (e == null) {
                apply(params);
            }
        }
        if (e == null) {
            SendBird.fire(h -> h.onChannelChanged(this));
        }
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(error == null ? this : null, error));
        }
    }

    private void apply(GroupChannelParams params) {
        if (params.name != null) {
            name = params.name;
        }
        if (params.coverUrl != null) {
            coverUrl = params.coverUrl;
        }
        if (params.coverImage != null) {
            coverUrl = "file://" + params.coverImage.getAbsolutePath();
        }
    }

    private void addMember(String userId, String inviter) {
        SendBird.user(userId);
        members.put(userId, new Member(userId));
        invitedBy.put(userId, inviter);
    }

    private SendBirdException checkMember() {
        SendBirdException e = SendBird.requireConnection();
        if (e == null && !isMember(SendBird.me())) {
            e = new SendBirdException("Not a member of the channel.", SendBirdException.ERR_NOT_AUTHORIZED);
        }
        return e;
    }

    @Override
    boolean isMember(String userId) {
        synchronized (SendBird.LOCK) {
            return userId != null && members.containsKey(userId);
        }
    }

    @Override
    void removeMember(String userId) {
        members.remove(userId);
        operatorIds.remove(userId);
        typing.remove(userId);
        // Handlers learn of a member's removal only through onChannelChanged here, unlike the SDK,
        // which also sends onUserLeft with the user who left.
        SendBird.fire(h -> h.onChannelChanged(this));
    }

    /** A sender has read up to the message; others are told of the new message. */
    @Override
    void onMessageStored(BaseMessage message) {
        User sender = message.getSender();
        if (sender != null) {
            readUpTo.put(sender.getUserId(), message.createdAt);
            if (!sender.getUserId().equals(SendBird.me())) {
                SendBird.fire(h -> h.onMessageReceived(this, message));
            }
        }
        SendBird.fire(h -> h.onChannelChanged(this));
    }
}
