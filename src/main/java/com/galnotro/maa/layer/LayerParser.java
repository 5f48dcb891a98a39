/*
 * Reads Layer REST JSON with a streaming JsonReader and flattens it into ContentValues rows keyed
 * by local column names. parseConversation walks a conversation object and delegates its last
 * message to parseMessage, each message part to parseMessagePart and each part's content to
 * parseContent. The conversation row is returned, while participant, message, part and content
 * rows are written into objects and lists the caller supplies. getValue turns every scalar into a
 * String, so all columns receive text or null. parseErrorUnauthorized separately pulls the nonce
 * out of an error body.
 */
package com.galnotro.maa.layer;

import android.content.ContentValues;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.galnotro.maa.common.IOUtils;
import com.galnotro.maa.data.parsers.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

public abstract class LayerParser<T> extends Parser<T> {
    /**
     * Expects a top-level object and returns data.nonce, or null when either key is absent. Other
     * keys at both levels are skipped, and a repeated nonce keeps the last value.
     */
    public String parseErrorUnauthorized(InputStream is) throws IOException {
        String challengeId = null;

        // The whole body is read into memory before parsing, so the stream is fully consumed even
        // if parsing then fails.
        String responseAsString = IOUtils.readStringFromStream(is);

        JsonReader r = new JsonReader(new StringReader(responseAsString));
        // beginObject throws IllegalStateException if the body, or the data value, is not an
        // object.
        r.beginObject();
        while (r.hasNext()) {
            switch (r.nextName()) {
                case "data":
                    r.beginObject();
                    while (r.hasNext()) {
                        switch (r.nextName()) {
                            case "nonce":
                                challengeId = r.nextString();
                                break;
                            default:
                                r.skipValue();
                                break;
                        }
                    }
                    r.endObject();
                    break;
                default:
                    r.skipValue();
            }
        }
        r.endObject();
        r.close();

        return challengeId;
    }

    /**
     * Always consumes exactly one value, so the reader stays aligned with the next name. A number
     * keeps its JSON text, so 42 yields "42", and true yields "true"; null, objects and arrays are
     * skipped and give null.
     */
    protected static String getValue(JsonReader reader) throws IOException {
        String value = null;

        switch (reader.peek()) {
            case STRING:
            case NUMBER:
                value = reader.nextString();
                break;
            case BOOLEAN:
                value = String.valueOf(reader.nextBoolean());
                break;
            default:
                reader.skipValue();
                break;
        }

        return value;
    }

    public static ContentValues parseConversation(JsonReader r, ContentValues message,
                                                  ArrayList<ContentValues> participants,
                                                  ArrayList<ContentValues> parts,
                                                  ArrayList<ContentValues> contents) throws IOException {
        // Fills and returns the conversation row while appending to the caller's lists; the
        // message row passed in is changed in place rather than returned.
        ContentValues conversation = new ContentValues();
        r.beginObject();
        while (r.hasNext()) {
            switch (r.nextName()) {
                case "id":
                    conversation.put("layerConversation_id", getValue(r));
                    break;
                case "url":
                    conversation.put("layerConversation_url", getValue(r));
                    break;
                case "messages_url":
                    conversation.put("layerConversation_messagesUrl", getValue(r));
                    break;
                case "created_at":
                    conversation.put("layerConversation_createdAt", getValue(r));
                    break;
                case "participants":
                    r.beginArray();
                    while (r.hasNext()) {
                        ContentValues participant = new ContentValues();
                        // Uses the id read so far, so participants get a null conversation id if
                        // "participants" comes before "id" in the JSON.
                        String conversationId = conversation.getAsString("layerConversation_id");
                        participant.put("layerConversationParticipant_conversationId", conversationId);

                        // Each participant entry is read as one scalar; a non-scalar entry is
                        // skipped and stored as a null participant id.
                        String participantId = getValue(r);
                        participant.put("layerConversationParticipant_participantId", participantId);

                        participants.add(participant);
                    }
                    r.endArray();
                    break;
                case "distinct":
                    // Flags and counts are stored as their text, for example "true" or "3".
                    conversation.put("layerConversation_distinct", getValue(r));
                    break;
                case "unread_message_count":
                    conversation.put("layerConversation_unreadMessageCount", getValue(r));
                    break;
                case "last_message":
                    // A null last_message yields an empty row, leaving message unchanged and
                    // layerConversation_lastMessageId null.
                    message.putAll(parseMessage(r, parts, contents));
                    conversation.put("layerConversation_lastMessageId", message.getAsString("layerMessage_id"));
                    break;
                default:
                    r.skipValue();
                    break;
            }
        }
        r.endObject();

        return conversation;
    }

