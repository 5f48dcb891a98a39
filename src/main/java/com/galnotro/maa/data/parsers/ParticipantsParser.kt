/*
 * Reads a JSON array of participant objects and writes them, with their social accounts and forum
 * networks, to four database tables in one pass. A ContentValuesTypeAdapter subclass maps each
 * participant's fields and diverts the socialAccounts object and the forumNetworks array into side
 * lists while the object is being read. After each participant is parsed, the loop stamps the
 * pending side rows with its participant_id and moves them into the final lists. The adapter and
 * the loop therefore share those temporary lists and must alternate one object at a time. The bulk
 * inserts run only after the whole array has been read.
 */
package com.galnotro.maa.data.parsers

import android.content.ContentValues
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.galnotro.maa.data.ContentValuesTypeAdapter
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbProvider
import java.io.InputStream
import java.io.InputStreamReader

class ParticipantsParser : Parser<Unit>() {
    override fun parse(stream: InputStream, size: Long) = parseParticipants(stream, size)

    protected fun parseParticipants(inputStream: InputStream, size: Long) {
        val socialAccounts = mutableListOf<ContentValues>()
        // Holds social account rows for the participant being parsed; they get their participant
        // id only after the whole object is read, since the id field may come before or after
        // socialAccounts.
        val tmpSocialAccounts = mutableListOf<ContentValues>()

        val forumNetworks = mutableListOf<ContentValues>()
        val tmpParticipantForumNetworks = mutableListOf<ContentValues>()
        // Link rows tying a participant to a forum network; forumNetworks itself holds the network
        // rows with no participant id.
        val participantForumNetworks = mutableListOf<ContentValues>()

        val adapter = object : ContentValuesTypeAdapter(DB.Participant::class.java) {
            override fun parseObject(reader: JsonReader, name: String?, values: ContentValues?) {
                // Each key/value pair becomes one row, so {"a":"x","b":"y"} gives two rows with
                // networkName a and b.
                if (name == "socialAccounts") {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        tmpSocialAccounts.add(ContentValues().apply {
                            put("socialAccount_networkName", reader.nextName())
                            put("socialAccount_account", reader.nextValueAsString())
                        })
                    }
                    reader.endObject()
                } else {
                    super.parseObject(reader, name, values)
                }
            }

            override fun parseArray(reader: JsonReader, name: String?, values: ContentValues?) {
                if (name == "forumNetworks") {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // A fresh row for each array element; it shadows the values parameter, so
                        // network fields never land in the participant row.
                        val values = ContentValues()
                        reader.beginObject()
                        val forumNetworkValues = ContentValues()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "id" -> {
                                    val networkId = reader.nextValueAsString()
                                    values.put("forumNetwork_id", networkId)
                                    // The same id goes into the link row, which gets its
                                    // participant id later in the outer loop.
                                    forumNetworkValues.put("participantForumNetwork_forumNetworkId", networkId)
                                }
                                "photoUrl" -> values.put("forumNetwork_photoUrl", reader.nextValueAsString())
                                "thumbnailUrl" -> values.put("forumNetwork_thumbnailUrl", reader.nextValueAsString())
                                "network" -> values.put("forumNetwork_network", reader.nextValueAsString())
                                "forumCommunity" -> values.put("forumNetwork_forumCommunity", reader.nextValueAsString())
                                else -> reader.skipValue()
                            }
                        }
                        forumNetworks += values
                        // An element without an id still adds both rows, and the link row then
                        // lacks a forum network id.
                        tmpParticipantForumNetworks += forumNetworkValues
                        reader.endObject()
                    }
                    reader.endArray()
                } else {
                    super.parseArray(reader, name, values)
                }
            }
        }

        val reader = JsonReader(InputStreamReader(inputStream))
        val gson = GsonBuilder()
            .registerTypeAdapter(ContentValues::class.java, adapter)
            .create()
        val participants = mutableListOf<ContentValues>()
        reader.beginArray()
        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            val participant = gson.fromJson<ContentValues>(reader, ContentValues::class.java)

            val participantId = participant.getAsString("participant_id")

            tmpSocialAccounts.forEach { socialAccount ->
                socialAccount.put("socialAccount_participantId", participantId)
                socialAccounts += socialAccount
            }
            // The lists are reused for the next participant; without clearing, earlier rows would
            // be stamped again and inserted twice.
            tmpSocialAccounts.clear()

            tmpParticipantForumNetworks.forEach { participantForumNetwork ->
                participantForumNetwork.put("participantForumNetwork_participantId", participantId)
                participantForumNetworks += participantForumNetwork
            }
            tmpParticipantForumNetworks.clear()

            participants += participant
        }
        reader.endArray()

        // Nothing is written until the whole array has parsed, so an exception thrown earlier
        // skips all four inserts.
        DbProvider.getInstance().bulkInsert("participant", participants)
        DbProvider.getInstance().bulkInsert("socialAccount", socialAccounts)
        DbProvider.getInstance().bulkInsert("forumNetwork", forumNetworks)
        DbProvider.getInstance().bulkInsert("participantForumNetwork", participantForumNetworks)
    }
}
