// Stands in for the Zoom Meeting SDK's InMeetingServiceListener (us.zoom.sdk), which is not served: the meeting events the
// app listens to.
package us.zoom.sdk;

import java.util.List;

public interface InMeetingServiceListener {
    void onMeetingUserJoin(List<Long> userList);

    void onMeetingUserLeave(List<Long> userList);

    void onSilentModeChanged(boolean inSilentMode);

    void onLowOrRaiseHandStatusChanged(long userId, boolean isRaisedHand);

    void onChatMessageReceived(InMeetingChatMessage message);

    void onSinkAttendeeChatPriviledgeChanged(int privilege);

    void onSinkAllowAttendeeChatNotification(int privilege);

    void onHostAskUnMute(long userId);

    void onHostAskStartVideo(long userId);
}
