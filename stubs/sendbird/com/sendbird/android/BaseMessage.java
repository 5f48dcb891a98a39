// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: what every chat message has.
package com.sendbird.android;

public abstract class BaseMessage {
    public enum SendingStatus { PENDING, FAILED, SUCCEEDED }

    /** 0 until the message is sent. */
    long messageId;
    final String channelUrl;
    /** Null for messages sent by no user. */
    final User sender;
    String customType;
    long createdAt;
    /** 0 until the message is edited. */
    long updatedAt;
    SendingStatus sendingStatus = SendingStatus.PENDING;

    BaseMessage(String channelUrl, User sender, String customType) {
        this.channelUrl = channelUrl;
        this.sender = sender;
        this.customType = customType == null ? "" : customType;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public User getSender() {
        return sender;
    }

    public String getCustomType() {
        return customType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public SendingStatus getSendingStatus() {
        return sendingStatus;
    }

    /** Copy of this message in the given state, as the SDK hands a new message to each callback. */
    abstract BaseMessage copy();

    <T extends BaseMessage> T copyState(T to) {
        to.messageId = messageId;
        to.createdAt = createdAt;
        to.updatedAt = updatedAt;
        to.sendingStatus = sendingStatus;
        return to;
    }
}
