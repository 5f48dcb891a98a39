// Stands in for the Zoom Meeting SDK's CmmConfStatus (com.zipow.videobox.confapp), which is not served: the
// attendee chat privilege, 1 (chat with everyone) here; 4 would forbid attendee chat.
package com.zipow.videobox.confapp;

public class CmmConfStatus {
    CmmConfStatus() {
    }

    public int getAttendeeChatPriviledge() {
        return 1;
    }
}
