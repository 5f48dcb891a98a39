// Stands in for the Zoom Meeting SDK's InMeetingService (us.zoom.sdk), which is not served: the controllers of the current
// meeting. No meeting runs, so there is no user info of mine and it is no webinar.
package us.zoom.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMeetingService {
    private final List<InMeetingServiceListener> listeners = new CopyOnWriteArrayList<>();
    private final InMeetingShareController shareController = new InMeetingShareController();
    private final InMeetingVideoController videoController = new InMeetingVideoController();
    private final InMeetingAudioController audioController = new InMeetingAudioController();
    private final InMeetingWebinarController webinarController = new InMeetingWebinarController();
    private final InMeetingAnnotationController annotationController = new InMeetingAnnotationController();
    private final InMeetingQAController qaController = new InMeetingQAController();
    private final InMeetingChatController chatController = new InMeetingChatController();
    private final InMeetingBOController boController = new InMeetingBOController();

    InMeetingService() {
    }

    public void addListener(InMeetingServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public InMeetingShareController getInMeetingShareController() { return shareController; }

    public InMeetingVideoController getInMeetingVideoController() { return videoController; }

    public InMeetingAudioController getInMeetingAudioController() { return audioController; }

    public InMeetingWebinarController getInMeetingWebinarController() { return webinarController; }

    public InMeetingAnnotationController getInMeetingAnnotationController() { return annotationController; }

    public InMeetingQAController getInMeetingQAController() { return qaController; }

    public InMeetingChatController getInMeetingChatController() { return chatController; }

    public InMeetingBOController getInMeetingBOController() { return boController; }

    public InMeetingUserInfo getMyUserInfo() {
        // Known only inside a meeting.
        return null;
    }

    public void leaveCurrentMeeting(boolean endMeeting) {
        // No meeting runs here, so there is nothing to leave.
    }

    public boolean isWebinarMeeting() {
        return false;
    }
}
