// Stand-in for the Sendbird SyncManager, written from the app's calls: what happened to the channels of a collection.
package com.sendbird.syncmanager;

public enum ChannelEventAction { INSERT, UPDATE, MOVE, REMOVE, CLEAR }
