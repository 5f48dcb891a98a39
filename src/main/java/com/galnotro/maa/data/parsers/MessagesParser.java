/*
 * Parses a JSON array of messages into message rows and messageToRecipient rows. It does not write
 * to the database; it keeps both lists in fields for the caller to read after parse. For each
 * message, the adapter callbacks fill tmpToRecicpients and from during gson.fromJson. The loop
 * then drains and clears both before the next message, so each message's recipients and sender
 * stay with that message.
 */
package com.galnotro.maa.data.parsers;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.galnotro.maa.data.ContentValuesTypeAdapter;
import com.galnotro.maa.data.db.DB;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MessagesParser extends Parser<Void> {

    /**
     * Nothing in this class clears these lists, so repeated parse calls on one instance keep
     * appending to them.
     */
    private ArrayList<ContentValues> mMessages = new ArrayList<>();
    private ArrayList<ContentValues> mMessagesToRecipients = new ArrayList<>();

    /**
     * Returns the field itself, so later parses show up in a list the caller already holds.
     */
    public ArrayList<ContentValues> getMessages() {
        return mMessages;
    }

    public ArrayList<ContentValues> getMessagesToRecipients() {
        return mMessagesToRecipients;
    }

    @Override
    protected Void parse(InputStream is, long contentLength) throws IOException {
        final Class<?> modelClass = DB.Message.class;
        final ContentValues from = new ContentValues();
        final ArrayList<ContentValues> tmpToRecicpients = new ArrayList<>();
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
                                    tmpToRecicpients.add(recipientCV);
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
        reader.beginArray();
        // Keeps reading while the next token is an object, and stops at the array's end. An empty
        // array leaves both lists unchanged.
        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            ContentValues message = gson.fromJson(reader, ContentValues.class);
            mMessages.add(message);

            for (ContentValues toRecicpient : tmpToRecicpients) {
                // Recipients are tied to the message just parsed, then tmpToRecicpients is cleared
                // so they are not attached to the next message.
                toRecicpient.put("messageToRecipient_messageId", message.getAsString("message_id"));
                mMessagesToRecipients.add(toRecicpient);
            }
            tmpToRecicpients.clear();
            // The message was added to mMessages before this merge, but the list holds the same
            // object, so the stored row still gets message_from. Clearing from keeps a sender from
            // leaking into a message that has no from object.
            message.putAll(from);
            from.clear();
        }
        reader.endArray();
        return null;
    }
}
