/*
 * Parses one JSON message object into a message row plus one messageToRecipient row per recipient,
 * then inserts them. The custom adapter keeps the to array and the from object out of the default
 * column mapping. While gson.fromJson runs, recipients go into a local list and the sender id into
 * a separate ContentValues. Once parsing returns and message_id is known, that id is stamped onto
 * each recipient row and the sender is merged into the message before the inserts.
 */
package com.galnotro.maa.data.parsers;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.galnotro.maa.data.ContentValuesTypeAdapter;
import com.galnotro.maa.data.db.DB;
import com.galnotro.maa.data.db.DbProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MessageParser extends Parser<Void> {

    @Override
    protected Void parse(InputStream is, long contentLength) {
        final Class<?> modelClass = DB.Message.class;
        final ContentValues from = new ContentValues();
        final ArrayList<ContentValues> toRecicpients = new ArrayList<>();
        ContentValuesTypeAdapter contentValuesTypeAdapter = new ContentValuesTypeAdapter(modelClass) {

            @Override
            protected void parseArray(JsonReader in, String key) throws IOException {
                if (key.equals("to")) {
                    in.beginArray();
                    while (in.hasNext()) {
                        in.beginObject();
                        while (in.hasNext()) {
                            String name = in.nextName();
                            if (name.equals("participantId")) {
                                final JsonToken token = in.peek();
                                if (token != JsonToken.NULL) {
                                    String recipient = in.nextString();
                                    ContentValues recipientCV = new ContentValues();
                                    recipientCV.put("messageToRecipient_recipientId", recipient);
                                    toRecicpients.add(recipientCV);
                                } else {
                                    in.skipValue();
                                }
                            } else {
                                in.skipValue();
                            }
                        }
                        in.endObject();
                    }
                    in.endArray();
                } else {
                    super.parseArray(in, key);
                }
            }

            @Override
            protected void parseObject(JsonReader in, String key) throws IOException {
                if (key.equals("from")) {
                    in.beginObject();
                    while (in.hasNext()) {
                        String name = in.nextName();
                        if (name.equals("participantId")) {
                            final JsonToken token = in.peek();
                            if (token != JsonToken.NULL) {
                                String fromId = in.nextString();
                                from.put("message_from", fromId);
                            } else {
                                in.skipValue();
                            }
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();
                } else {
                    super.parseObject(in, key);
                }
            }
        };
        JsonReader reader = new JsonReader(new InputStreamReader(is));
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ContentValues.class, contentValuesTypeAdapter);
        Gson gson = builder.create();
        // The stream must hold a single object, not an array. The callbacks above run during this
        // call and fill from and toRecicpients.
        final ContentValues message = gson.fromJson(reader, ContentValues.class);

        for (ContentValues toRecicpient : toRecicpients) {
            // Every recipient row gets the same message_id string that the adapter mapped onto the
            // message.
            toRecicpient.put("messageToRecipient_messageId", message.getAsString("message_id"));
        }

        message.putAll(from);
        // The message row is inserted before the recipient rows that refer to it.
        DbProvider.getInstance().insert("message", message);
        DbProvider.getInstance().bulkInsert("messageToRecipient", toRecicpients);
        return null;
    }
}
