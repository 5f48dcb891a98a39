/*
 * Wraps the SDK's in-meeting video controller for a meeting screen: it turns the user's own video
 * on or off, matches its rotation to the display, and cycles cameras. Turning video on or off is
 * gated by VideoCallBack.requestVideoPermission. The camera list is fetched once, lazily. The
 * helper records the id of the camera it last selected, starting from the first listed device, and
 * cycles from that record rather than asking the controller which camera is active.
 */
package com.galnotro.maa.zoom.customizedmeetingui.video;

import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.galnotro.maa.common.Utils;
import com.galnotro.maa.zoom.customizedmeetingui.MyMeetingActivity;

import java.util.List;

import us.zoom.sdk.CameraDevice;
import us.zoom.sdk.InMeetingVideoController;
import us.zoom.sdk.ZoomSDK;

public class MeetingVideoHelper {
    private Context activity;
    private VideoCallBack callBack;

    private InMeetingVideoController mInMeetingVideoController;

    private List<CameraDevice> cameraDeviceList;

    private String currentCameraDeviceId;

    public MeetingVideoHelper(Context activity, MeetingVideoHelper.VideoCallBack callback) {
        this.activity = activity;
        this.callBack = callback;
        mInMeetingVideoController = ZoomSDK.getInstance().getInMeetingService().getInMeetingVideoController();
    }

    /**
     * getRotation returns one of the Surface.ROTATION_* constants, and that value is passed
     * straight to the controller.
     */
    public void checkVideoRotation(Context context) {
        int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        mInMeetingVideoController.rotateMyVideo(rotation);
    }

    /**
     * Does nothing when no callback is set or permission is refused. If video is muted, it unmutes
     * only when the controller allows it, otherwise it shows a toast. If video is on, it always
     * mutes. The action is tracked only when the context is a MyMeetingActivity.
     */
    public void switchVideo() {
        if (callBack == null) {
            return;
        }

        if (!callBack.requestVideoPermission()) {
            return;
        }

        if (mInMeetingVideoController.isMyVideoMuted()){
            if (mInMeetingVideoController.canUnmuteMyVideo()) {
                if (activity instanceof MyMeetingActivity) {
                    ((MyMeetingActivity) activity).trackActionValue("start video");
                }
                mInMeetingVideoController.muteMyVideo(false);
            } else {
                Utils.logWithToast("Not allowed to join with video at this time");
            }
        } else {
            if (activity instanceof MyMeetingActivity) {
                ((MyMeetingActivity) activity).trackActionValue("stop video");
            }
            mInMeetingVideoController.muteMyVideo(true);
        }
    }

    public boolean canUnmuteMyVideo(){
        return mInMeetingVideoController.canUnmuteMyVideo();
    }

    public void initCameraDevicesListIfNotInited() {
        // A null list means it has not been fetched yet. If switching is not allowed, the list
        // stays null, so a later call tries again.
        if (!mInMeetingVideoController.canSwitchCamera() || cameraDeviceList != null) {
            return;
        }
        cameraDeviceList = mInMeetingVideoController.getCameraDeviceList();

        // With an empty list no starting id is recorded, and the list is never fetched again.
        if (cameraDeviceList.size() > 0) {
            currentCameraDeviceId = cameraDeviceList.get(0).getDeviceId();
        }
    }

    public void switchCamera() {
        /**
         * With more than one known camera, cycle through the device list by id;
         * otherwise fall back to the controller's next camera.
         * {@link #initCameraDevicesListIfNotInited()}
         * {@link InMeetingVideoController#getCameraDeviceList()}
         * {@link InMeetingVideoController#switchCamera(String)}
         */
        initCameraDevicesListIfNotInited();
        if (!mInMeetingVideoController.canSwitchCamera()) {
            return;
        }

        // With no list, or with zero or one device, the helper cannot cycle by id, so the
        // controller picks the next camera itself.
        if (cameraDeviceList == null || cameraDeviceList.size() <= 1) {
            mInMeetingVideoController.switchToNextCamera();
            return;
        }

        if (currentCameraDeviceId == null) {
            return;
        }

        int currentIndex = -1;

        for (int i = 0; i < cameraDeviceList.size(); i++) {
            if (TextUtils.equals(cameraDeviceList.get(i).getDeviceId(), currentCameraDeviceId)) {
                currentIndex = i;
                break;
            }
        }

        // If the recorded id is no longer in the list, no camera is switched.
        if (currentIndex == -1) {
            return;
        }

        // Wraps around. With three cameras and currentIndex 2, nextIndex 3 is not below size 3, so
        // it becomes 0. From index 0 it becomes 1.
        int nextIndex = currentIndex + 1;

        if (nextIndex >= cameraDeviceList.size()) {
            nextIndex = 0;
        }

        CameraDevice device = cameraDeviceList.get(nextIndex);
        // The record moves forward before the switch call, so the next call continues from this
        // device.
        currentCameraDeviceId = device.getDeviceId();

        mInMeetingVideoController.switchCamera(device.getDeviceId());
    }

    public interface VideoCallBack {
        boolean requestVideoPermission();

        void showCameraList(PopupWindow popupWindow);

    }
}
