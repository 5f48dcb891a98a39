// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: pages through the current
// user's group channels, newest last message first.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public class GroupChannelListQuery {

    public enum Order { LATEST_LAST_MESSAGE, CHRONOLOGICAL }

    public interface GroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> channels, SendBirdException e);
    }

    private final String userId;
    private int limit = 20;
    private boolean includeEmpty = true;
    private List<String> customTypes;
    private final List<String> returned = new ArrayList<>();

    GroupChannelListQuery(String userId) {
        this.userId = userId;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    public void setCustomTypesFilter(List<String> customTypes) {
        this.customTypes = customTypes == null ? null : new ArrayList<>(customTypes);
    }

    /**
     * In this stub the order is always LATEST_LAST_MESSAGE and cannot be changed, unlike the SDK,
     * whose query takes another order through setOrder.
     */
    public Order getOrder() {
        return Order.LATEST_LAST_MESSAGE;
    }

    /** True when the channel is one this query lists. */
    public boolean belongsTo(GroupChannel channel) {
        synchronized (SendBird.LOCK) {
            return channel.isMember(userId)
                    && (includeEmpty || channel.getLastMessage() != null)
                    && (customTypes == null || customTypes.contains(channel.getCustomType()));
        }
    }

    /** The next page of channels; read from the kept channels, as the SyncManager's cache reads them. */
    public void next(GroupChannelListQueryResultHandler handler) {
        List<GroupChannel> page = new ArrayList<>();
        SendBirdException e = null;
        synchronized (SendBird.LOCK) {
            if (userId == null) {
                e = SendBird.notConnected();
            } else {
                List<GroupChannel> all = new ArrayList<>();
                for (GroupChannel c : SendBird.CHANNELS.values()) {
                    if (belongsTo(c) && !returned.contains(c.getUrl())) {
                        all.add(c);
                    }
                }
                all.sort((a, b) -> Long.compare(lastTime(b), lastTime(a)));
                for (GroupChannel c : all.subList(0, Math.min(limit, all.size()))) {
                    page.add(c);
                    returned.add(c.getUrl());
                }
            }
        }
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(error == null ? page : null, error));
        }
    }

    private static long lastTime(GroupChannel c) {
        BaseMessage last = c.getLastMessage();
        return last == null ? 0 : last.getCreatedAt();
    }
}
