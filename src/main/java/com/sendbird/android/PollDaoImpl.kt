/*
 * Stores Sendbird Poll objects in one SQLite table, one row per poll id. Each row holds a
 * soft-delete flag and the serialized poll, and reads rebuild polls from that blob alone. upsert
 * tries a plain insert and falls back to update, which merges the incoming poll with the stored
 * copy inside a write transaction. delete only sets the flag, which get and count filter on, while
 * clear removes every row.
 */
package com.sendbird.android

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.sendbird.android.db.PollDao
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag

internal class PollDaoImpl(writer: SQLiteDatabase, reader: SQLiteDatabase) : ContentProvider<Poll>(writer, reader),
    PollDao {

    override fun getTableName(): String = POLL_TABLE

    override fun cursorToEntity(cursor: Cursor): Poll {
        val data = cursor.getBlob(cursor.getColumnIndex(COLUMN_SERIALIZED_DATA))
        return Poll.buildFromSerializedData(data)
    }

    /**
     * Without details, only the id and title are set, so an insert gets the schema defaults and no
     * blob. updated_at is the newest of the poll's time and its options' times. For example,
     * details at 100 with options at 150 and 120 stores 150. The deleted flag is never written
     * here.
     */
    override fun toContentValues(poll: Poll): ContentValues {
        val values = ContentValues()
        values.put(COLUMN_POLL_ID, poll.id)
        values.put(COLUMN_POLL_TITLE, poll.title)
        poll.details?.let { details ->
            values.put(COLUMN_SERIALIZED_DATA, poll.serialize())
            values.put(COLUMN_CREATED_AT, details.createdAt)
            val updatedAt = details.options.maxByOrNull(PollOption::updatedAt)?.updatedAt ?: -1L
            values.put(COLUMN_UPDATED_AT, maxOf(details.updatedAt, updatedAt))
        }
        return values
    }

    /**
     * Without includeDeleted, only rows whose deleted value is 0 are counted. A null cursor counts
     * as 0.
     */
    override fun count(includeDeleted: Boolean): Int {
        Logger.dt(Tag.DB, ">> PollDaoImpl::count() includeDeleted: $includeDeleted")
        var cursor: Cursor? = null
        return try {
            val where = if (includeDeleted) null else "$COLUMN_IS_DELETED = ?"
            val whereArgs = if (includeDeleted) null else arrayOf("0")
            cursor = super.query(POLL_TABLE, POLL_COLUMNS, where, whereArgs, null, null)
            cursor?.count ?: 0
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
    }

    override fun clear(): Int {
        Logger.dt(Tag.DB, ">> PollDaoImpl::clear()")
        return super.delete(POLL_TABLE, null, null)
    }

    /**
     * The row stays and only its flag becomes 1, so the public get stops finding it. Returns the
     * number of rows updated, which is 0 for an unknown id.
     */
    override fun delete(pollId: Long): Int {
        Logger.dt(Tag.DB, ">> PollDaoImpl::delete() pollId=$pollId")
        val whereArgs = arrayOf(pollId.toString())
        val values = ContentValues().apply {
            put(COLUMN_IS_DELETED, "1")
        }
        return super.update(POLL_TABLE, values, "$COLUMN_POLL_ID = ?", whereArgs)
    }

    /**
     * The insert fails for an already stored poll_id, and any SQLException routes the call to
     * update.
     */
    override fun upsert(poll: Poll): Poll {
        Logger.dt(Tag.DB, ">> PollDaoImpl::upsert(): $poll")
        return try {
            super.insertOrThrow(POLL_TABLE, toContentValues(poll))
            poll
        } catch (e: SQLException) {
            update(poll)
        }
    }

    /**
     * newTimeStamp is null when the poll has no details. The stored copy is read including
     * soft-deleted rows. When no row exists, the poll is returned unchanged and nothing is
     * written. A deleted row stays deleted, because the flag is never written.
     */
    private fun update(poll: Poll): Poll {
        Logger.dt(Tag.DB, ">> PollDaoImpl::update(): $poll")
        try {
            writer.beginTransaction()
            val newTimeStamp = poll.details?.run {
                maxOf(updatedAt, options.maxByOrNull(PollOption::updatedAt)?.updatedAt ?: -1L)
            }

            val mineCopy = get(poll.id, true) ?: return poll
            val mergedPoll = Poll.merge(poll, mineCopy)

            val values = toContentValues(mergedPoll)
            // For example, a stored value of 200 and an incoming 150 match no row, so the stored
            // data is kept.
            if (newTimeStamp != null && newTimeStamp > 0) {
                super.update(
                    POLL_TABLE, values, "$COLUMN_POLL_ID = ? AND $COLUMN_UPDATED_AT <= ?",
                    arrayOf(poll.id.toString(), newTimeStamp.toString())
                )
            } else {
                super.update(POLL_TABLE, values, "$COLUMN_POLL_ID = ?", arrayOf(poll.id.toString()))
            }
            writer.setTransactionSuccessful()

            Logger.dt(Tag.DB, "mergedPoll: $mergedPoll")
            return mergedPoll
        } finally {
            // Runs on every path, including the early return, and rolls back unless the
            // transaction was marked successful.
            writer.endTransaction()
        }
    }

    override operator fun get(pollId: Long) = get(pollId, false)

    /**
     * Reads only the id, title and blob columns and rebuilds the poll from the first matching row.
     * Returns null when no row matches.
     */
    private operator fun get(pollId: Long, includeDeleted: Boolean): Poll? {
        Logger.dt(Tag.DB, ">> PollDaoImpl::get(). pollId: $pollId, includeDeleted: $includeDeleted")
        val where = if (includeDeleted) "$COLUMN_POLL_ID = ?"
        else "$COLUMN_POLL_ID = ? AND $COLUMN_IS_DELETED = ?"
        val whereArgs = if (includeDeleted) arrayOf(pollId.toString())
        else arrayOf(pollId.toString(), "0")
        var poll: Poll? = null
        var cursor: Cursor? = null
        try {
            cursor = query(POLL_TABLE, POLL_COLUMNS_SERIALIZE, where, whereArgs, null)
            if (cursor != null && cursor.count != 0) {
                cursor.moveToFirst()
                poll = cursor.run {
                    val data = getBlob(getColumnIndex(COLUMN_SERIALIZED_DATA))
                    Poll.buildFromSerializedData(data)
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
        return poll
    }

    companion object {
        private const val POLL_TABLE = "sendbird_poll_table"

        private const val COLUMN_POLL_ID = "poll_id"
        private const val COLUMN_POLL_TITLE = "title"
        private const val COLUMN_CREATED_AT = "created_at"
        private const val COLUMN_UPDATED_AT = "updated_at"
        private const val COLUMN_IS_DELETED = "deleted"
        private const val COLUMN_SERIALIZED_DATA = "serialized_data"

        /**
         * Declaring poll_id as INTEGER PRIMARY KEY makes ids unique, which makes upsert's insert
         * fail for a poll that is already stored.
         */
        internal const val POLL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS $POLL_TABLE (" +
                "$COLUMN_POLL_ID INTEGER PRIMARY KEY, " +
                "$COLUMN_POLL_TITLE TEXT, " +
                "$COLUMN_CREATED_AT INTEGER DEFAULT 0, " +
                "$COLUMN_UPDATED_AT INTEGER DEFAULT 0, " +
                "$COLUMN_IS_DELETED INTEGER DEFAULT 0, " +
                "$COLUMN_SERIALIZED_DATA BLOB)"

        internal const val POLL_TABLE_DROP = "DROP TABLE IF EXISTS $POLL_TABLE;"

        private val POLL_COLUMNS = arrayOf(
            COLUMN_POLL_ID,
            COLUMN_POLL_TITLE,
            COLUMN_CREATED_AT,
            COLUMN_UPDATED_AT,
            COLUMN_IS_DELETED,
            COLUMN_SERIALIZED_DATA
        )

        private val POLL_COLUMNS_SERIALIZE = arrayOf(
            COLUMN_POLL_ID,
            COLUMN_POLL_TITLE,
            COLUMN_SERIALIZED_DATA
        )
    }
}
