/*
 * Provides an InMeetingServiceListener whose callbacks all have empty bodies. A subclass overrides
 * only the meeting events it reacts to, and every other event is ignored: user join and leave,
 * silent mode, hands, chat, chat privileges, and the host's unmute or video requests.
 */
package com.galnotro.maa.zoom.customizedmeetingui;

import java.util.List;

import us.zoom.sdk.InMeetingChatMessage;
import us.zoom.sdk.InMeetingServiceListener;

/**
 * An in-meeting listener that ignores every event, so a subclass overrides only those it needs.
 */
public class SimpleInMeetingListener implements InMeetingServiceListener {

    /**
     * Each list entry is the id of a user who joined. Calling super from an override does nothing,
     * because the body here is empty.
     */
    @Override
    public void onMeetingUserJoin(List<Long> list) {
    }

    @Override
    public void onMeetingUserLeave(List<Long> list) {
    }

    @Override
    public void onSilentModeChanged(boolean inSilentMode) {
    }

    @Override
    public void onLowOrRaiseHandStatusChanged(long userId, boolean isLowerHand) {
    }

    @Override
    public void onChatMessageReceived(InMeetingChatMessage message) {
    }

    @Override
    public void onSinkAttendeeChatPriviledgeChanged(int privilege) {
    }

    @Override
    public void onSinkAllowAttendeeChatNotification(int privilege) {
    }

    @Override
    public void onHostAskUnMute(long userId) {
    }

    @Override
    public void onHostAskStartVideo(long userId) {
    }
}
