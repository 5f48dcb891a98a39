/*
 * Takes the SDK's in-meeting service in onCreate and routes the option bar's clicks to it. Audio
 * goes to the audio controller, video and camera switching go through MeetingVideoHelper, and
 * every way out ends in leave. onResume rechecks the video rotation and refreshes the bar. Video
 * needs the camera permission: when it is missing, a request is made, and
 * onRequestPermissionsResult repeats the video click once the permission is granted.
 */
package com.galnotro.maa.zoom.customizedmeetingui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galnotro.maa.R;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.zoom.customizedmeetingui.video.MeetingVideoHelper;
import com.galnotro.maa.zoom.customizedmeetingui.view.MeetingOptionBar;
import com.galnotro.maa.zoom.customizedmeetingui.view.MyselfVideoViewContainer;

import us.zoom.sdk.InMeetingAudioController;
import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.ZoomSDK;

/**
 * The in-meeting screen: the user's own video over the meeting, and the option bar to mute,
 * start or stop video, switch camera and leave. Options the bar offers beyond these do nothing
 * here.
 */
public class MyMeetingActivity extends AppCompatActivity
        implements MeetingOptionBar.MeetingOptionBarCallBack, MeetingVideoHelper.VideoCallBack {

    /**
     * Request code matched in onRequestPermissionsResult to recognise the camera request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private MeetingOptionBar mMeetingOptionBar;
    private MyselfVideoViewContainer mMyselfVideoViewContainer;
    private MeetingVideoHelper mMeetingVideoHelper;
    private InMeetingService mInMeetingService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_meeting_activity);

        // Set before any click can arrive, since the audio, leave and sharing methods read this
        // service.
        mInMeetingService = ZoomSDK.getInstance().getInMeetingService();
        mMyselfVideoViewContainer = findViewById(R.id.myself_video_view_container);
        mMeetingOptionBar = findViewById(R.id.meeting_option_bar);
        mMeetingOptionBar.setCallBack(this);
        // The activity is passed twice: as the host and as the VideoCallBack it implements.
        mMeetingVideoHelper = new MeetingVideoHelper(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so the video follows a rotation made while the screen was away and
        // the bar shows the current state.
        mMeetingVideoHelper.checkVideoRotation(this);
        mMeetingOptionBar.refreshToolbar();
    }

    public boolean isSomeoneElseSharingContent() {
        return mInMeetingService.getInMeetingShareController().isOtherSharing();
    }

    /**
     * The own video is hidden while it is stopped.
     */
    public void showOrHideMyselfVideoView(boolean hide) {
        if (mMyselfVideoViewContainer != null) {
            mMyselfVideoViewContainer.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    public void trackActionValue(String value) {
        Tracker.INSTANCE.track(this, "Online meeting", "action", value);
    }

    private void leave() {
        trackActionValue("leave");
        // The event is tracked and the meeting left before finish closes the screen.
        mInMeetingService.leaveCurrentMeeting(false);
        finish();
    }

    /**
     * Back, the bar's back button and its leave button all leave the meeting. There is no way to
     * close this screen while staying in the meeting.
     */
    @Override
    public void onBackPressed() {
        leave();
    }

    @Override
    public void onClickLeave() {
        leave();
    }

    @Override
    public void onClickBack() {
        leave();
    }

    @Override
    public void onClickAudio() {
        InMeetingAudioController audioController = mInMeetingService.getInMeetingAudioController();
        // The new state is the opposite of the current one. For example, a muted user is unmuted,
        // and "unmute" is tracked before the change is applied.
        boolean mute = !audioController.isMyAudioMuted();
        trackActionValue(mute ? "mute" : "unmute");
        audioController.muteMyAudio(mute);
        // Refreshed after the change, so the button shows the new mute state.
        mMeetingOptionBar.updateAudioButton();
    }

    @Override
    public void onClickVideo() {
        mMeetingVideoHelper.switchVideo();
        mMeetingOptionBar.updateVideoButton();
    }

    @Override
    public void onClickSwitchCamera() {
        mMeetingVideoHelper.switchCamera();
    }

    @Override
    public void showMoreMenu(PopupWindow popupWindow) {
        popupWindow.showAsDropDown(mMeetingOptionBar);
    }

    @Override
    public boolean requestVideoPermission() {
        // Returns true at once when the camera permission is granted. Otherwise it asks for the
        // permission and returns false, and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The video is started once the camera may be used, as the user asked.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the camera is asked for, so grantResults[0] is its answer. An empty array, as
            // for a cancelled request, skips this call.
            onClickVideo();
        }
    }

    @Override
    public void showCameraList(PopupWindow popupWindow) {
        // The camera list drops down under the switch-camera button, while the more menu drops
        // down under the whole bar.
        popupWindow.showAsDropDown(mMeetingOptionBar.getSwitchCameraView());
    }

    @Override
    public void onHidden(boolean isHidden) {
    }

    @Override
    public void onClickParticipantsList() {
    }

    @Override
    public void onClickDisconnectAudio() {
    }

    @Override
    public void onClickSwitchLoudSpeaker() {
    }

    @Override
    public void onClickAdminBo() {
    }

    @Override
    public void onClickSessionInformationButton() {
    }

    @Override
    public void onClickLowerAllHands() {
    }

    @Override
    public void onClickReclaimHost() {
    }

    @Override
    public void onClickShare() {
    }

    @Override
    public void onClickChats() {
    }

    @Override
    public void onClickGridOrFullscreenView() {
    }

    @Override
    public void onClickRaiseHand() {
    }

    @Override
    public void onClickQAButton() {
    }
}
