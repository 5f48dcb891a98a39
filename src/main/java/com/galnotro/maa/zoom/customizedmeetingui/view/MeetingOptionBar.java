/*
 * Lays a top and bottom meeting toolbar over the screen, styles its buttons from the meeting SDK's
 * in-meeting controllers, and forwards button taps to a MeetingOptionBarCallBack. Every
 * constructor runs init, so the controllers and view references are in place before any update
 * method runs. Callers push state changes through refreshToolbar and the single update methods,
 * while the Q&A listener callbacks keep the open-question badge current. The "more" button builds
 * a bottom dialog whose entries depend on meeting type, role and enabled features. Showing the bar
 * while someone else shares content, inside MyMeetingActivity, schedules an automatic re-hide.
 */
package com.galnotro.maa.zoom.customizedmeetingui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.zoom.customizedmeetingui.MyMeetingActivity;
import com.zipow.videobox.confapp.CmmConfStatus;
import com.zipow.videobox.confapp.ConfMgr;

import us.zoom.sdk.InMeetingAnnotationController;
import us.zoom.sdk.InMeetingAudioController;
import us.zoom.sdk.InMeetingQAController;
import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.InMeetingShareController;
import us.zoom.sdk.InMeetingUserInfo;
import us.zoom.sdk.InMeetingUserInfo.InMeetingUserRole;
import us.zoom.sdk.InMeetingVideoController;
import us.zoom.sdk.InMeetingWebinarController;
import us.zoom.sdk.ZoomSDK;

/**
 * Support show/hide in meeting options like: mute audio, start video, share content, leave meeting
 */
public class MeetingOptionBar extends FrameLayout implements View.OnClickListener, InMeetingQAController.InMeetingQAListener {
    private static final String TAG = "MeetingOptionBar";
    private final int MENU_DISCONNECT_AUDIO = 0;
    private final int MENU_SHOW_PLIST = 4;
    private final int MENU_AllOW_PANELIST_START_VIDEO = 5;
    private final int MENU_AllOW_ATTENDEE_CHAT = 6;
    private final int MENU_DISALLOW_PANELIST_START_VIDEO = 7;
    private final int MENU_DISALLOW_ATTENDEE_CHAT = 8;
    private final int MENU_SPEAKER_ON = 9;
    private final int MENU_SPEAKER_OFF = 10;
    private final int MENU_ANNOTATION_OFF = 11;
    private final int MENU_ANNOTATION_ON = 12;
    private final int MENU_ANNOTATION_QA = 13;
    private final int MENU_SWITCH_DOMAIN = 14;
    private final int MENU_CREATE_BO = 15;
    private final int MENU_LOWER_ALL_HANDS = 16;
    private final int MENU_RECLAIM_HOST = 17;
    private final int MENU_SESSION_INFORMATION = 18;

    /**
     * Callback for notify click event.
     */
    public interface MeetingOptionBarCallBack {

        void onClickLeave();

        void onClickParticipantsList();

        void onClickAudio();

        void onClickVideo();

        void onClickSwitchCamera();

        /**
         * Receives the same flag given to hideOrShowToolbar, after the visibility has already been
         * changed.
         */
        void onHidden(boolean isHidden);

        void onClickDisconnectAudio();

        void onClickSwitchLoudSpeaker();

        void onClickAdminBo();

        void onClickSessionInformationButton();

        void onClickLowerAllHands();

        void onClickReclaimHost();

        void showMoreMenu(PopupWindow popupWindow);

        void onClickShare();

        void onClickChats();

        void onClickGridOrFullscreenView();

        void onClickBack();

        void onClickRaiseHand();

        void onClickQAButton();
    }

    private View mBtnLeave;
    private View mBtnAudio;
    private View mBtnCamera;
    private View mPlist;

