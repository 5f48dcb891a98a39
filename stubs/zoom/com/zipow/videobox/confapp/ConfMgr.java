// Stands in for the Zoom Meeting SDK's ConfMgr (com.zipow.videobox.confapp), which is not served: the meeting's
// chat settings. Attendees may chat here, and no chat message is unread.
package com.zipow.videobox.confapp;

public class ConfMgr {
    private static ConfMgr instance;

    private final CmmConfStatus confStatus = new CmmConfStatus();

    private ConfMgr() {
    }

    public static synchronized ConfMgr getInstance() {
        if (instance == null) {
            instance = new ConfMgr();
        }
        return instance;
    }

    public boolean isAllowAttendeeChat() {
        return true;
    }

    public CmmConfStatus getConfStatusObj() {
        return confStatus;
    }

    public int[] getUnreadChatMessageIndexes() {
        return new int[0];
    }
}
