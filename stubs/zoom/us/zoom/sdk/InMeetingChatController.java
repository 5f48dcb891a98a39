// Stands in for the Zoom Meeting SDK's InMeetingChatController (us.zoom.sdk), which is not served: meeting chat is allowed.
package us.zoom.sdk;

public class InMeetingChatController {
    InMeetingChatController() {
    }

    public boolean isChatDisabled() {
        return false;
    }
}
