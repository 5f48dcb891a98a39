/*
 * Keeps chat messages in one SQLite table so they can be filtered, paged and resent without asking
 * a server. Each row holds the whole message as a serialized blob, plus copies of a few of its
 * fields (channel, ids, times, status, type, sender, thread and poll data) that exist only so SQL
 * can filter and sort on them. Writes turn a message into a row through toContentValues; every
 * read rebuilds messages from the blob alone through cursorToEntity. Batch operations wrap their
 * loops in a writer transaction, so the single-row calls they make join it and roll back together
 * if any step throws.
 */
package com.sendbird.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.sendbird.android.db.MessageDao;
import com.sendbird.android.log.Logger;
import com.sendbird.android.log.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Supplies the table name and the row conversions to the generic ContentProvider base and
 * implements MessageDao on top of its query, insert, update and delete helpers.
 */
final class MessageDaoImpl extends ContentProvider<BaseMessage> implements MessageDao {

    private static final String COLUMN_CHANNEL_URL = "channel_url";
    private static final String COLUMN_SERIALIZED_DATA = "serialized_data";
    private static final String COLUMN_MESSAGE_ID = "message_id";
    private static final String COLUMN_REQUEST_ID = "request_id";
    private static final String COLUMN_CREATED_AT = "created_at";
    private static final String COLUMN_UPDATED_AT = "updated_at";
    private static final String COLUMN_SENDING_STATUS = "sending_status";
    private static final String COLUMN_CUSTOM_TYPE = "custom_type";
    private static final String COLUMN_SENDER_USER_ID = "sender_user_id";
    private static final String COLUMN_MESSAGE_TYPE = "message_type";
    private static final String COLUMN_PARENT_MESSAGE_ID = "parent_message_id";
    private static final String COLUMN_IS_REPLY_TO_CHANNEL = "is_reply_to_channel";
    private static final String COLUMN_POLL_ID = "poll_id";
    private static final String COLUMN_AUTO_RESEND_REGISTERED = "auto_resend_registered";
    /**
     * 60 * 60 * 24 * 3 * 1000 is 259,200,000 ms, which fits in an int. Pending auto-resend
     * messages older than this are turned into failed ones by
     * deleteInvalidAndLoadAllPendingMessages.
     */
    private static final int TIME_TO_KEEP_AUTO_RESEND = 60 * 60 * 24 * 3 * 1000; // 3 days

    private static final String MESSAGE_TABLE = "sendbird_message_table";
    /**
     * The projection passed by the count methods. Its order differs from the CREATE statement;
     * code here looks columns up by name, so the order has no effect.
     */
    private static final String[] MESSAGE_COLUMNS = {
            COLUMN_CHANNEL_URL, COLUMN_MESSAGE_ID, COLUMN_REQUEST_ID,
            COLUMN_CREATED_AT, COLUMN_UPDATED_AT, COLUMN_SENDING_STATUS,
            COLUMN_CUSTOM_TYPE, COLUMN_SENDER_USER_ID, COLUMN_MESSAGE_TYPE,
            COLUMN_PARENT_MESSAGE_ID, COLUMN_IS_REPLY_TO_CHANNEL, COLUMN_AUTO_RESEND_REGISTERED, COLUMN_POLL_ID, COLUMN_SERIALIZED_DATA
    };
    /**
     * A row is identified by the pair (message_id, request_id), so one message id can appear in
     * several rows with different request ids. created_at is NOT NULL, so an insert fails if a
     * message supplies no creation time.
     */
    public static String MESSAGE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE
            + " (" + COLUMN_CHANNEL_URL + " TEXT, "
            + COLUMN_MESSAGE_ID + " INTEGER, "
            + COLUMN_REQUEST_ID + " INTEGER, "
            + COLUMN_CREATED_AT + " INTEGER NOT NULL, "
            + COLUMN_UPDATED_AT + " INTEGER DEFAULT 0, "
            + COLUMN_SENDING_STATUS + " TEXT DEFAULT 'none', "
            + COLUMN_CUSTOM_TYPE + " TEXT, "
            + COLUMN_SENDER_USER_ID + " TEXT, "
            + COLUMN_MESSAGE_TYPE + " TEXT, "
            + COLUMN_PARENT_MESSAGE_ID + " INTEGER DEFAULT 0, "
            + COLUMN_IS_REPLY_TO_CHANNEL + " INTEGER DEFAULT 0, "
            + COLUMN_POLL_ID + " INTEGER DEFAULT 0, "
            + COLUMN_SERIALIZED_DATA + " BLOB, "
            + COLUMN_AUTO_RESEND_REGISTERED + " INTEGER DEFAULT 0,"
            + " PRIMARY KEY (" + COLUMN_MESSAGE_ID + ", " + COLUMN_REQUEST_ID + ")"
            + ")";
    public static String MESSAGE_TABLE_DROP = "DROP TABLE IF EXISTS " + MESSAGE_TABLE + ";";

