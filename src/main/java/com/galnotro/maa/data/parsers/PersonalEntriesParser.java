/*
 * Parses a JSON array of personal entries into personalEntry rows and bulk-inserts them. Each row
 * is enriched with date, display date and time columns derived from its start and end datetimes.
 * The getValue callback writes these derived columns into the shared extraRecord during each
 * fromJson call. The loop then merges extraRecord into that entry and clears it before the next
 * one.
 */
package com.galnotro.maa.data.parsers;

import android.content.ContentValues;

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

public class PersonalEntriesParser extends Parser<Void> {

    @Override
    public Void parse(InputStream is, long contentLength) throws IOException {

        JsonReader reader = new JsonReader(new InputStreamReader(is));
        GsonBuilder builder = new GsonBuilder();
        final Class<?> modelClass = DB.PersonalEntry.class;
        final Class<ContentValues> contentPojoClass = ContentValues.class;
        final ContentValues extraRecord = new ContentValues();
        ContentValuesTypeAdapter contentValuesTypeAdapter = new ContentValuesTypeAdapter(modelClass) {

            @Override
            protected Object getValue(JsonReader in, String key) throws IOException {
                Object value = super.getValue(in, key);
                if (key.equals("startDatetime")) {
                    String startDatetime = value.toString();
                    String date = Utils.formatLocalDateTIme(startDatetime, "yyyy-MM-dd");
                    extraRecord.put("personalEntry_date", date);
                    String displayDate = Utils.formatLocalDateTIme(startDatetime, "EEEE dd MMM");
                    extraRecord.put("personalEntry_displayDate", displayDate);
                    String startTime = Utils.formatLocalDateTIme(startDatetime, "HH:mm");
                    extraRecord.put("personalEntry_startTime", startTime);
                } else if (key.equals("endDatetime")) {
                    String endTime = Utils.formatLocalDateTIme(value.toString(), "HH:mm");
                    extraRecord.put("personalEntry_endTime", endTime);
                }
                return value;
            }
        };
        builder.registerTypeAdapter(contentPojoClass, contentValuesTypeAdapter);
        Gson gson = builder.create();
        ArrayList<ContentValues> records = new ArrayList<>();
        reader.beginArray();
        // Reads one entry per pass while the next token is an object. An empty array inserts no
        // rows.
        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            ContentValues contentValues = gson.fromJson(reader, ContentValues.class);
            records.add(contentValues);
            // The entry is already in records, but it is the same object, so the merged columns
            // are still stored. Clearing extraRecord stops an entry with no endDatetime from
            // taking the previous entry's end time.
            contentValues.putAll(extraRecord);
            extraRecord.clear();
        }
        reader.endArray();
        DbProvider.getInstance().bulkInsert("personalEntry", records);
        return null;
    }
}