    protected static ContentValues parseMessage(JsonReader r, ArrayList<ContentValues> parts,
                                                ArrayList<ContentValues> contents) throws IOException {
        ContentValues message = new ContentValues();
        // Records where this message's parts start in the shared list. If the list already holds 2
        // parts and this message adds 3, only indices 2 to 4 are stamped below.
        int firstPart = parts.size();

        // null message?
        if (r.peek() != JsonToken.NULL) {
            r.beginObject();
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "id":
                        message.put("layerMessage_id", getValue(r));
                        break;
                    case "url":
                        message.put("layerMessage_url", getValue(r));
                        break;
                    case "receipts_url":
                        message.put("layerMessage_receiptsUrl", getValue(r));
                        break;
                    case "sent_at":
                        message.put("layerMessage_sentAt", getValue(r));
                        break;
                    case "position":
                        message.put("layerMessage_position", getValue(r));
                        break;
                    case "received_at":
                        message.put("layerMessage_receivedAt", getValue(r));
                        break;
                    case "is_unread":
                        message.put("layerMessage_isUnread", getValue(r));
                        break;
                    case "notification":
                        message.put("layerMessage_notification", getValue(r));
                        break;
                    case "parts":
                        r.beginArray();
                        while (r.hasNext()) {
                            ContentValues content = new ContentValues();
                            // A part row is always added, but its content row only when the
                            // content was not null, so contents can be shorter than parts. The two
                            // stay linked through layerMessagePart_contentId.
                            ContentValues part = parseMessagePart(r, content);
                            parts.add(part);

                            if (content.size() > 0) {
                                contents.add(content);
                            }
                        }
                        r.endArray();
                        break;
                    case "sender":
                        String senderId = null;
                        // Only sender.user_id is kept; the column is written even when that key is
                        // absent, as null.
                        r.beginObject();
                        while (r.hasNext()) {
                            switch (r.nextName()) {
                                case "user_id":
                                    senderId = getValue(r);
                                    break;
                                default:
                                    r.skipValue();
                                    break;
                            }
                        }
                        r.endObject();
                        message.put("layerMessage_senderId", senderId);
                        break;
                    case "conversation":
                        // The nested conversation object supplies the message's conversation id
                        // and url; its other keys are skipped.
                        r.beginObject();
                        while (r.hasNext()) {
                            switch (r.nextName()) {
                                case "id":
                                    message.put("layerMessage_conversationId", getValue(r));
                                    break;
                                case "url":
                                    message.put("layerMessage_conversationUrl", getValue(r));
                                    break;
                                default:
                                    r.skipValue();
                                    break;
                            }
                        }
                        r.endObject();
                        break;
                    default:
                        r.skipValue();
                        break;
                }
            }
            r.endObject();

            // Stamped after the whole object is read, so key order in the JSON does not matter
            // here. Only the entries this call added to parts get this id.
            String messageId = message.getAsString("layerMessage_id");
            for (int i = firstPart; i < parts.size(); i++) {
                parts.get(i).put("layerMessagePart_messageId", messageId);
            }
        } else {
            // skipValue consumes the null so the caller's reader moves on; the returned row is
            // empty and no parts are stamped.
            r.skipValue();
        }

        return message;
    }

    /**
     * Fills the caller's content row as a side effect and returns the part row; parseMessage
     * stamps the message id onto it later.
     */
    protected static ContentValues parseMessagePart(JsonReader r, ContentValues content) throws IOException {
        ContentValues part = new ContentValues();

        r.beginObject();
        while (r.hasNext()) {
            switch (r.nextName()) {
                case "id":
                    part.put("layerMessagePart_id", getValue(r));
                    break;
                case "mime_type":
                    part.put("layerMessagePart_mimeType", getValue(r));
                    break;
                case "body":
                    part.put("layerMessagePart_body", getValue(r));
                    break;
                case "encoding":
                    part.put("layerMessagePart_encoding", getValue(r));
                    break;
                case "content":
                    content.putAll(parseContent(r));
                    // When content is null, parseContent returns an empty row, so getAsString
                    // gives null for the content id.
                    part.put("layerMessagePart_contentId", content.getAsString("layerContent_id"));
                    break;
                default:
                    r.skipValue();
                    break;
            }
        }
        r.endObject();

        return part;
    }

    /**
     * Returns an empty row for a JSON null, which callers use to tell that there is no content.
     * All values, size included, are strings from getValue.
     */
    protected static ContentValues parseContent(JsonReader r) throws IOException {
        ContentValues content = new ContentValues();

        // null content?
        if (r.peek() != JsonToken.NULL) {
            r.beginObject();
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "id":
                        content.put("layerContent_id", getValue(r));
                        break;
                    case "download_url":
                        content.put("layerContent_downloadUrl", getValue(r));
                        break;
                    case "expiration":
                        content.put("layerContent_expiration", getValue(r));
                        break;
                    case "refresh_url":
                        content.put("layerContent_refreshUrl", getValue(r));
                        break;
                    case "size":
                        content.put("layerContent_size", getValue(r));
                        break;
                    default:
                        r.skipValue();
                        break;
                }
            }
            r.endObject();
        } else {
            r.skipValue();
        }

        return content;
    }
}
