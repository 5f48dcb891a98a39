// Stands in for the Zoom Meeting SDK's InMeetingShareController (us.zoom.sdk), which is not served: no one shares
// content here.
package us.zoom.sdk;

public class InMeetingShareController {
    InMeetingShareController() {
    }

    public boolean isOtherSharing() {
        return false;
    }
}
