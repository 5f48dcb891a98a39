// Stand-in for the Sendbird SyncManager, written from the app's calls: the channels of a query,
// fetched page by page and kept up to date as channels change.
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.syncmanager.handler.ChannelCollectionHandler;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChannelCollection {
    private final GroupChannelListQuery query;
    private final String handlerId = "SyncManager.ChannelCollection." + System.identityHashCode(this);
    private ChannelCollectionHandler handler;
    /** Channels handed to the handler, with the time of their last message then. */
    private final Map<String, Long> shown = new LinkedHashMap<>();
    private boolean fetched;
    private boolean removed;

    public ChannelCollection(GroupChannelListQuery query) {
        this.query = query;
        SendBird.addChannelHandler(handlerId, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel channel, BaseMessage message) {
                changed(channel);
            }

            @Override
            public void onChannelChanged(BaseChannel channel) {
                changed(channel);
            }
        });
    }

    public GroupChannelListQuery getQuery() {
        return query;
    }

    public void setCollectionHandler(ChannelCollectionHandler handler) {
        this.handler = handler;
    }

    /** Loads the next page of channels and hands the new ones over. */
    public void fetch(CompletionHandler completion) {
        // In this stub each page comes straight from the query. The SyncManager instead serves
        // channels from its local database cache and keeps that cache in step with the server.
        query.next((channels, e) -> {
            if (e == null && !removed) {
                fetched = true;
                List<GroupChannel> added = new ArrayList<>();
                for (GroupChannel c : channels) {
                    if (!shown.containsKey(c.getUrl())) {
                        shown.put(c.getUrl(), lastTime(c));
                        added.add(c);
                    }
                }
                send(added, ChannelEventAction.INSERT);
            }
            if (completion != null) {
                SendBirdSyncManager.getInstance().dispatch(() -> completion.onCompleted(e));
            }
        });
    }

    public void remove() {
        removed = true;
        handler = null;
        SendBird.removeChannelHandler(handlerId);
        shown.clear();
    }

    private void changed(BaseChannel base) {
        if (removed || !fetched || !(base instanceof GroupChannel)) {
            return;
        }
        GroupChannel channel = (GroupChannel) base;
        Long before = shown.get(channel.getUrl());
        if (!query.belongsTo(channel)) {
            if (before != null) {
                shown.remove(channel.getUrl());
                send(Collections.singletonList(channel), ChannelEventAction.REMOVE);
            }
        } else if (before == null) {
            shown.put(channel.getUrl(), lastTime(channel));
            send(Collections.singletonList(channel), ChannelEventAction.INSERT);
        } else {
            long now = lastTime(channel);
            shown.put(channel.getUrl(), now);
            send(Collections.singletonList(channel), now != before ? ChannelEventAction.MOVE : ChannelEventAction.UPDATE);
        }
    }

    private void send(List<GroupChannel> channels, ChannelEventAction action) {
        if (channels.isEmpty()) {
            return;
        }
        SendBirdSyncManager.getInstance().dispatch(() -> {
            ChannelCollectionHandler h = handler;
            if (h != null && !removed) {
                h.onChannelEvent(this, channels, action);
            }
        });
    }

    private static long lastTime(GroupChannel c) {
        BaseMessage last = c.getLastMessage();
        return last == null ? 0 : last.getCreatedAt();
    }
}
