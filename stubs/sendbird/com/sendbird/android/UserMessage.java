// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: a text message.
package com.sendbird.android;

import java.util.List;

public class UserMessage extends BaseMessage {
    final String requestId;
    String message;
    String data;

    UserMessage(String channelUrl, String requestId, User sender, String message, String data, String customType) {
        super(channelUrl, sender, customType);
        this.requestId = requestId;
        this.message = message;
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    /** Sorted meta arrays; the app's sends carry none, so this is null like an absent data field. */
    public List<Object> getAllMetaArrays() {
        return null;
    }

    @Override
    UserMessage copy() {
        return copyState(new UserMessage(channelUrl, requestId, sender, message, data, customType));
    }
}