    /**
     * Both handles go to the base class; reads here go through getReader() and transactions
     * through getWriter().
     */
    public MessageDaoImpl(SQLiteDatabase reader, SQLiteDatabase writer) {
        super(reader, writer);
    }

    @Override
    protected String getTableName() {
        return MESSAGE_TABLE;
    }

    @Override
    protected BaseMessage cursorToEntity(Cursor cursor) {
        // Only serialized_data is read, so every projection used with this method must include
        // that column. The other columns never flow back into the message object.
        byte[] bytes = cursor.getBlob(cursor.getColumnIndex(COLUMN_SERIALIZED_DATA));
        return BaseMessage.buildFromSerializedData(bytes);
    }

    @Override
    protected ContentValues toContentValues(BaseMessage message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CHANNEL_URL, message.getChannelUrl());
        contentValues.put(COLUMN_MESSAGE_ID, message.getMessageId());
        contentValues.put(COLUMN_REQUEST_ID, message.getRequestId());
        contentValues.put(COLUMN_CREATED_AT, message.getCreatedAt());
        contentValues.put(COLUMN_UPDATED_AT, message.getUpdatedAt());
        contentValues.put(COLUMN_SENDING_STATUS, message.sendingStatus.getValue());
        contentValues.put(COLUMN_CUSTOM_TYPE, message.getCustomType());
        contentValues.put(COLUMN_SENDER_USER_ID, message.getSender() != null ? message.getSender().getUserId() : "");
        contentValues.put(COLUMN_MESSAGE_TYPE, getMessageType(message));
        contentValues.put(COLUMN_PARENT_MESSAGE_ID, message.getParentMessageId());
        contentValues.put(COLUMN_IS_REPLY_TO_CHANNEL, message.isReplyToChannel());
        if (message instanceof UserMessage) {
            UserMessage userMessage = (UserMessage) message;
            contentValues.put(COLUMN_POLL_ID, userMessage.getPoll() != null ? userMessage.getPoll().getId() : 0L);
        } else {
            contentValues.put(COLUMN_POLL_ID, 0);
        }
        contentValues.put(COLUMN_SERIALIZED_DATA, message.serialize());
        contentValues.put(COLUMN_AUTO_RESEND_REGISTERED, message.isAutoResendRegistered());
        return contentValues;
    }

    /**
     * Anything that is neither a UserMessage nor a FileMessage is stored with the ADMIN type
     * value. That covers every other subclass, not only admin messages.
     */
    private String getMessageType(BaseMessage message) {
        if (message instanceof UserMessage) {
            return BaseChannel.MessageTypeFilter.USER.value();
        } else if (message instanceof FileMessage) {
            return BaseChannel.MessageTypeFilter.FILE.value();
        } else {
            return BaseChannel.MessageTypeFilter.ADMIN.value();
        }
    }

    /**
     * Counts by running an unfiltered query over every row and reading the cursor size. The cursor
     * is always closed in finally, even if getCount throws.
     */
    @Override
    public int count() {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::count()");
        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, MESSAGE_COLUMNS, null, null, null, null);
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public int countIn(String channelUrl) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::count()");
        Cursor cursor = null;
        try {
            String selection = COLUMN_CHANNEL_URL + " = ?";
            String[] selectionArgs = new String[]{channelUrl};
            cursor = query(MESSAGE_TABLE, MESSAGE_COLUMNS, selection, selectionArgs, null, null);
            if (cursor == null) {
                return 0;
            }
            int count = cursor.getCount();
            Logger.dt(Tag.DB, ">> MessageDaoImpl::count(). count: %s", count);
            return count;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public int getCountInChunk(GroupChannel channel) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::getChunkMessageCount(%s). chunk=%s", channel.getUrl(), channel.getMessageChunk());
        if (channel.getMessageChunk() == null) {
            return 0;
        }

        MessageChunk messageChunk = channel.getMessageChunk();
        String selection = COLUMN_CHANNEL_URL + " = ?" +
                " AND " +
                COLUMN_CREATED_AT + " >= ?" +
                " AND " +
                COLUMN_CREATED_AT + " <= ?";
        String[] selectionArgs = new String[]{channel.getUrl(), String.valueOf(messageChunk.getOldestTs()), String.valueOf(messageChunk.getLatestTs())};
        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, MESSAGE_COLUMNS, selection, selectionArgs, null, null);
            if (cursor == null) {
                return 0;
            }
            int count = cursor.getCount();
            Logger.dt(Tag.DB, ">> MessageDaoImpl::getChunkMessageCount(). count: %s", count);
            return count;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void clear() {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::clear()");
        // Passing no where clause removes every row in every channel.
        delete(MESSAGE_TABLE, null, null);
    }

    @Override
    public int deleteAll(String channelUrl) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteAll(), channelUrl=%s", channelUrl);
        return delete(MESSAGE_TABLE, COLUMN_CHANNEL_URL + " = ?", new String[]{channelUrl});
    }

    @Override
    public int deleteAll(List<String> channelUrlList) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteAll(), channelUrl size=%s", channelUrlList.size());
        int affectedRow = 0;
        try {
            getWriter().beginTransaction();
            for (String channelUrl : channelUrlList) {
                affectedRow += deleteAll(channelUrl);
            }
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }
        return affectedRow;
    }

    @Override
    public int deleteAllByIds(List<Long> messageIds) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteAllByIds(), size=%s", messageIds.size());
        if (messageIds.isEmpty()) return 0;

        int affectedRow = 0;
        try {
            getWriter().beginTransaction();
            for (long messageId : messageIds) {
                int affectedRows = super.delete(MESSAGE_TABLE, COLUMN_MESSAGE_ID + "=" + messageId, null);
                Logger.dt(Tag.DB, "deleteAllByIds(). [%s] affectedRows : %s", messageId, affectedRows);
                affectedRow += affectedRows;
            }
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }
        return affectedRow;
    }

    @Override
    public int deleteAllBefore(String channelUrl, long timestamp) {
        Logger.dt(Tag.DB, "deleteAllBefore() in channel: %s, ts: %s", channelUrl, timestamp);
        String where = COLUMN_CHANNEL_URL + " =? AND " + COLUMN_CREATED_AT + " <= ?";
        String[] whereArgs = new String[]{channelUrl, String.valueOf(timestamp)};
        int affectedRow = delete(MESSAGE_TABLE, where, whereArgs);
        Logger.dt(Tag.DB, "deleteAllBefore(). affectedRows: %s", affectedRow);
        return affectedRow;
    }

    @Override
    public int delete(long messageId) {
        Logger.dt(Tag.DB, "delete messageId: %s", messageId);
        return delete(MESSAGE_TABLE, COLUMN_MESSAGE_ID + " = ?", new String[]{String.valueOf(messageId)});
    }

    @Override
    public long upsert(BaseMessage message) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::upsert() messageId:[%s], requestId: [%s]", message.getMessageId(), message.getRequestId());
        ContentValues values = toContentValues(message);
        getWriter().beginTransaction();
        long id = -1;
        try {
            // Runs before the insert so that a just-confirmed message does not sit next to its own
            // pending or failed copy, which shares its request id. For any other status this call
            // does nothing.
            deleteLocalMessage(message);
            try {
                id = super.insertOrThrow(MESSAGE_TABLE, values);
            } catch (SQLiteConstraintException e) {
                // The stored row is overwritten only if its updated_at is at or below the incoming
                // value. With stored 500, incoming 400 changes nothing, while incoming 500
                // replaces it. The match is on the (message_id, request_id) key pair.
                String whereClause = COLUMN_UPDATED_AT + " <= ?" +
                        " AND " +
                        COLUMN_MESSAGE_ID + " = ?" +
                        " AND " +
                        COLUMN_REQUEST_ID + " = ?";
                // request_id is passed as a string because the message exposes it that way, so it
                // is compared with the stored column through SQLite's usual type affinity rules.
                String[] whereArgs = new String[]{String.valueOf(message.getUpdatedAt()), String.valueOf(message.getMessageId()), message.getRequestId()};
                id = super.update(MESSAGE_TABLE, values, whereClause, whereArgs);
            }
            // A parent's new content is pushed into the blobs of its stored replies before the
            // transaction commits, so the parent and its replies change together.
            if (id != -1 && message.hasChildMessages()) {
                updateParentMessageInChildMessages(message);
            }
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return id;
    }

    /**
     * Loads every stored reply whose parent_message_id equals this message's id, in any channel,
     * applies the parent to each one and writes it back through update(). The child keeps its own
     * updated_at, so the "stored <= incoming" check passes: a stored 700 compared with an incoming
     * 700 allows the write. Rows whose blob cannot be rebuilt are skipped.
     */
    private void updateParentMessageInChildMessages(BaseMessage message) {
        Logger.dt(Tag.DB, "updateParentMessageInChildMessage, parent messageId: %s", message.getMessageId());

        String[] projection = {COLUMN_SERIALIZED_DATA};
        String selection = COLUMN_PARENT_MESSAGE_ID + " = ?";
        String[] selectionArgs = {String.valueOf(message.getMessageId())};
        String orderBy = null;
        Cursor cursor = null;

        try {
            cursor = query(MESSAGE_TABLE, projection, selection, selectionArgs, orderBy);

            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    BaseMessage childMessage = cursorToEntity(cursor);
                    if (childMessage != null) {
                        childMessage.applyParentMessage(message);
                        update(childMessage);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public List<Boolean> deleteLocalMessages(List<BaseMessage> messages) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteLocalMessages()");
        getWriter().beginTransaction();
        try {
            List<Boolean> resultList = new ArrayList<>();
            for (BaseMessage message : messages) {
                boolean result = deleteLocalMessage(message);
                resultList.add(result);
            }
            getWriter().setTransactionSuccessful();
            return resultList;
        } finally {
            getWriter().endTransaction();
        }
    }

    /**
     * The && short-circuits, so messages that have not succeeded never touch the database and
     * yield false. The delete keeps any row already marked succeeded and removes the others with
     * the same request id, in any channel.
     */
    private boolean deleteLocalMessage(BaseMessage message) {
        return message.getSendingStatus() == BaseMessage.SendingStatus.SUCCEEDED &&
                delete(MESSAGE_TABLE,
                        COLUMN_REQUEST_ID + "=? AND NOT " + COLUMN_SENDING_STATUS + "=?",
                        new String[]{message.getRequestId(), BaseMessage.SendingStatus.SUCCEEDED.getValue()}) >= 1;
    }

    @Override
    public List<String> deleteFailedMessages(BaseChannel channel, List<BaseMessage> messages) {
        Logger.dt(Tag.DB, "deleteFailedMessages in channel: %s, messages: %s", channel.getUrl(), messages.size());
        List<String> result = new ArrayList<>();
        for (BaseMessage message : messages) {
            if (deleteFailedMessage(channel, message)) {
                result.add(message.getRequestId());
            }
        }
        return result;
    }

    /**
     * Runs only when the given message is itself FAILED. It then deletes only rows in this channel
     * with the same request id that are also stored as failed, and reports whether any were
     * removed.
     */
    private boolean deleteFailedMessage(BaseChannel channel, BaseMessage message) {
        Logger.dt(Tag.DB, "deleteFailedMessage in channel: %s, messageId: %s, requestId: %s",
                channel.getUrl(), message.getMessageId(), message.getRequestId());
        return message.getSendingStatus() == BaseMessage.SendingStatus.FAILED &&
                delete(MESSAGE_TABLE,
                        COLUMN_CHANNEL_URL + "=? AND " +
                                COLUMN_REQUEST_ID + "=? AND " +
                                COLUMN_SENDING_STATUS + "=?",
                        new String[]{channel.getUrl(), message.getRequestId(), BaseMessage.SendingStatus.FAILED.getValue()}) >= 1;
    }

    @Override
    public boolean deleteAllFailedMessages(BaseChannel channel) {
        Logger.dt(Tag.DB, "deleteAllFailedMessages in channel: %s", channel.getUrl());
        return delete(MESSAGE_TABLE,
                COLUMN_CHANNEL_URL + "=? AND " +
                        COLUMN_SENDING_STATUS + "=?",
                new String[]{channel.getUrl(), BaseMessage.SendingStatus.FAILED.getValue()}) >= 1;
    }

    @Override
    public long update(BaseMessage message) {
        ContentValues values = toContentValues(message);
        String whereClause = COLUMN_UPDATED_AT + " <= ?" +
                " AND " +
                COLUMN_MESSAGE_ID + " = ?";
        String[] whereArgs = new String[]{String.valueOf(message.getUpdatedAt()), String.valueOf(message.getMessageId())};
        return super.update(MESSAGE_TABLE, values, whereClause, whereArgs);
    }

    @Override
    public boolean upsertAll(List<? extends BaseMessage> messages) {
        if (messages.isEmpty()) return false;

        Logger.dt(Tag.DB, ">> MessageDaoImpl::upsertAll()");
        getWriter().beginTransaction();
        try {
            for (BaseMessage message : messages) {
                upsert(message);
            }
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }
        return true;
    }

    @Override
    public List<UserMessage> loadMessagesWithPoll(long pollId) {
        Logger.dt(Tag.DB, "loadMessagesWithPoll pollId: %s", pollId);
        String[] projection = {COLUMN_SERIALIZED_DATA};
        String selection = COLUMN_POLL_ID + " = ?" +
                " AND " +
                COLUMN_MESSAGE_TYPE + " = ?";
        String[] selectionArgs = {String.valueOf(pollId), BaseChannel.MessageTypeFilter.USER.value()};
        String orderBy = null;
        Cursor cursor = null;

        try {
            cursor = query(MESSAGE_TABLE, projection, selection, selectionArgs, orderBy);

            List<UserMessage> messages = new ArrayList<>();
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    BaseMessage message = cursorToEntity(cursor);
                    if (message instanceof UserMessage) {
                        messages.add((UserMessage) message);
                    }
                    cursor.moveToNext();
                }
            }
            return messages;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public BaseMessage get(long messageId) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::getMessage()");
        String[] projection = new String[]{COLUMN_SERIALIZED_DATA};
        String selection = "" + COLUMN_MESSAGE_ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(messageId)};
        String orderBy = null;
        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, projection, selection, selectionArgs, orderBy);
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursorToEntity(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public List<BaseMessage> loadPendingMessages(BaseChannel channel) {
        Logger.dt(Tag.DB, "loadPendingMessages in channel: %s", channel.getUrl());
        return loadMessages(createQueryBuilder(channel, BaseMessage.SendingStatus.PENDING), "created_at ASC", -1);
    }

    @Override
    public List<BaseMessage> loadAllPendingMessages() {
        Logger.dt(Tag.DB, "loadAllPendingMessages");
        return loadMessages(createQueryBuilder(null, BaseMessage.SendingStatus.PENDING), "created_at ASC", -1);
    }

    @Override
    public List<BaseMessage> deleteInvalidAndLoadAllPendingMessages() {
        Logger.dt(Tag.DB, "deleteInvalidAndLoadAllPendingMessages");
        getWriter().beginTransaction();
        try {
            List<BaseMessage> pendingMessages = loadAllPendingMessages();

            // With now = 1,000,000,000, validTime = 1,000,000,000 - 259,200,000 = 740,800,000. A
            // registered message created at 700,000,000 is failed, while one created at
            // 800,000,000 stays pending.
            long validTime = System.currentTimeMillis() - TIME_TO_KEEP_AUTO_RESEND;
            for (BaseMessage message : pendingMessages) {
                // A pending message not registered for auto-resend is failed with this fixed error
                // code. A registered one that is older than validTime is failed and unregistered,
                // so it is not treated as an auto-resend message again.
                if (!message.isAutoResendRegistered()) {
                    BaseMessage clonedMessage = BaseMessage.clone(message);
                    clonedMessage.setSendingStatus(BaseMessage.SendingStatus.FAILED);
                    clonedMessage.setErrorCode(800180);
                    upsert(clonedMessage);
                } else if (message.getCreatedAt() < validTime) {
                    BaseMessage clonedMessage = BaseMessage.clone(message);
                    clonedMessage.setSendingStatus(BaseMessage.SendingStatus.FAILED);
                    clonedMessage.setAutoResendRegistered(false);
                    upsert(clonedMessage);
                }
            }

            // The second load runs after the rewrites in the same transaction, so it returns only
            // the pending messages that survived the checks above.
            List<BaseMessage> messages = loadAllPendingMessages();
            getWriter().setTransactionSuccessful();
            return messages;
        } finally {
            getWriter().endTransaction();
        }
    }

    @Override
    public List<BaseMessage> loadAutoResendRegisteredMessages() {
        Logger.dt(Tag.DB, "loadAutoResendRegisteredMessages");
        SQLiteQueryBuilder builder = createQueryBuilder(null, BaseMessage.SendingStatus.PENDING);
        // appendWhere adds raw text, so the " AND " separator must be appended by hand.
        // createQueryBuilder always starts with a status condition, so this leading AND always has
        // a left operand.
        builder.appendWhere(" AND ");
        builder.appendWhere(COLUMN_AUTO_RESEND_REGISTERED + " = 1");
        return loadMessages(builder, "created_at ASC", -1);
    }

    @Override
    public List<BaseMessage> loadFailedMessages(BaseChannel channel) {
        Logger.dt(Tag.DB, "loadFailedMessages for channel: %s", channel.getUrl());
        return loadMessages(createQueryBuilder(channel, BaseMessage.SendingStatus.FAILED), "created_at ASC", -1);
    }

    @Override
    public List<BaseMessage> loadAllFailedMessages() {
        Logger.dt(Tag.DB, "loadAllFailedMessages");
        return loadMessages(createQueryBuilder(null, BaseMessage.SendingStatus.FAILED), "created_at ASC", -1);
    }

    @Override
    public List<BaseMessage> loadMessages(long ts, BaseChannel channel, MessageListParams params) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(), ts=%s, channel: %s, params: %s", ts, channel.getUrl(), params.toString());
        List<BaseMessage> messages = new ArrayList<>();

        int nextResultSize = params.getNextResultSize();
        if (nextResultSize > 0) {
            SQLiteQueryBuilder queryBuilder = createQueryBuilderForSucceeded(channel, params);
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(COLUMN_CREATED_AT + " > " + ts);
            List<BaseMessage> listNext = loadMessages(queryBuilder, "created_at ASC", nextResultSize);
            Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(). nextResultSize: %s, listSize: %s", nextResultSize, listNext.size());
            messages.addAll(listNext);
        }

        // Rows exactly at ts are included whenever both directions are asked for, or when the
        // params are inclusive. This part has no limit, so every message sharing that timestamp is
        // returned.
        if ((params.getPreviousResultSize() > 0 && params.getNextResultSize() > 0) || params.isInclusive()) {
            SQLiteQueryBuilder queryBuilder = createQueryBuilderForSucceeded(channel, params);
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(COLUMN_CREATED_AT + " = " + ts);
            List<BaseMessage> listEquals = loadMessages(queryBuilder, "created_at ASC", -1);
            Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(). equals listSize: %s", listEquals.size());
            // Inserting at index 0 places the equal rows before the newer ones. The older rows
            // added next also go to index 0, which puts them in front of the equal rows.
            messages.addAll(0, listEquals);
        }

        int prevResultSize = params.getPreviousResultSize();
        if (prevResultSize > 0) {
            SQLiteQueryBuilder queryBuilder = createQueryBuilderForSucceeded(channel, params);
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(COLUMN_CREATED_AT + " < " + ts);
            if (channel instanceof GroupChannel) {
                // A positive offset timestamp hides messages at or before it, but only on the
                // older side of the window. A value of 0 or below adds no filter.
                long messageOffsetTimestamp = ((GroupChannel) channel).getMessageOffsetTimestamp();
                if (messageOffsetTimestamp > 0) {
                    queryBuilder.appendWhere(" AND ");
                    queryBuilder.appendWhere(COLUMN_CREATED_AT + ">" + messageOffsetTimestamp);
                }
            }
            // Sorting DESC with a limit picks the older rows closest to ts. They are then reversed
            // into ascending order before being placed in front.
            List<BaseMessage> listPrev = loadMessages(queryBuilder, "created_at DESC", prevResultSize);
            Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(). prevResultSize: %s, listSize: %s", prevResultSize, listPrev.size());
            Collections.reverse(listPrev);
            messages.addAll(0, listPrev);
        }

        if (params.shouldReverse()) {
            Collections.reverse(messages);
        }
        Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(). total size: %s", messages.size());
        return messages;
    }

    /**
     * Runs the built query on the reader, fetching only the blob column. A negative limit becomes
     * a null LIMIT, so all matching rows are returned. Rows whose blob rebuilds to null are
     * skipped, so the list can be shorter than the limit.
     */
    private List<BaseMessage> loadMessages(SQLiteQueryBuilder queryBuilder, String orderBy, int limit) {
        Logger.dt(Tag.DB, "loadMessage(), query builder: %s, order: %s, limit: %s", queryBuilder.toString(), orderBy, limit);
        List<BaseMessage> messages = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryBuilder.query(getReader(), new String[]{COLUMN_SERIALIZED_DATA}, null, null, null, null,
                    orderBy, limit < 0 ? null : String.valueOf(limit));
            if (cursor == null || cursor.getCount() == 0) {
                return messages;
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage message = cursorToEntity(cursor);
                if (message != null) {
                    messages.add(message);
                }
                cursor.moveToNext();
            }
            Logger.dt(Tag.DB, "++ total fetched message size=%s", messages.size());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Logger.dt(Tag.DB, "loadMessage(). size: %s", messages.size());
        return messages;
    }

    /**
     * Always filters on sending status. The channel filter is added only when channel is non-null,
     * so passing null searches every channel. appendWhereEscapeString quotes each value as an SQL
     * string literal.
     */
    private SQLiteQueryBuilder createQueryBuilder(BaseChannel channel, BaseMessage.SendingStatus status) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(MESSAGE_TABLE);
        queryBuilder.appendWhere(COLUMN_SENDING_STATUS + " = ");
        queryBuilder.appendWhereEscapeString(status.getValue());

        if (channel != null) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(COLUMN_CHANNEL_URL + " = ");
            queryBuilder.appendWhereEscapeString(channel.getUrl());
        }
        return queryBuilder;
    }

    /**
     * Every filter from the params is applied on top of a query for succeeded messages only.
     */
    private SQLiteQueryBuilder createQueryBuilderForSucceeded(BaseChannel channel, MessageListParams params) {
        return applyParamsToQueryBuilder(
                createQueryBuilder(channel, BaseMessage.SendingStatus.SUCCEEDED),
                params);
    }

    /**
     * An empty custom-type set, or one containing "*", adds no type filter. A null sender list
     * adds no sender filter. A null or ALL message type adds no type filter. Switching on the
     * reply filter throws a NullPointerException if it is null, so params must supply one. NONE
     * keeps only top-level messages, ONLY_REPLY_TO_CHANNEL also keeps replies marked as sent to
     * the channel, and any other value adds nothing.
     */
    private SQLiteQueryBuilder applyParamsToQueryBuilder(SQLiteQueryBuilder queryBuilder, MessageListParams params) {
        // filtering by custom type
        Collection<String> customTypes = params.getRefinedCustomTypes();
        if (!customTypes.isEmpty()) {
            if (!customTypes.contains("*")) {
                queryBuilder.appendWhere(" AND ");
                queryBuilder.appendWhere(COLUMN_CUSTOM_TYPE + " IS NOT NULL" +
                        " AND " +
                        COLUMN_CUSTOM_TYPE + " IN " + toQueryString(new ArrayList<>(customTypes)));
            }
        }

        // filtering by user
        List<String> senderUserIds = params.getSenderUserIds();
        if (senderUserIds != null) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(COLUMN_SENDER_USER_ID + " IS NOT NULL" +
                    " AND " +
                    COLUMN_SENDER_USER_ID + " IN " + toQueryString(senderUserIds));
        }

        // filtering by message type
        BaseChannel.MessageTypeFilter messageType = params.getMessageType();
        if (messageType != null && messageType != BaseChannel.MessageTypeFilter.ALL) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(COLUMN_MESSAGE_TYPE + " = ");
            queryBuilder.appendWhereEscapeString(messageType.value());
        }

        // filtering by threads
        ReplyTypeFilter replyTypeFilter = params.getReplyTypeFilter();
        switch (replyTypeFilter) {
            case NONE:
                queryBuilder.appendWhere(" AND ");
                queryBuilder.appendWhere(COLUMN_PARENT_MESSAGE_ID + " <= 0");
                break;
            case ONLY_REPLY_TO_CHANNEL:
                queryBuilder.appendWhere(" AND ");
                queryBuilder.appendWhere("(");
                queryBuilder.appendWhere(COLUMN_PARENT_MESSAGE_ID + " <= 0");
                queryBuilder.appendWhere(" OR ");
                queryBuilder.appendWhere(COLUMN_IS_REPLY_TO_CHANNEL + " = 1");
                queryBuilder.appendWhere(")");
                break;
            default:
                break;
        }
        return queryBuilder;
    }

    @Override
    public BaseMessage getOldestMessage() {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::getOldestMessage()");
        Cursor cursor = null;
        try {
            cursor = query(
                    MESSAGE_TABLE,
                    new String[]{COLUMN_SERIALIZED_DATA},
                    null,
                    null,
                    "created_at ASC",
                    String.valueOf(1));

            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursorToEntity(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
