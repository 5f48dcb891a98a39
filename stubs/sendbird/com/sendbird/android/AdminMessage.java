// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: a notice in a channel, sent by no user.
package com.sendbird.android;

public class AdminMessage extends BaseMessage {
    private final String message;

    AdminMessage(String channelUrl, String message) {
        super(channelUrl, null, null);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    AdminMessage copy() {
        return copyState(new AdminMessage(channelUrl, message));
    }
}
