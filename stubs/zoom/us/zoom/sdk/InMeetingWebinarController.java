// Stands in for the Zoom Meeting SDK's InMeetingWebinarController (us.zoom.sdk), which is not served. The app calls none of its
// members.
package us.zoom.sdk;

public class InMeetingWebinarController {
    InMeetingWebinarController() {
    }
}
