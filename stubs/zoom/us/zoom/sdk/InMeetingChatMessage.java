// Stands in for the Zoom Meeting SDK's InMeetingChatMessage (us.zoom.sdk), which is not served: a meeting chat message. The
// app reads none of its members.
package us.zoom.sdk;

public class InMeetingChatMessage {
    private final String content;

    public InMeetingChatMessage(String content) {
        this.content = content;
    }
}
