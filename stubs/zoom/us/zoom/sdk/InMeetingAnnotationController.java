// Stands in for the Zoom Meeting SDK's InMeetingAnnotationController (us.zoom.sdk), which is not served. The app calls none of its
// members.
package us.zoom.sdk;

public class InMeetingAnnotationController {
    InMeetingAnnotationController() {
    }
}
