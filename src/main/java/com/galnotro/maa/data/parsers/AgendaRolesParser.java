/*
 * Streams a JSON array of agenda roles into database rows. Each role object becomes an agendaRole
 * row, and its nested session becomes an agendaSession row. The session's contributors and
 * insights become contribution and insight rows. A customized ContentValuesTypeAdapter parses each
 * session, and through its callbacks it fills shared buffers that the outer loop drains once that
 * session has been read. The four row lists are bulk-inserted only after the whole array is
 * consumed, and a static helper deletes the sessions linked to roles of a given type.
 */
package com.galnotro.maa.data.parsers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.ContentValuesTypeAdapter;
import com.galnotro.maa.data.db.DB;
import com.galnotro.maa.data.db.DbProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AgendaRolesParser extends Parser<Void> {

    /**
     * Written into every role row as agendaRole_sessionType, so all roles from one parse carry the
     * type given at construction.
     */
    private DB.AgendaRole.SessionType mSessionType;

    public AgendaRolesParser(DB.AgendaRole.SessionType sessionType) {
        mSessionType = sessionType;
    }

    /**
     * Returns the string value, or skips the value and returns null when the next token is
     * anything else. For example, a JSON null or the number 5 both give null, and the reader is
     * still moved past the value.
     */
    public static String getString(JsonReader reader) throws IOException {
        String stringValue = null;
        if (reader.peek() != JsonToken.STRING) {
            reader.skipValue();
        } else {
            stringValue = reader.nextString();
        }
        return stringValue;
    }

    /**
     * Works the same way as getString but for booleans: a non-boolean token, such as null or
     * "yes", is skipped and false is returned.
     */
    public static boolean getBoolean(JsonReader reader) throws IOException {
        boolean booleanValue = false;
        if (reader.peek() != JsonToken.BOOLEAN) {
            reader.skipValue();
        } else {
            booleanValue = reader.nextBoolean();
        }
        return booleanValue;
    }

    @Override
    public Void parse(InputStream is, long contentLength) throws IOException {
        // Contributions and insights wait in the tmp lists while a session is being parsed,
        // because the session id they must carry is known only after the whole session object has
        // been read.
        final ArrayList<ContentValues> tmpContributions = new ArrayList<>();
        final ArrayList<ContentValues> contributions = new ArrayList<>();
        final ArrayList<ContentValues> tmpInsights = new ArrayList<>();
        final ArrayList<ContentValues> insights = new ArrayList<>();
        final Class<?> modelClass = DB.AgendaSession.class;
        // Filled by getValue while a session is parsed and merged into that session afterwards. It
        // is cleared after each session so that derived columns cannot carry over into the next
        // one.
        final ContentValues extraRecord = new ContentValues();
        ContentValuesTypeAdapter contentValuesTypeAdapter = new ContentValuesTypeAdapter(modelClass) {

            @Override
            protected Object getValue(JsonReader in, String key) throws IOException {
                Object value = super.getValue(in, key);
                if (key.equals("startDatetime")) {
                    String startDatetime = value.toString();
                    String date = Utils.formatLocalDateTIme(startDatetime, "yyyy-MM-dd");
                    extraRecord.put("agendaSession_date", date);
                    String displayDate = Utils.formatLocalDateTIme(startDatetime, "EEEE dd MMM");
                    extraRecord.put("agendaSession_displayDate", displayDate);
                    String startTime = Utils.formatLocalDateTIme(startDatetime, "HH:mm");
                    extraRecord.put("agendaSession_startTime", startTime);
                } else if (key.equals("endDatetime")) {
                    String endTime = Utils.formatLocalDateTIme(value.toString(), "HH:mm");
                    extraRecord.put("agendaSession_endTime", endTime);
                }
                return value;
            }

            @Override
            public void parseArray(JsonReader in, String key) throws IOException {

                ContentValues contentValues = null;
                String columnPrefix = null;
                if (key.equals("contributors")) {
                    columnPrefix = "contribution_";
                    in.beginArray();
                    while (in.hasNext()) {
                        in.beginObject();
                        contentValues = new ContentValues();
                        while (in.hasNext()) {
                            String name = in.nextName();
                            // A null contributor field is skipped, so that column is absent from
                            // the row rather than stored as null.
                            if (in.peek() != JsonToken.NULL) {
                                String value = in.nextString();
                                contentValues.put(columnPrefix + name, value);
                            } else {
                                in.skipValue();
                            }
                        }
                        tmpContributions.add(contentValues);
                        in.endObject();
                    }
                    in.endArray();
                } else if (key.equals("insights")) {
                    columnPrefix = "insight_";
                    in.beginArray();
                    while (in.hasNext()) {
                        in.beginObject();
                        contentValues = new ContentValues();
                        while (in.hasNext()) {
                            String name = in.nextName();
                            String value = in.nextString();
                            contentValues.put(columnPrefix + name, value);
                        }
                        tmpInsights.add(contentValues);
                        in.endObject();
                    }
                    in.endArray();
                } else {
                    super.parseArray(in, key);
                }
            }
        };
        // Gson parses only the nested session objects through the custom adapter; the role's own
        // fields are read by hand from the same reader.
        JsonReader reader = new JsonReader(new InputStreamReader(is));
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ContentValues.class, contentValuesTypeAdapter);
        Gson gson = builder.create();
        ContentValues cv;
        ArrayList<ContentValues> roles = new ArrayList<>();
        ArrayList<ContentValues> sessions = new ArrayList<>();
        // The body must be a JSON array of role objects. Each pass builds one role row, and
        // unrecognized keys are skipped.
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            cv = new ContentValues();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    String id = getString(reader);
                    cv.put("agendaRole_id", id);
                } else if (name.equals("status")) {
                    String status = getString(reader);
                    cv.put("agendaRole_status", status);
                } else if (name.equals("type")) {
                    String type = getString(reader);
                    cv.put("agendaRole_type", type);
                } else if (name.equals("withSpouse")) {
                    cv.put("agendaRole_withSpouse", Boolean.valueOf(reader.nextBoolean()).toString());
                } else if (name.equals("watching")) {
                    // Booleans are stored as the strings "true" or "false"; a non-boolean watching
                    // value is stored as "false".
                    cv.put("agendaRole_watching", Boolean.valueOf(getBoolean(reader)).toString());
                } else if (name.equals("delegatee")) {
                    // Handled like getString: a non-string delegatee is skipped and the column is
                    // left unset.
                    if (reader.peek() == JsonToken.STRING) {
                        String value = reader.nextString();
                        cv.put("agendaRole_delegatee", value);
                    } else {
                        reader.skipValue();
                    }
                } else if (name.equals("revision")) {
                    String revision = reader.nextString();
                    cv.put("agendaRole_revision", revision);
                } else if (name.equals("session")) {
                    // When fromJson returns, the adapter callbacks have already filled extraRecord
                    // and the tmp lists for this session. They are merged in here and tagged with
                    // the session id, then cleared for the next role.
                    final ContentValues session = gson.fromJson(reader, ContentValues.class);
                    session.putAll(extraRecord);
                    extraRecord.clear();
                    String sessionId = session.getAsString("agendaSession_id");
                    for (ContentValues contribution : tmpContributions) {
                        contribution.put("contribution_sessionId", sessionId);
                        contributions.add(contribution);
                    }
                    tmpContributions.clear();
                    for (ContentValues insight : tmpInsights) {
                        insight.put("insight_sessionId", sessionId);
                        insights.add(insight);
                    }
                    tmpInsights.clear();
                    // Links the role to its session. A role object with no session key gets no
                    // agendaRole_sessionId.
                    cv.put("agendaRole_sessionId", sessionId);
                    sessions.add(session);
                } else {
                    reader.skipValue();
                }
            }
            // Set after the key loop, so every role gets the type whatever order its keys came in.
            cv.put("agendaRole_sessionType", mSessionType.toString());
            roles.add(cv);
            reader.endObject();
        }
        reader.endArray();
        // Sessions are inserted first, then the roles, contributions and insights that hold their
        // ids.
        DbProvider.getInstance().bulkInsert("agendaSession", sessions);
        DbProvider.getInstance().bulkInsert("agendaRole", roles);
        DbProvider.getInstance().bulkInsert("contribution", contributions);
        DbProvider.getInstance().bulkInsert("insight", insights);
        return null;
    }

    // Deletes the sessions referenced by roles of the given session type.
    public static void clearAgendaSessions(String agendaSessionType) {
        // Builds the subquery "SELECT * FROM agendaRole WHERE agendaSession_id =
        // agendaRole_sessionId AND agendaRole_sessionType = ?". Wrapped in EXISTS, it matches each
        // outer agendaSession row that at least one role of the given type points to. The single
        // placeholder is bound from whereArgs in the delete call.
        final String innerRawQuery = SQLiteQueryBuilder.buildQueryString(false, "agendaRole", null,
                "agendaSession_id" + " = " + "agendaRole_sessionId" + " AND " + "agendaRole_sessionType" + " = ?", null, null, null, null);
        String[] whereArgs = new String[]{agendaSessionType.toString()};
        DbProvider.getInstance().delete("agendaSession", "EXISTS (" + innerRawQuery + ")", whereArgs);
    }
}
