// Stands in for the Zoom Meeting SDK's CameraDevice (us.zoom.sdk), which is not served: one camera by its id.
package us.zoom.sdk;

public class CameraDevice {
    private final String deviceId;

    public CameraDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
