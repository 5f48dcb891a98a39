// Stands in for the Zoom Meeting SDK's ZoomSDK (us.zoom.sdk), which is not served. No video host is reached here: there is
// one in-meeting service, and no meeting runs in it.
package us.zoom.sdk;

public class ZoomSDK {
    private static ZoomSDK instance;

    private final InMeetingService inMeetingService = new InMeetingService();

    private ZoomSDK() {
    }

    public static synchronized ZoomSDK getInstance() {
        if (instance == null) {
            instance = new ZoomSDK();
        }
        return instance;
    }

    public InMeetingService getInMeetingService() {
        return inMeetingService;
    }
}
