/*
 * Relays in-meeting user events from the Zoom SDK to every listener held in the inherited
 * callbacks collection. A single lazily created instance registers one SimpleInMeetingListener
 * with the SDK's in-meeting service when it is constructed. Each SDK callback then loops over the
 * callbacks and passes its arguments on unchanged, in collection order. The first getInstance call
 * reaches ZoomSDK.getInstance().getInMeetingService(), so it must come after the SDK can provide
 * that service.
 */
package com.galnotro.maa.zoom.customizedmeetingui.user;

import com.galnotro.maa.zoom.customizedmeetingui.BaseCallback;
import com.galnotro.maa.zoom.customizedmeetingui.BaseEvent;
import com.galnotro.maa.zoom.customizedmeetingui.SimpleInMeetingListener;

import java.util.List;

import us.zoom.sdk.InMeetingChatMessage;
import us.zoom.sdk.ZoomSDK;

public class MeetingUserCallback extends BaseCallback<MeetingUserCallback.UserEvent> {
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly constructed object.
     */
    static volatile MeetingUserCallback instance;

    private MeetingUserCallback() {
        // userListener is a field initializer, which Java runs before this constructor body, so
        // init registers a non-null listener.
        init();
    }

    @Override
    protected void init() {
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        zoomSDK.getInMeetingService().addListener(userListener);
    }

    /**
     * The outer check skips locking once the instance exists. The inner check stops two racing
     * threads from each building an instance, which would register two listeners and deliver every
     * event twice.
     */
    public static MeetingUserCallback getInstance() {
        if (instance == null) {
            synchronized (MeetingUserCallback.class) {
                if (instance == null) {
                    instance = new MeetingUserCallback();
                }
            }
        }
        return instance;
    }

    /**
     * If a listener throws, the exception leaves the loop, and the listeners after it miss that
     * event.
     */
    SimpleInMeetingListener userListener = new SimpleInMeetingListener() {
        @Override
        public void onMeetingUserJoin(List<Long> list) {
            for (UserEvent event : callbacks) {
                event.onMeetingUserJoin(list);
            }
        }

        @Override
        public void onMeetingUserLeave(List<Long> list) {
            for (UserEvent event : callbacks) {
                event.onMeetingUserLeave(list);
            }
        }

        @Override
        public void onSilentModeChanged(boolean b) {
            for (UserEvent event : callbacks) {
                event.onSilentModeChanged(b);
            }
        }

        @Override
        public void onLowOrRaiseHandStatusChanged(long userId, boolean isLowerHand) {
            for (UserEvent event : callbacks) {
                event.onLowOrRaiseHandStatusChanged(userId, isLowerHand);
            }
        }

        @Override
        public void onChatMessageReceived(InMeetingChatMessage inMeetingChatMessage) {
            for (UserEvent event : callbacks) {
                event.onChatMessageReceived(inMeetingChatMessage);
            }
        }

        @Override
        public void onSinkAttendeeChatPriviledgeChanged(int i) {
            for (UserEvent event : callbacks) {
                event.onSinkAttendeeChatPriviledgeChanged(i);
            }
        }

        @Override
        public void onSinkAllowAttendeeChatNotification(int i) {
            for (UserEvent event : callbacks) {
                event.onSinkAllowAttendeeChatNotification(i);
            }
        }

        @Override
        public void onHostAskUnMute(long userid) {
            for (UserEvent event : callbacks) {
                event.onHostAskUnMute(userid);
            }
        }

        @Override
        public void onHostAskStartVideo(long userid) {
            for (UserEvent event : callbacks) {
                event.onHostAskStartVideo(userid);
            }
        }
    };


    public interface UserEvent extends BaseEvent {

        void onMeetingUserJoin(List<Long> list);

        void onMeetingUserLeave(List<Long> list);

        void onSilentModeChanged(boolean b);

        void onLowOrRaiseHandStatusChanged(long userId, boolean isLowerHand);

        void onChatMessageReceived(InMeetingChatMessage inMeetingChatMessage);

        void onSinkAttendeeChatPriviledgeChanged(int i);

        void onSinkAllowAttendeeChatNotification(int i);

        void onHostAskUnMute(long userid);

        void onHostAskStartVideo(long userid);

    }
}
