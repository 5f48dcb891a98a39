// Stands in for the Zoom Meeting SDK's InMeetingVideoController (us.zoom.sdk), which is not served: my video, which starts
// muted, and the cameras. No camera is used here, so the camera list is empty.
package us.zoom.sdk;

import java.util.ArrayList;
import java.util.List;

public class InMeetingVideoController {
    private boolean myVideoMuted = true;
    private int rotation;
    private final List<CameraDevice> cameras = new ArrayList<>();
    private String currentCameraId;

    InMeetingVideoController() {
    }

    public void rotateMyVideo(int rotation) {
        this.rotation = rotation;
    }

    public boolean isMyVideoMuted() {
        return myVideoMuted;
    }

    public boolean canUnmuteMyVideo() {
        return true;
    }

    public void muteMyVideo(boolean mute) {
        myVideoMuted = mute;
    }

    public boolean canSwitchCamera() {
        return cameras.size() > 1;
    }

    public List<CameraDevice> getCameraDeviceList() {
        return new ArrayList<>(cameras);
    }

    public void switchToNextCamera() {
        if (cameras.isEmpty()) return;
        int next = 0;
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).getDeviceId().equals(currentCameraId)) {
                next = (i + 1) % cameras.size();
            }
        }
        currentCameraId = cameras.get(next).getDeviceId();
    }

    public void switchCamera(String deviceId) {
        for (CameraDevice camera : cameras) {
            if (camera.getDeviceId().equals(deviceId)) {
                currentCameraId = deviceId;
            }
        }
    }
}
