// Stand-in for the Sendbird SyncManager, written from the app's calls: what happened to the messages
// of a collection. A class of constants rather than an enum, as the app's handlers switch over a
// part of the actions only.
package com.sendbird.syncmanager;

public final class MessageEventAction {
    public static final MessageEventAction INSERT = new MessageEventAction("INSERT");
    public static final MessageEventAction UPDATE = new MessageEventAction("UPDATE");
    public static final MessageEventAction REMOVE = new MessageEventAction("REMOVE");
    public static final MessageEventAction CLEAR = new MessageEventAction("CLEAR");

    private final String name;

    private MessageEventAction(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
