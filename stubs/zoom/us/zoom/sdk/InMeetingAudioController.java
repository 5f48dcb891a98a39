// Stands in for the Zoom Meeting SDK's InMeetingAudioController (us.zoom.sdk), which is not served: no audio is
// connected here; my audio starts muted and is muted or unmuted on request.
package us.zoom.sdk;

public class InMeetingAudioController {
    private boolean myAudioMuted = true;

    InMeetingAudioController() {
    }

    public boolean isAudioConnected() {
        return false;
    }

    public boolean isMyAudioMuted() {
        return myAudioMuted;
    }

    public void muteMyAudio(boolean mute) {
        myAudioMuted = mute;
    }
}
