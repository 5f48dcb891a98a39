// Stands in for the Zoom Meeting SDK's InMeetingBOController (us.zoom.sdk), which is not served: no breakout rooms here.
package us.zoom.sdk;

public class InMeetingBOController {
    InMeetingBOController() {
    }

    public boolean isBOEnabled() {
        return false;
    }
}
