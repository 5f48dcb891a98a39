/*
 * Manages the app's SQLite database: it opens the file in internal or app-specific external
 * storage, builds every table by reflecting over the public static String fields of nested DB
 * contract classes, and migrates old schemas by dropping and recreating tables step by step.
 * onCreate and onUpgrade both send each table through createTable, which reads a class's
 * TABLE_NAME, column fields and ForeignKey annotations and issues one CREATE TABLE IF NOT EXISTS
 * statement. onOpen turns on foreign-key enforcement for every connection. Static helpers copy
 * cursor rows into lists or ContentValues, add LIKE filters to a selection, and build FROM/JOIN
 * clause strings.
 */
package com.galnotro.maa.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galnotro.maa.App;
import com.galnotro.maa.common.Stuff;
import com.galnotro.maa.common.Utils;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "maa.db";
    /**
     * Raising this makes the platform call onUpgrade with the stored version as oldVersion; a
     * schema change for version N+1 needs a new branch testing oldVersion <= N, as the last branch
     * tests 48 for version 49.
     */
    private static final int DATABASE_VERSION = 49;

    /**
     * A bare name such as maa.db is placed in the app's default database directory, while the
     * external variant passes a full path built in newInstance.
     */
    private DbHelper(Context context, String path) {
        super(context, path, null, DATABASE_VERSION);
    }

    /**
     * With external false the path is just maa.db; with true it becomes the
     * getExternalFilesDir(null) path joined to maa.db with the platform separator. Each call
     * builds a new helper, so callers decide how many instances exist.
     */
    static DbHelper newInstance(boolean external) {
        Context appContext = App.Companion.getInstance();
        String filePath = DATABASE_NAME;
        if (external) {
            File extDir = appContext.getExternalFilesDir(null);
            filePath = extDir.getAbsolutePath() + File.separator + DATABASE_NAME;
        }
        return new DbHelper(appContext, filePath);
    }

    //*** Override methods ****************************************************************************

    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLiteOpenHelper already runs onCreate inside its own transaction, so this one nests
        // within it. createTable logs and swallows its own errors, so one bad contract class skips
        // only that table and the rest are still created.
        database.beginTransaction();
        try {
            // Every argument after the class becomes part of a table-level UNIQUE constraint; a
            // single name gives UNIQUE (session_id), while two names, as for SocialAccount below,
            // make only the pair unique.
            createTable(database, DB.Session.class, "session_id");

            createTable(database, DB.Participant.class, "participant_id");
            createTable(database, DB.Participant.SocialAccount.class,
                    "socialAccount_participantId",
                    "socialAccount_networkName");

            createTable(database, DB.Session.Contribution.class,
                    "contribution_participantId",
                    "contribution_sessionId");
            createTable(database, DB.Organization.class, "organization_id");

            createTable(database, DB.Delegate.class, "delegate_id");
            createTable(database, DB.Partner.class, "partner_id");
            createTable(database, DB.Venue.class, "venue_id");
            createTable(database, DB.FloorLevel.class, "floorLevel_id");
            createTable(database, DB.Room.class, "room_id");
            createTable(database, DB.Message.class, "message_id");
            createTable(database, DB.Participant.ForumNetwork.class,
                    "forumNetwork_id");
            createTable(database, DB.LoginDelegator.class,
                    "loginDelegator_id");
            createTable(database, DB.Notification.class,
                    "notification_id");
            createTable(database, DB.Document.class,
                    "document_id");

            createTable(database, DB.FollowedParticipant.class,
                    "followedParticipant_id");
            createTable(database, DB.Organiser.class,
                    "organiser_id");
            createTable(database, DB.OrganiserSession.class,
                    "organiserSession_organiserId",
                    "organiserSession_sessionId");
            createTable(database, DB.Participant.ParticipantForumNetwork.class,
                    "participantForumNetwork_participantId",
                    "participantForumNetwork_forumNetworkId");
            createTable(database, DB.FollowerParticipant.class,
                    "followerParticipant_id");

            // Logistic rows are unique by title rather than by an id column.
            createTable(database, DB.Logistic.class, "logistic_title");
            createTable(database, DB.SessionNote.class, "sessionNote_sessionId");
            createTable(database, DB.ParticipantNote.class, "participantNote_participantId");

            createTable(database, DB.Session.Topic.class,
                    "topic_id",
                    "topic_sessionId");

            createTable(database, DB.Platform.class, "platform_id");
            createTable(database, DB.PlatformSession.class,
                    "platformSession_platformId",
                    "platformSession_sessionId");

            createTable(database, DB.User.class, "user_id");

            createTable(database, DB.Track.class, "track_id");
            createTable(database, DB.SessionTrack.class,
                    "sessionTrack_trackId",
                    "sessionTrack_sessionId");

            createTable(database, DB.AgendaItem.class, "agendaItem_id");
            createTable(database, DB.AgendaItem.Role.class,
                    "role_id",
                    "role_agendaItemId");

            // Reached only when every createTable call has returned, which they always do since
            // each catches its own exceptions.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite leaves foreign-key enforcement off for each new connection, so it is switched on
        // at every open; without it the REFERENCES and ON DELETE CASCADE clauses that createTable
        // writes have no effect.
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The branches are independent ifs, not else-ifs, so an install at version 40 runs every
        // branch from 40 through 48 in order. A version of 9 or less first drops and recreates
        // everything, and all later branches still run; CREATE TABLE IF NOT EXISTS makes their
        // creates harmless, though their drops rebuild those tables again.
        if (oldVersion <= 9) {
            dropAllTables(database);
            onCreate(database);
        }
        // A plain createTable without a drop only adds a missing table; an existing table keeps
        // its old columns because of IF NOT EXISTS.
        if(oldVersion <= 11) {
            createTable(database, DB.FollowedParticipant.class,
                    "followedParticipant_id");
        }

        if(oldVersion <= 12) {
            // The drop comes first because CREATE TABLE IF NOT EXISTS would otherwise leave the
            // old table and its layout in place. Any rows in a dropped table are discarded; the
            // branch rebuilds only the schema.
            database.execSQL("DROP TABLE IF EXISTS loginDelegator");
            createTable(database, DB.LoginDelegator.class,
                    "loginDelegator_id");
        }

        if(oldVersion <= 13) {
            createTable(database, DB.LayerConversation.class,
                    "layerConversation_id");
            createTable(database, DB.LayerConversationParticipant.class,
                    "layerConversationParticipant_conversationId",
                    "layerConversationParticipant_participantId");
            createTable(database, DB.LayerMessage.class,
                    "layerMessage_id");
            createTable(database, DB.LayerMessagePart.class,
                    "layerMessagePart_id");
            createTable(database, DB.LayerContent.class,
                    "layerContent_id");
        }

        if(oldVersion <= 14) {
            // Each session rebuild uses the current fields of DB.Session, so an install passing
            // through several of these branches recreates the same layout repeatedly and only the
            // last rebuild decides the final table.
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 15) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 16) {
            database.execSQL("DROP TABLE IF EXISTS contribution");
            createTable(database, DB.Session.Contribution.class,
                    "contribution_participantId",
                    "contribution_sessionId");
            database.execSQL("DROP TABLE IF EXISTS participant");
            createTable(database, DB.Participant.class, "participant_id");
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 17) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
            createTable(database, DB.Organiser.class, "organiser_id");
            createTable(database, DB.OrganiserSession.class,
                    "organiserSession_organiserId",
                    "organiserSession_sessionId");
        }

        if(oldVersion <= 18) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
            database.execSQL("DROP TABLE IF EXISTS participant");
            createTable(database, DB.Participant.class, "participant_id");
        }

        if(oldVersion <= 19) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        // No branch tests 20 or 22; an install at 20 is handled by this one and one at 22 by the
        // next, since each test is inclusive.
        if(oldVersion <= 21) {
            database.execSQL("DROP TABLE IF EXISTS forumNetwork");
            createTable(database, DB.Participant.ForumNetwork.class,
                    "forumNetwork_id");
            createTable(database, DB.Participant.ParticipantForumNetwork.class,
                    "participantForumNetwork_participantId",
                    "participantForumNetwork_forumNetworkId");
        }

        if(oldVersion <= 23) {
            database.execSQL("DROP TABLE IF EXISTS followedParticipant");
            createTable(database, DB.FollowedParticipant.class,
                    "followedParticipant_id");
            database.execSQL("DROP TABLE IF EXISTS followerParticipant");
            createTable(database, DB.FollowerParticipant.class,
                    "followerParticipant_id");
        }

        if(oldVersion <= 24) {
            createTable(database, DB.Logistic.class, "logistic_title");
        }

        if(oldVersion <= 25) {
            database.execSQL("DROP TABLE IF EXISTS contribution");
            createTable(database, DB.Session.Contribution.class,
                    "contribution_participantId",
                    "contribution_sessionId");
        }

        if(oldVersion <= 26) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 28) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
            createTable(database, DB.Session.Topic.class,
                    "topic_id",
                    "topic_sessionId");
        }

        if(oldVersion <= 29) {
            database.execSQL("DROP TABLE IF EXISTS partner");
            createTable(database, DB.Partner.class, "partner_id");
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 30) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 31) {
            database.execSQL("DROP TABLE IF EXISTS document");
            createTable(database, DB.Document.class, "document_id");
        }

        if(oldVersion <= 32) {
            database.execSQL("DROP TABLE IF EXISTS participant");
            createTable(database, DB.Participant.class, "participant_id");
            database.execSQL("DROP TABLE IF EXISTS organization");
            createTable(database, DB.Organization.class, "organization_id");
            database.execSQL("DROP TABLE IF EXISTS partner");
            createTable(database, DB.Partner.class, "partner_id");
        }

        if(oldVersion <= 33) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 34) {
            createTable(database, DB.Platform.class, "platform_id");
            createTable(database, DB.PlatformSession.class,
                    "platformSession_platformId",
                    "platformSession_sessionId");
        }

        if(oldVersion <= 35) {
            // These tables are only dropped, with no replacement created.
            database.execSQL("DROP TABLE IF EXISTS messageToRecipient");
            database.execSQL("DROP TABLE IF EXISTS messageRecipient");
            createTable(database, DB.User.class, "user_id");
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 36) {
            database.execSQL("DROP TABLE IF EXISTS insight");
        }

        if(oldVersion <= 37) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 38) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 39) {
            createTable(database, DB.Track.class, "track_id");
            createTable(database, DB.SessionTrack.class,
                    "sessionTrack_trackId",
                    "sessionTrack_sessionId");
        }

        // Besides rebuilding session, this branch adds the agendaItem and role tables and removes
        // four tables with no replacement.
        if(oldVersion <= 40) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
            createTable(database, DB.AgendaItem.class, "agendaItem_id");
            createTable(database, DB.AgendaItem.Role.class,
                    "role_id",
                    "role_agendaItemId");

            database.execSQL("DROP TABLE IF EXISTS agendaSession");
            database.execSQL("DROP TABLE IF EXISTS agendaRole");
            database.execSQL("DROP TABLE IF EXISTS bilateralSession");
            database.execSQL("DROP TABLE IF EXISTS personalEntry");
        }

        if(oldVersion <= 41) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }

        if(oldVersion <= 42) {
            database.execSQL("DROP TABLE IF EXISTS agendaItem");
            createTable(database, DB.AgendaItem.class, "agendaItem_id");
        }

        if(oldVersion <= 43) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
            database.execSQL("DROP TABLE IF EXISTS agendaItem");
            createTable(database, DB.AgendaItem.class, "agendaItem_id");
        }

        if(oldVersion <= 44) {
            database.execSQL("DROP TABLE IF EXISTS sessionNote");
            database.execSQL("DROP TABLE IF EXISTS participantNote");
            createTable(database, DB.SessionNote.class, "sessionNote_sessionId");
            createTable(database, DB.ParticipantNote.class, "participantNote_participantId");
        }

        if(oldVersion <= 45) {
            database.execSQL("DROP TABLE IF EXISTS logistic");
            createTable(database, DB.Logistic.class, "logistic_title");
        }

        if(oldVersion <= 46) {
            database.execSQL("DROP TABLE IF EXISTS agendaItem");
            createTable(database, DB.AgendaItem.class, "agendaItem_id");
        }

        if(oldVersion <= 47) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
            database.execSQL("DROP TABLE IF EXISTS agendaItem");
            createTable(database, DB.AgendaItem.class, "agendaItem_id");
        }

        if(oldVersion <= 48) {
            database.execSQL("DROP TABLE IF EXISTS session");
            createTable(database, DB.Session.class, "session_id");
        }
    }

    //*** Utils ***************************************************************************************

    /* Database */

    void clearAllTables() {
        // Empties every table named in sqlite_master but keeps the schema. All deletes share one
        // transaction, so an exception in any delete skips setTransactionSuccessful and rolls back
        // every earlier delete. When no table is found, success is never marked and nothing
        // changes.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        Cursor crs = null;
        try {
            crs = db.query("sqlite_master",
                    new String[] { "name" },
                    "type = ?", new String[] { "table" },
                    null,
                    null,
                    null
            );

            if (crs != null && !crs.isClosed() && crs.moveToFirst()) {
                do {
                    db.delete(crs.getString(0), null, null);
                } while (crs.moveToNext());
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if (crs != null) crs.close();
            db.endTransaction();
        }
    }

    /**
     * Used only by the oldest upgrade path, inside the transaction SQLiteOpenHelper opens for
     * onUpgrade. Unlike clearAllTables, this marks success even when the query returns no tables.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.beginTransaction();
        Cursor crs = null;
        try {
            crs = db.rawQuery("SELECT * FROM sqlite_master WHERE type = ?",
                    new String[] { "table" });
            if (crs != null && !crs.isClosed() && crs.moveToFirst()) {
                do {
                    db.execSQL("DROP TABLE IF EXISTS " +
                            crs.getString(crs.getColumnIndex("name")));
                } while (crs.moveToNext());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.printStackTrace(e);
        } finally {
            if (crs != null) crs.close();
            db.endTransaction();
        }
    }

    /* Reflection */

    private static void createTable(SQLiteDatabase db, Class<? extends BaseColumns> table, String... unique) {
        try {

            // getFields also returns public fields inherited from BaseColumns, such as _ID; the
            // declaring-class check below skips them, so the only _id column is the primary key
            // added here.
            Field[] fields = table.getFields();

            // create columns
            ArrayList<String> columns = new ArrayList<>();
            // Each table gets an integer _id primary key first, followed by every declared field
            // as a TEXT column.
            columns.add("_id INTEGER PRIMARY KEY");
            String tableName = null;
            for (Field field: fields) {
                if (field.getDeclaringClass() == table) {
                    // The null receiver works only for static fields; an instance field throws,
                    // which the outer catch logs, and the table is then not created.
                    String value = field.get(null).toString();
                    // The field named TABLE_NAME supplies the table's name and is kept out of the
                    // column list.
                    if (TextUtils.equals(field.getName(), "TABLE_NAME")){
                        tableName = value;
                        continue;
                    }
                    // single column
                    String column = value + " TEXT";

                    // column foreign key
                    Annotation[] annotations = field.getAnnotations();
                    // getAnnotations returns only runtime-retained annotations, so DB.ForeignKey
                    // must be kept at runtime for this to find it. Only the first ForeignKey on a
                    // field is used because of the break.
                    if (annotations.length > 0) {
                        for (Annotation an: annotations) {
                            if (an instanceof DB.ForeignKey) {
                                DB.ForeignKey fk = (DB.ForeignKey) an;
                                String fkTable = fk.table();
                                String fkColumn = fk.column();
                                boolean fkOnDelete = fk.onDeleteCascade();
                                // For an annotation with table session, column session_id and
                                // onDeleteCascade true, the column becomes "contribution_sessionId
                                // TEXT REFERENCES session(session_id) ON DELETE CASCADE".
                                StringBuilder fkBuilder = new StringBuilder(" REFERENCES ")
                                        .append(fkTable).append("(")
                                        .append(fkColumn).append(")");
                                if (fkOnDelete)
                                    fkBuilder.append(" ON DELETE CASCADE");
                                column += fkBuilder.toString();
                                break;
                            }
                        }
                    }
                    columns.add(column);
                }
            }
            // For a class whose TABLE_NAME is room, with fields holding room_id and room_name, and
            // unique room_id, the result is "CREATE TABLE IF NOT EXISTS room (_id INTEGER PRIMARY
            // KEY, room_id TEXT, room_name TEXT, UNIQUE (room_id))".
            StringBuilder sb = new StringBuilder()
                    .append("CREATE TABLE IF NOT EXISTS ")
                    .append(tableName).append(" (")
                    .append(Stuff.joinToString(columns, ", "));
            // Each caller in this class passes at least one unique column name, so the UNIQUE list
            // is never empty.
            if (unique != null) {
                sb.append(", UNIQUE (")
                        .append(Stuff.joinToString(unique, ", "))
                        .append(')')
                        .toString();
            }
            sb.append(")");
            db.execSQL(sb.toString());
        } catch (Exception e) {
            // Errors are logged and not rethrown, so callers carry on with the next table.
            Utils.printStackTrace(e);
        }
    }

    /* Database */

    public static ArrayList<String> getColumnArrayList(Cursor c, String columnName) {
        // The list is sized from the row count; a null or closed cursor returns it empty.
        ArrayList<String> arrayList = new ArrayList<>(c != null ? c.getCount() : 0);
        if (c == null || c.isClosed())
            return arrayList;

        // The caller's position is saved and restored afterwards, so the cursor can be scanned
        // without losing the current row; a cursor still before the first row (-1) goes back
        // there.
        int currentRow = c.getPosition();

        // collect the non-empty values of the column
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(columnName);
            do {
                String value = c.getString(columnIndex);
                // Null and empty values are skipped, so rows "a", "" and "b" give [a, b] and the
                // result may hold fewer entries than the cursor has rows.
                if (!TextUtils.isEmpty(value))
                    arrayList.add(value);
            } while (c.moveToNext());
        }

        c.moveToPosition(currentRow);
        return arrayList;
    }

    // arguments are pairs of column name and the list that receives that column's values
    public static void getColumnArrayList2(Cursor c, Object... columnNameAndArrays) {
        if (c.isClosed())
            return;

        // Saves the position and puts the cursor back afterwards, as getColumnArrayList does.
        int currentRow = c.getPosition();
        if (c.moveToFirst()) {
            do {
                for (int i = 0; i < columnNameAndArrays.length; i+=2) {
                    String columnName = (String) columnNameAndArrays[i];
                    // The unchecked cast relies on each odd-numbered argument being an ArrayList
                    // of String.
                    ArrayList<String> arrayList = (ArrayList<String>) columnNameAndArrays[i + 1];
                    arrayList.add(c.getString(c.getColumnIndex(columnName)));
                }
            } while (c.moveToNext());
        }

        c.moveToPosition(currentRow);
    }

    // gets the current record in a cursor
    public static ContentValues getRecord(Cursor c) {
        // Reads the row the cursor is on without moving it, so the cursor must already sit on a
        // valid row. Every value is stored as a string under its column name.
        ContentValues values = new ContentValues();
        if (c == null || c.isClosed()) {
            return values;
        }
        for (int i=0; i<c.getColumnCount(); i++)
            values.put(c.getColumnName(i), c.getString(i));
        return values;
    }

    // gets all records in a cursor
    public static ArrayList<ContentValues> getRecords(Cursor c) {
        // One ContentValues per row, in cursor order; unlike the column helpers, the cursor is
        // left past the last row rather than put back.
        ArrayList<ContentValues> result = new ArrayList<>();
        if (c != null && !c.isClosed() && c.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++)
                    values.put(c.getColumnName(i), c.getString(i));
                result.add(values);
            } while (c.moveToNext());
        }
        return result;
    }

    /* Search */

    public static void textFilterSelection(String text, StringBuilder selection, ArrayList<String> args, String... fields) {
        // The text is split on runs of spaces and hyphens into terms, each wrapped as %term%. A
        // field matches when it contains every term, and a row matches when any field does. With
        // text "New York-City" and fields a and b this appends "(a LIKE ? AND a LIKE ? AND a LIKE
        // ?) OR (b LIKE ? AND b LIKE ? AND b LIKE ?)" in parentheses, and adds six args in the
        // same field-then-term order as the placeholders. Terms are bound as args, while field
        // names go into the SQL as written. Empty or null text leaves both selection and args
        // unchanged.
        if (!TextUtils.isEmpty(text)) {
            // prepare search text
            ArrayList<String> textArgs = new ArrayList<>();
            Pattern pattern = Pattern.compile("[- ]+");
            for (String s: Stuff.split(text, pattern))
                textArgs.add("%" + s + "%");

            // prepare search fields
            ArrayList<String> fieldArgs = new ArrayList<>();
            for (int i = 0; i < fields.length; i++) {
                ArrayList<String> sel = new ArrayList<>();
                for (String textArg: textArgs) {
                    sel.add(fields[i] + " LIKE ?");
                    args.add(textArg);
                }
                fieldArgs.add("(" + Stuff.joinToString(sel," AND ") + ")");
            }

            // calculate filter
            if (selection.length() > 0)
                selection.append(" AND ");
            selection.append("(").append(Stuff.joinToString(fieldArgs, " OR ")).append(")");
        }
    }

    /**
     * Builds the tables part of a query as a string: each operand is wrapped in parentheses, so a
     * plain table name and a subquery can be passed the same way. from("session",
     * "s").join("room").append(" AS r").on("s.room_id", "r._id") gives "(session) AS s JOIN (room)
     * AS r ON s.room_id = r._id".
     */
    public static class Tables {
        private StringBuilder mBuilder;

        private Tables() {
        }

        /**
         * A null or empty first operand gives an empty builder, and the alias is then ignored;
         * otherwise the alias, when present, is added after AS.
         */
        public static Tables from(String a, String aAlias) {
            Tables tables = new Tables();
            if (a == null || a.isEmpty()) {
                tables.mBuilder = new StringBuilder();
            } else {
                tables.mBuilder = new StringBuilder("(").append(a).append(")");

                if (aAlias != null) {
                    tables.mBuilder.append(" AS ").append(aAlias);
                }
            }
            return tables;
        }

        /**
         * Appends the text exactly as given, with no space or AS, so the caller must supply them.
         */
        public Tables alias(String alias) {
            mBuilder.append(alias);
            return this;
        }

        public Tables join(String b) {
            mBuilder
                    .append(" JOIN ")
                    .append("(").append(b).append(")");
            return this;
        }

        public Tables leftJoin(String b) {
            mBuilder
                    .append(" LEFT JOIN ")
                    .append("(").append(b).append(")");
            return this;
        }

        /**
         * Writes a single equality condition; further conditions can be added with append.
         */
        public Tables on(String a, String b) {
            mBuilder
                    .append(" ON ").append(a)
                    .append(" = ").append(b);
            return this;
        }

        public Tables append(String clause) {
            mBuilder.append(clause);
            return this;
        }

        /**
         * Returns everything appended so far; the builder can keep growing after this is called.
         */
        @Override
        public String toString() {
            return mBuilder.toString();
        }

    }

}
