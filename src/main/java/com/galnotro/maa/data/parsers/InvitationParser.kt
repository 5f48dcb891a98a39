/*
 * Reads a conflict error body into an InvitationConflict, keeping only the message and the id of a
 * conflicting session.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.galnotro.maa.common.InvitationConflict
import java.io.InputStream
import java.io.InputStreamReader

class InvitationParser(shouldAddItemToDB: Boolean) : AgendaRoleParser(shouldAddItemToDB) {

    /**
     * Registers a hand-written adapter so that only these nested fields are read and every other
     * key is skipped, whatever its shape.
     */
    override fun parseError(inputStream: InputStream) =
            GsonBuilder().registerTypeAdapter(InvitationConflict::class.java, object : TypeAdapter<InvitationConflict>() {
                override fun write(out: JsonWriter, value: InvitationConflict) {

                }

                override fun read(reader: JsonReader): InvitationConflict {
                    val conflict = InvitationConflict()

                    reader.apply {
                        // Expected shape:
                        // {"message":"m","conflictingResource":{"session":{"id":"7"}}}, which
                        // gives message m and sessionId 7.
                        beginObject()
                        while (hasNext())
                            when (nextName()) {
                                "message" -> conflict.message = nextString()
                                "conflictingResource" -> if (peek() == JsonToken.BEGIN_OBJECT) {
                                    // Only an object value is descended into; null or any other
                                    // token under conflictingResource is skipped, and sessionId is
                                    // not assigned.
                                    beginObject()
                                    while (hasNext())
                                        when (nextName()) {
                                            "session" -> {
                                                // session must be an object here, because
                                                // beginObject throws on null or any other token.
                                                beginObject()
                                                while (hasNext())
                                                    when (nextName()) {
                                                        "id" -> conflict.sessionId = nextString()
                                                        else -> skipValue()
                                                    }
                                                endObject()
                                            }
                                            else -> skipValue()
                                        }
                                    endObject()
                                } else
                                    skipValue()
                                else -> skipValue()
                            }
                        // Each nested beginObject is closed before the outer loop continues, which
                        // keeps the reader positioned at the next key.
                        endObject()
                    }

                    return conflict
                }
            }).create().fromJson(InputStreamReader(inputStream), InvitationConflict::class.java)

}