    /**
     * Top and bottom sections of the inflated layout, kept so the getters below can report their
     * size and position.
     */
    View mTopBar;
    View mBottomBar;
    View mContentView;
    private View mBtnSwitchCamera;
    private View mChatButton;
    private View mBtnGridOrFullScreenView;
    /**
     * Stays null until setCallBack is called; every forwarding path checks for null and drops the
     * tap in that case.
     */
    MeetingOptionBarCallBack mCallBack;

    /**
     * Taken once from the in-meeting service during init and reused for the lifetime of this view.
     */
    private InMeetingShareController mInMeetingShareController;
    private InMeetingVideoController mInMeetingVideoController;
    private InMeetingAudioController mInMeetingAudioController;
    private InMeetingWebinarController mInMeetingWebinarController;
    private InMeetingAnnotationController meetingAnnotationController;
    private InMeetingService mInMeetingService;

    private TextView mUnreadMessageCount;

    private TextView mUnreadOpenQACount;
    private ImageView mShareStatusImg;
    private ImageView mAudioStatusImg;
    private ImageView mVideoStatusImg;
    private ImageView mGridViewStatusImage;
    private FrameLayout mAudioContainerBackground;
    private FrameLayout mVideoContainerBackground;
    private FrameLayout mRaiseHandContainerBackground;

    /**
     * Used for the MyMeetingActivity checks and as the owner of the "more" dialog.
     */
    private Context mContext;
    InMeetingQAController qaController;

    /**
     * Each of the three constructors ends in init, so view setup does not depend on which
     * inflation path created the bar.
     */
    public MeetingOptionBar(Context context) {
        super(context);
        init(context);
    }

