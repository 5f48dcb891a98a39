// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: a channel and its messages,
// kept in memory. Results are posted to the main Looper.
package com.sendbird.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BaseChannel {

    /**
     * Only ALL exists here, while Sendbird's MessageTypeFilter also has USER, FILE and ADMIN.
     */
    public enum MessageTypeFilter { ALL }

    public interface SendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    public interface SendFileMessageWithProgressHandler {
        void onProgress(int bytesSent, int totalBytesSent, int totalBytesToSend);

        void onSent(FileMessage message, SendBirdException e);
    }

    public interface UpdateUserMessageHandler {
        void onUpdated(UserMessage message, SendBirdException e);
    }

    public interface BanUserHandler {
        void onResult(SendBirdException e);
    }

    public interface GetMessagesHandler {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    final String url;
    String name = "";
    String coverUrl = "";
    /** Sent messages, oldest first. */
    final List<BaseMessage> messages = new ArrayList<>();
    final List<String> operatorIds = new ArrayList<>();

    BaseChannel(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    /** The stand-in has no freezing, so a channel is never frozen. */
    public boolean isFrozen() {
        return false;
    }

    public OperatorListQuery createOperatorListQuery() {
        return new OperatorListQuery(this);
    }

    abstract boolean isMember(String userId);

    /** Called under the lock after a message is stored; posts the channel events. */
    abstract void onMessageStored(BaseMessage message);

    /** Removes a banned user from the channel. */
    abstract void removeMember(String userId);

    /** Sends a text message; returns the pending message at once and posts the result. */
    public UserMessage sendUserMessage(String text, SendUserMessageHandler handler) {
        return sendUserMessage(UUID.randomUUID().toString(), text, null, null, handler);
    }

    /** Sends a failed message again under its request id. */
    public UserMessage resendUserMessage(UserMessage failed, SendUserMessageHandler handler) {
        return sendUserMessage(failed.getRequestId(), failed.getMessage(), failed.getData(), failed.getCustomType(), handler);
    }

    private UserMessage sendUserMessage(String requestId, String text, String data, String customType, SendUserMessageHandler handler) {
        UserMessage pending;
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            pending = new UserMessage(url, requestId, sender(), text, data, customType);
            pending.createdAt = SendBird.now();
            e = checkSend();
            if (e == null && (text == null || text.isEmpty())) {
                e = new SendBirdException("The message is empty.", SendBirdException.ERR_INVALID_PARAMETER);
            }
        }
        UserMessage result = pending.copy();
        SendBirdException error = settle(result, e);
        if (handler != null) {
            SendBird.post(() -> handler.onSent(result, error));
        }
        return pending;
    }

    /**
     * Sends a file: the file is copied into the app's cache folder, which stands for the file
     * host, with progress reported as it is copied. Returns the pending message at once.
     */
    public FileMessage sendFileMessage(File file, String name, String type, int size, String data, String customType,
                                       List<FileMessage.ThumbnailSize> thumbnailSizes,
                                       SendFileMessageWithProgressHandler handler) {
        FileMessage pending;
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            pending = new FileMessage(url, UUID.randomUUID().toString(), sender(),
                    file == null ? null : file.getAbsolutePath(), name, type, size, data, customType, thumbnailSizes);
            pending.createdAt = SendBird.now();
            e = checkSend();
        }
        FileMessage result = pending.copy();
        // The copy runs on the calling thread, so this method returns only after the whole file is
        // copied and its progress calls are queued, whereas Sendbird's SDK returns at once and
        // uploads in the background.
        if (e == null) {
            e = upload(file, result, handler);
        }
        SendBirdException error = settle(result, e);
        if (handler != null) {
            SendBird.post(() -> handler.onSent(result, error));
        }
        return pending;
    }

    private SendBirdException upload(File file, FileMessage message, SendFileMessageWithProgressHandler handler) {
        if (file == null || !file.isFile() || SendBird.context() == null) {
            return new SendBirdException("The file cannot be read.", SendBirdException.ERR_FILE_UPLOAD);
        }
        File folder = new File(SendBird.context().getCacheDir(), "sendbird-files");
        File stored = new File(folder, message.getRequestId() + "-" + file.getName());
        final int total = (int) file.length();
        try {
            folder.mkdirs();
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(stored)) {
                byte[] buf = new byte[64 * 1024];
                int sent = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                    final int chunk = n;
                    final int sentSoFar = sent;
                    if (handler != null) {
                        SendBird.post(() -> handler.onProgress(chunk, sentSoFar, total));
                    }
                }
            }
        } catch (Exception ex) {
            return new SendBirdException("Upload failed: " + ex.getMessage(), SendBirdException.ERR_FILE_UPLOAD);
        }
        message.uploaded("file://" + stored.getAbsolutePath());
        return null;
    }

    /** Changes a text message the current user sent; fields given as null stay as they were. */
    public void updateUserMessage(long messageId, String text, String data, String customType, UpdateUserMessageHandler handler) {
        UserMessage updated = null;
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = SendBird.requireConnection();
            int index = -1;
            for (int i = 0; e == null && i < messages.size(); i++) {
                if (messages.get(i).messageId == messageId) {
                    index = i;
                }
            }
            // Only messages kept in this channel's list can be found, so any other id gives
            // ERR_NOT_FOUND, where Sendbird looks the message up by id on its server.
            if (e == null && (index < 0 || !(messages.get(index) instanceof UserMessage))) {
                e = new SendBirdException("Message not found.", SendBirdException.ERR_NOT_FOUND);
            } else if (e == null) {
                UserMessage old = (UserMessage) messages.get(index);
                if (old.getSender() == null || !old.getSender().getUserId().equals(SendBird.me())) {
                    e = new SendBirdException("Only the sender can edit a message.", SendBirdException.ERR_NOT_AUTHORIZED);
                } else {
                    updated = old.copy();
                    if (text != null) {
                        updated.message = text;
                    }
                    if (data != null) {
                        updated.data = data;
                    }
                    if (customType != null) {
                        updated.customType = customType;
                    }
                    updated.updatedAt = SendBird.now();
                    messages.set(index, updated);
                }
            }
        }
        final UserMessage result = updated;
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onUpdated(result, error));
        }
    }

    /** Removes a member from the channel for the given time; only operators may. */
    public void banUserWithUserId(String userId, String description, int seconds, BanUserHandler handler) {
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = SendBird.requireConnection();
            if (e == null && !operatorIds.contains(SendBird.me())) {
                e = new SendBirdException("Only operators can ban users.", SendBirdException.ERR_NOT_AUTHORIZED);
            } else if (e == null && !isMember(userId)) {
                e = new SendBirdException("User is not a member.", SendBirdException.ERR_NOT_FOUND);
            } else if (e == null) {
                // The description and seconds are not used and the member is just removed, with no
                // ban kept or lifted later, while Sendbird keeps a ban for the given seconds, -1
                // meaning with no end.
                removeMember(userId);
            }
        }
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(error));
        }
    }

    /**
     * Up to prevLimit messages sent at or before the timestamp and up to nextLimit sent after it,
     * oldest first. Read from the kept messages, as the SyncManager's cache reads them.
     */
    public void getPreviousAndNextMessagesByTimestamp(long timestamp, int prevLimit, int nextLimit, GetMessagesHandler handler) {
        List<BaseMessage> result = new ArrayList<>();
        SendBirdException e = null;
        synchronized (SendBird.LOCK) {
            if (!isMember(SendBird.me())) {
                e = new SendBirdException("Not a member of the channel.", SendBirdException.ERR_NOT_AUTHORIZED);
            } else {
                List<BaseMessage> before = new ArrayList<>();
                for (BaseMessage m : messages) {
                    if (m.createdAt <= timestamp) {
                        before.add(m);
                    } else if (result.size() < nextLimit) {
                        result.add(m);
                    }
                }
                result.addAll(0, before.subList(Math.max(0, before.size() - prevLimit), before.size()));
            }
        }
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(error == null ? result : null, error));
        }
    }

    private SendBirdException checkSend() {
        SendBirdException e = SendBird.requireConnection();
        if (e == null && !isMember(SendBird.me())) {
            e = new SendBirdException("Not a member of the channel.", SendBirdException.ERR_NOT_AUTHORIZED);
        }
        return e;
    }

    private static User sender() {
        String me = SendBird.me();
        return me == null ? null : SendBird.user(me);
    }

    /** Stores the message when there is no error, else marks it failed; returns the error. */
    private SendBirdException settle(BaseMessage message, SendBirdException e) {
        synchronized (SendBird.LOCK) {
            if (e == null) {
                store(message);
            } else {
                message.sendingStatus = BaseMessage.SendingStatus.FAILED;
            }
        }
        return e;
    }

    private void store(BaseMessage message) {
        message.messageId = SendBird.nextId();
        message.createdAt = SendBird.now();
        message.sendingStatus = BaseMessage.SendingStatus.SUCCEEDED;
        messages.add(message);
        onMessageStored(message);
    }
}