    public MeetingOptionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MeetingOptionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setCallBack(MeetingOptionBarCallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * init view
     *
     * @param context
     */
    void init(Context context) {
        // Keeping the context lets later calls reach the hosting activity without walking up the
        // view tree.
        mContext = context;
        // Inflated with attachToRoot false and then added, so the layout becomes the single child
        // of this FrameLayout and the findViewById calls below search inside it.
        mContentView = LayoutInflater.from(context).inflate(R.layout.layout_meeting_option, this, false);
        addView(mContentView);
        // Every controller is read from the same service instance, so button state reflects one
        // meeting session.
        mInMeetingService = ZoomSDK.getInstance().getInMeetingService();
        mInMeetingShareController = mInMeetingService.getInMeetingShareController();
        mInMeetingVideoController = mInMeetingService.getInMeetingVideoController();
        mInMeetingAudioController = mInMeetingService.getInMeetingAudioController();
        mInMeetingWebinarController = mInMeetingService.getInMeetingWebinarController();
        meetingAnnotationController = mInMeetingService.getInMeetingAnnotationController();
        qaController = mInMeetingService.getInMeetingQAController();
        mBottomBar = findViewById(R.id.bottom_bar);
        mTopBar = findViewById(R.id.top_bar);
        mBtnLeave = findViewById(R.id.btnLeaveZoomMeeting);
        mBtnLeave.setOnClickListener(this);
        mBtnCamera = findViewById(R.id.btnCamera);
        mBtnCamera.setOnClickListener(this);
        mBtnAudio = findViewById(R.id.btnAudio);
        mBtnAudio.setOnClickListener(this);
        mChatButton = findViewById(R.id.chat_container);
        mChatButton.setOnClickListener(this);
        // The participants and raise-hand buttons only need click wiring, so no fields hold them.
        findViewById(R.id.btnPList).setOnClickListener(this);
        findViewById(R.id.btnRaiseHand).setOnClickListener(this);
        mUnreadMessageCount = (TextView) findViewById(R.id.unread_message_count);
        mUnreadOpenQACount = findViewById(R.id.open_qa_count_textview);
        mAudioStatusImg = (ImageView) findViewById(R.id.audioStatusImage);
        mVideoStatusImg = (ImageView) findViewById(R.id.videotatusImage);
        mAudioContainerBackground = (FrameLayout) findViewById(R.id.audio_container_background);
        mVideoContainerBackground = (FrameLayout) findViewById(R.id.video_container_background);
        mRaiseHandContainerBackground = (FrameLayout) findViewById(R.id.raise_hand_container_background);
        // The more-actions icon is handled locally in onClick instead of being forwarded.
        findViewById(R.id.moreActionImg).setOnClickListener(this);
        mBtnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        mBtnSwitchCamera.setOnClickListener(this);
        mBtnGridOrFullScreenView = findViewById(R.id.btnGridViewOrFullScreenView);
        mBtnGridOrFullScreenView.setOnClickListener(this);
        mGridViewStatusImage = (ImageView) findViewById(R.id.gridViewStatusImage);
    }

    /**
     * hide or show meeting options
     *
     * @param isHidden true: hide options, otherwise, show options
     */
    public void hideOrShowToolbar(boolean isHidden) {
        // INVISIBLE keeps the bar's layout space, so the bar height and position getters still
        // return measured values while it is hidden.
        if (isHidden) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
            // Raises this view above its siblings so the toolbar draws over the video views in the
            // same parent.
            bringToFront();
            if (mContext instanceof MyMeetingActivity) {
                if (((MyMeetingActivity) mContext).isSomeoneElseSharingContent()) {
                    // Auto-hide after 5000 ms. The runnable checks sharing and visibility again
                    // when it fires, so it does nothing if sharing has ended or the bar is already
                    // hidden. The no-argument Handler uses the calling thread's Looper, so this
                    // must run on a thread that has one, such as the UI thread. Earlier runnables
                    // are not cancelled: a show at 0 s and another at 3 s both post, and the first
                    // one can hide the bar at 5 s.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean isSharing = ((MyMeetingActivity) mContext).isSomeoneElseSharingContent();
                            boolean isShowing = (getVisibility() == View.VISIBLE) ? true : false;
                            if (isSharing && isShowing) {
                                setVisibility(INVISIBLE);
                            }
                        }
                    }, 5000);
                }
            }
        }
        // Fires for both hide and show, after the visibility change, so the listener sees the new
        // state.
        if (mCallBack != null) {
            mCallBack.onHidden(isHidden);
        }
    }

    /**
     * get bottom bar height
     *
     * @return int
     */
    public int getBottomBarHeight() {
        // Returns 0 until the bottom bar has been through a measure pass.
        return mBottomBar.getMeasuredHeight();
    }

    /**
     * get bottom bar bottom
     *
     * @return int
     */
    public int getBottomBarBottom() {
        // Given in the coordinates of the bottom bar's parent, and only meaningful after layout.
        return mBottomBar.getBottom();
    }

    /**
     * get bottom bar top
     *
     * @return int
     */
    public int getBottomBarTop() {
        return mBottomBar.getTop();
    }

    /**
     * get top bar height
     *
     * @return int
     */
    public int getTopBarHeight() {
        return mTopBar.getMeasuredHeight();
    }

    /**
     * get camera button
     *
     * @return View
     */
    public View getSwitchCameraView() {
        return mBtnSwitchCamera;
    }

    /**
     * Passes false so the unread-chat badge shows whenever messages are waiting. The video and
     * switch-camera steps both read isMyVideoMuted, so running them together keeps the two buttons
     * consistent.
     */
    public void refreshToolbar() {
        updateChatStatusButton(false);
        updateAudioButton();
        updateVideoButton();
        updateShareButton();
        updateSwitchCameraButton();
    }

    /**
     * Orange background when the hand is raised, gray otherwise.
     */
    public void updateRaiseHandButton(boolean raisedHand) {
        if (raisedHand) {
            mRaiseHandContainerBackground.setBackgroundResource(R.drawable.rounded_shape_zoom_orange_big);
        } else {
            mRaiseHandContainerBackground.setBackgroundResource(R.drawable.rounded_shape_zoom_gray_big);
        }
    }

    /**
     * The chat button starts VISIBLE and is hidden if any of three checks fails: chat disabled for
     * the meeting, an attendee in a conference that disallows attendee chat, or an attendee whose
     * chat privilege value is 4. Hosts, other roles and a null user info skip the attendee checks.
     * The badge count is the length of the unread index array, with null counting as 0. For
     * example, 3 indexes show "3", while 0 hides the badge.
     */
    public void updateChatStatusButton(boolean hideUnreadChatMsg) {
        mChatButton.setVisibility(VISIBLE);
        boolean allowAttendeeChat = true;
        if (mInMeetingService.getInMeetingChatController().isChatDisabled()) {
            mChatButton.setVisibility(GONE);
            allowAttendeeChat = false;
        } else {
            InMeetingUserInfo myInfo = mInMeetingService.getMyUserInfo();
            if (myInfo != null && myInfo.getInMeetingUserRole() == InMeetingUserRole.USERROLE_ATTENDEE) {
                ConfMgr confMgr = ConfMgr.getInstance();
                if (!confMgr.isAllowAttendeeChat()) {
                    mChatButton.setVisibility(GONE);
                    allowAttendeeChat = false;
                } else {
                    CmmConfStatus cmmConfStatus = confMgr.getConfStatusObj();
                    // privilege 4: attendees may not chat with anyone
                    if (cmmConfStatus != null && cmmConfStatus.getAttendeeChatPriviledge() == 4) {
                        mChatButton.setVisibility(GONE);
                        allowAttendeeChat = false;
                    }
                }
            }
        }
        // Queried even when the badge is about to be hidden by the flag.
        int[] indexes = ConfMgr.getInstance().getUnreadChatMessageIndexes();
        if (hideUnreadChatMsg) {
            mUnreadMessageCount.setVisibility(View.GONE);
        } else {
            int messageCount = indexes == null ? 0 : indexes.length;
            mUnreadMessageCount.setText(messageCount + "");
            mUnreadMessageCount.setVisibility(messageCount == 0 ? View.GONE : View.VISIBLE);
        }
        // Applied last so it overrides the count-based visibility set above whenever chat is
        // blocked.
        if (!allowAttendeeChat) {
            mUnreadMessageCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A count of 0 or less uses INVISIBLE rather than GONE, so the badge keeps its space and the
     * surrounding layout does not shift.
     */
    public void updateOpenQACountBadge() {
        int count = qaController.getOpenQuestionCount();
        if (count > 0) {
            mUnreadOpenQACount.setVisibility(VISIBLE);
            mUnreadOpenQACount.setText(count + "");
        } else {
            mUnreadOpenQACount.setVisibility(INVISIBLE);
        }
    }

    /**
     * Grid mode inverts the colors: a button-color icon on a white background, compared with a
     * white icon on gray.
     */
    public void updateGridViewButton(boolean isGridView) {
        if (isGridView) {
            mGridViewStatusImage.setImageTintList(ColorStateList.valueOf(App.instance.getResources().getColor(R.color.zoom_button_background_color)));
            mBtnGridOrFullScreenView.setBackgroundResource(R.drawable.rounded_shape_zoom_white_big);
        } else {
            mGridViewStatusImage.setImageTintList(ColorStateList.valueOf(App.instance.getResources().getColor(R.color.white)));
            mBtnGridOrFullScreenView.setBackgroundResource(R.drawable.rounded_shape_zoom_gray_big);
        }
    }

    /**
     * Three cases give two looks. Connected and unmuted shows the microphone-on icon in white on
     * gray. Connected and muted, or no audio connection at all, shows the microphone-off icon on
     * white, so a disconnected user sees the same button as a muted one.
     */
    public void updateAudioButton() {
        if (mInMeetingAudioController.isAudioConnected()) {
            if (mInMeetingAudioController.isMyAudioMuted()) {
                mAudioStatusImg.setImageResource(R.drawable.zoom_icon_microphone_off);
                mAudioStatusImg.setImageTintList(ColorStateList.valueOf(App.instance.getResources().getColor(R.color.zoom_button_background_color)));
                mAudioContainerBackground.setBackgroundResource(R.drawable.rounded_shape_zoom_white_big);
            } else {
                mAudioStatusImg.setImageResource(R.drawable.zoom_icon_microphone_on);
                mAudioStatusImg.setImageTintList(ColorStateList.valueOf(App.instance.getResources().getColor(R.color.white)));
                mAudioContainerBackground.setBackgroundResource(R.drawable.rounded_shape_zoom_gray_big);
            }
        } else {
            mAudioStatusImg.setImageResource(R.drawable.zoom_icon_microphone_off);
            mAudioStatusImg.setImageTintList(ColorStateList.valueOf(App.instance.getResources().getColor(R.color.zoom_button_background_color)));
            mAudioContainerBackground.setBackgroundResource(R.drawable.rounded_shape_zoom_white_big);
        }
    }

    /**
     * return true if webinar started and my role is attendee in webinar
     * 
     * @return boolean
     */
    public boolean isMySelfWebinarAttendee() {
        // True only when user info is available, the meeting is a webinar, and the role is
        // attendee. A null user info gives false.
        InMeetingUserInfo me = mInMeetingService.getMyUserInfo();
        if (me != null && mInMeetingService.isWebinarMeeting()) {
            if (me.getInMeetingUserRole() == InMeetingUserRole.USERROLE_ATTENDEE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides restyling the button, this tells MyMeetingActivity to change the self-view: true
     * when own video is muted, false when it is not. Outside that activity only the button
     * changes.
     */
    public void updateVideoButton() {
        if (mInMeetingVideoController.isMyVideoMuted()) {
            mVideoStatusImg.setImageResource(R.drawable.zoom_icon_video_off);
            mVideoStatusImg.setImageTintList(ColorStateList.valueOf(App.instance.getResources().getColor(R.color.zoom_button_background_color)));
            mVideoContainerBackground.setBackgroundResource(R.drawable.rounded_shape_zoom_white_big);
            if (mContext instanceof MyMeetingActivity) {
                ((MyMeetingActivity) mContext).showOrHideMyselfVideoView(true);
            }
        } else {
            mVideoStatusImg.setImageResource(R.drawable.zoom_icon_video_on);
            mVideoStatusImg.setImageTintList(ColorStateList.valueOf(App.instance.getResources().getColor(R.color.white)));
            mVideoContainerBackground.setBackgroundResource(R.drawable.rounded_shape_zoom_gray_big);
            if (mContext instanceof MyMeetingActivity) {
                ((MyMeetingActivity) mContext).showOrHideMyselfVideoView(false);
            }
        }
    }

    public void updateShareButton() {
    }

    /**
     * Hidden with GONE whenever own video is muted, using the same check as updateVideoButton, so
     * the two stay in step only if both are called.
     */
    public void updateSwitchCameraButton() {
        if (mInMeetingVideoController.isMyVideoMuted()) {
            mBtnSwitchCamera.setVisibility(GONE);
        } else {
            mBtnSwitchCamera.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Most buttons forward to the matching callback method, and the
        // more-actions icon opens the dialog here.
        switch (v.getId()) {
            case R.id.btnBack:
                if (mCallBack != null) {
                    mCallBack.onClickBack();
                }
                break;
            case R.id.btnLeaveZoomMeeting:
                if (mCallBack != null) {
                    mCallBack.onClickLeave();
                }
                break;
            case R.id.btnPList:
                if (mCallBack != null) {
                    mCallBack.onClickParticipantsList();
                }
                break;
            case R.id.btnShare:
                if (mCallBack != null) {
                    mCallBack.onClickShare();
                }
                break;
            case R.id.btnAudio:
                if (mCallBack != null) {
                    mCallBack.onClickAudio();
                }
                break;
            case R.id.btnCamera:
                if (mCallBack != null) {
                    mCallBack.onClickVideo();
                }
                break;
            case R.id.chat_container:
                if (mCallBack != null) {
                    mCallBack.onClickChats();
                }
                break;
            case R.id.btnRaiseHand:
                if (mCallBack != null) {
                    mCallBack.onClickRaiseHand();
                }
                break;
            case R.id.moreActionImg:
                showMoreMenuPopupWindow();
                break;
            case R.id.btnGridViewOrFullScreenView:
                if (mCallBack != null) {
                    mCallBack.onClickGridOrFullscreenView();
                }
                break;
            case R.id.btnSwitchCamera:
                if (mCallBack != null) {
                    mCallBack.onClickSwitchCamera();
                }
                break;
            default:
                // Any other view that has this class as its click listener hides the bar instead.
                setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Counts host or co-host, but only in a webinar. A null user info gives false.
     */
    private boolean isMySelfWebinarHostCohost() {
        InMeetingUserInfo me = mInMeetingService.getMyUserInfo();
        if (me != null && mInMeetingService.isWebinarMeeting()) {
            if (me.getInMeetingUserRole() == InMeetingUserRole.USERROLE_HOST || me.getInMeetingUserRole() == InMeetingUserRole.USERROLE_COHOST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Host only, and only outside webinars. The breakout-room entry depends on this.
     */
    private boolean isMySelfMeetingHost() {
        InMeetingUserInfo myInfo = mInMeetingService.getMyUserInfo();
        if (myInfo != null && !mInMeetingService.isWebinarMeeting()) {
            if (myInfo.getInMeetingUserRole() == InMeetingUserRole.USERROLE_HOST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Host or co-host in any meeting type.
     */
    private boolean isMySelfHostCohost() {
        InMeetingUserInfo me = mInMeetingService.getMyUserInfo();
        if (me != null) {
            if (me.getInMeetingUserRole() == InMeetingUserRole.USERROLE_HOST || me.getInMeetingUserRole() == InMeetingUserRole.USERROLE_COHOST)
                return true;
        }
        return false;
    }

    /**
     * Builds a fresh Dialog on every tap, so its entries reflect meeting state at the moment it
     * opens.
     */
    private void showMoreMenuPopupWindow() {
        final Dialog dialog = new Dialog(mContext, R.style.Dialog_Affiliated_Events);
        // The Android window rule requires requesting window features before content is set, so
        // this call must come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoom_more_actions_dialog);

        // Full width and content height, placed at the bottom of the screen with the dialog
        // animation style.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;

        // Tracks whether any entry became visible. If none did, the dialog is not shown and a
        // toast is logged instead.
        boolean hasQuestionOrAction = false;

        // Hidden by default. It is shown for any role when user info exists, the meeting is a
        // webinar, and Q&A is enabled.
        final View qaView = dialog.findViewById(R.id.q_and_a);
        qaView.setVisibility(View.GONE);

        if (mInMeetingService.getMyUserInfo() != null && (mInMeetingService.isWebinarMeeting()) && mInMeetingService.getInMeetingQAController().isQAEnabled()) {
            qaView.setVisibility(View.VISIBLE);
            ImageView sessionImageView = (ImageView) qaView.findViewById(R.id.image_icon);
            sessionImageView.setImageResource(R.drawable.zoom_icon_qa);
            TextView sessionTextView = (TextView) qaView.findViewById(R.id.title);
            sessionTextView.setText(R.string.zoom_q_and_a);
            // Same count source as the toolbar badge. In the dialog a count of 0 uses GONE.
            int openQuestionCount = qaController.getOpenQuestionCount();
            TextView qaOpenQuestionsCount = qaView.findViewById(R.id.qa_open_questions_count);
            qaOpenQuestionsCount.setText(openQuestionCount + "");
            if (openQuestionCount > 0) {
                qaOpenQuestionsCount.setVisibility(View.VISIBLE);
            } else {
                qaOpenQuestionsCount.setVisibility(View.GONE);
            }
            // Forwards to the callback and then dismisses the dialog, even when no callback is
            // set.
            qaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallBack != null) {
                        mCallBack.onClickQAButton();
                    }
                    dialog.dismiss();
                }
            });
            hasQuestionOrAction = true;
        }
        // The breakout-room entry reuses the row layout, with the session-information icon and the
        // breakout title.
        final View breakoutRoomView = dialog.findViewById(R.id.breakout_room);

        ImageView boImageView = (ImageView) breakoutRoomView.findViewById(R.id.image_icon);
        boImageView.setImageResource(R.drawable.zoom_session_information);
        TextView boTextView = (TextView) breakoutRoomView.findViewById(R.id.title);
        boTextView.setText(R.string.breakout_room);
        breakoutRoomView.setVisibility(View.GONE);

        // Shown only to the host of a non-webinar meeting with breakout rooms enabled. Its click
        // forwards to onClickAdminBo without dismissing the dialog.
        if (isMySelfMeetingHost() && mInMeetingService.getInMeetingBOController().isBOEnabled()) {
            breakoutRoomView.setVisibility(View.VISIBLE);
            breakoutRoomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallBack != null) {
                        mCallBack.onClickAdminBo();
                    }
                }
            });
            hasQuestionOrAction = true;
        }

        if (hasQuestionOrAction) {
            dialog.show();
        } else {
            Utils.logWithToast("No \"More\" options for the moment");
        }
    }

    /**
     * Both INVISIBLE and GONE count as not showing.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Like the other Q&A callbacks below, this ignores its arguments and simply asks the
     * controller again for the open-question count.
     */
    @Override
    public void onAllowAskQuestionAnonymousStatus(boolean anonymous) {
        updateOpenQACountBadge();
    }

    @Override
    public void onAllowAttendeeViewAllQuestionStatus(boolean viewAll) {
        updateOpenQACountBadge();
    }

    @Override
    public void onAllowAttendeeVoteupQuestionStatus(boolean voteup) {
        updateOpenQACountBadge();
    }

    @Override
    public void onAllowAttendeeCommentQuestionStatus(boolean comment) {
        updateOpenQACountBadge();
    }

    @Override
    public void onQAConnected(boolean result) {
        updateOpenQACountBadge();
    }

    @Override
    public void onAddQuestion(String questionId, boolean anonymity) {
        updateOpenQACountBadge();
    }

    @Override
    public void onAddAnswer(String questionId, boolean anonymity) {
        updateOpenQACountBadge();

    }

    @Override
    public void onReceiveQuestion(String questionId) {
        updateOpenQACountBadge();
    }

    @Override
    public void onReceiveAnswer(String questionId) {
        updateOpenQACountBadge();
    }

    /**
     * Does nothing; the badge is refreshed later when onQAConnected arrives.
     */
    @Override
    public void onQAConnectStarted() {

    }

    /**
     * A dismissed or reopened question changes the open count, so the badge is recomputed.
     */
    @Override
    public void onQuestionMarkedAsDismissed(String fromId) {
        updateOpenQACountBadge();
    }

    @Override
    public void onReopenQuestion(String fromId) {
        updateOpenQACountBadge();
    }

    @Override
    public void onUserLivingReply(String userId) {
        updateOpenQACountBadge();
    }

    @Override
    public void onUserEndLiving(String userId) {
        updateOpenQACountBadge();
    }

    @Override
    public void onUpvoteQuestion(String fromId, boolean anonymity) {
        updateOpenQACountBadge();
    }

    @Override
    public void onRevokeUpvoteQuestion(String fromId, boolean anonymity) {
        updateOpenQACountBadge();
    }
}
