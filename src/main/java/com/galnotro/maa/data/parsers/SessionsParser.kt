/*
 * Reads a JSON array of sessions from a stream and writes the sessions, with their contributions,
 * topics and tracks, to the database in bulk. Gson turns each array element into a session
 * ContentValues through an anonymous ContentValuesTypeAdapter. Its overrides redirect nested data:
 * objects are flattened into helperRecord, and the contributors, topics and tracks arrays are
 * parsed into lists shared with the loop in parse. After each element, the loop merges
 * helperRecord into the record, tags the collected child records with the session id, and clears
 * all per-session state before the next element. Nothing is inserted until the whole array has
 * been read.
 */
package com.galnotro.maa.data.parsers

import android.content.ContentValues
import android.provider.BaseColumns
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.data.ContentValuesTypeAdapter
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.db.DB
import com.galnotro.maa.data.db.DbProvider
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat

class SessionsParser : Parser<Unit>() {
    public override fun parse(inputStream: InputStream, size: Long) {
        // contributions, topics and tracks hold only the entries of the session being read. The CV
        // lists, sessionTracks, tracksMap and sessions build up across all sessions for the final
        // inserts.
        val contributions = ArrayList<ContentValues>()
        val contributionsCV = ArrayList<ContentValues>()
        val topics = ArrayList<ContentValues>()
        val topicsCV = ArrayList<ContentValues>()
        val sessionTracks = ArrayList<ContentValues>()
        val tracks = ArrayList<ContentValues>()
        // Keyed by track_id, so each track is inserted once, however many sessions list it.
        val tracksMap = HashMap<String, ContentValues>()
        val sessions: ArrayList<ContentValues> = ArrayList()
        // Collects fields derived from dates and nested objects for the current session. The
        // adapter below captures it, and it must be cleared after each element so its values do
        // not carry over into the next session.
        var helperRecord = ContentValues()

        val adapter = object: ContentValuesTypeAdapter(DB.Session::class.java) {
            override fun getValue(reader: JsonReader, name: String?, record: ContentValues): Any {
                // The value is returned unchanged, so the base adapter still gets the raw text.
                // The derived date fields go only to helperRecord.
                val value = super.getValue(reader, name, record)

                if (name== "startDatetime") {
                    val date = value.toString()
                    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                    // With an event zone, the parsed instant is formatted in that zone. Without
                    // one, SimpleDateFormat keeps the default zone.
                    CurrentEvent.load()?.timeZone?.also { tz ->
                        fmt.timeZone= tz }

                    // The XXX offset in the text fixes the instant, so the zone only changes the
                    // output. For text ending in T09:30:00+02:00 and an event zone of UTC,
                    // session_startTime becomes 07:30, and near midnight session_date can differ
                    // from the day written in the text.
                    val dateTime = fmt.parse(date)
                    // applyPattern keeps the zone and locale of fmt, so all three derived fields
                    // use the same zone.
                    fmt.applyPattern("yyyy-MM-dd")
                    val dt = fmt.format(dateTime)
                    helperRecord.put("session_date", dt)
                    // A full weekday name followed by the day and the short month name, in
                    // LocaleUtils.locale.
                    fmt.applyPattern("EEEE dd MMM")
                    val ddt = fmt.format(dateTime)
                    helperRecord.put("session_displayDate", ddt)

                    fmt.applyPattern("HH:mm")
                    val st = fmt.format(dateTime)
                    helperRecord.put("session_startTime", st)
                }
                else if (name== "endDatetime") {
                    val date = value.toString()
                    val tz = CurrentEvent.load()?.timeZone
                    // The offset in the text is applied. With an event zone, the time is shown in
                    // that zone, as for the start time; without one, it is shown in the default
                    // zone.
                    val fmt = if (tz != null) {
                        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                        f.timeZone = tz
                        f
                    } else {
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                    }
                    val dateTime = fmt.parse(date)
                    // Only the HH:mm time of the end is stored; its date is not kept.
                    fmt.applyPattern("HH:mm")

                    val et = fmt.format(dateTime)
                    helperRecord.put("session_endTime", et)
                }
                return value
            }

            override fun parseObject(reader: JsonReader, name: String?, record: ContentValues?) {
                // The event, media, contact and sessionStructureDetails objects are flattened into
                // session_ columns of helperRecord instead of being kept as nested values. Every
                // other object goes to the base adapter.
                when(name) {
                    "event" -> {
                        parseEvent(reader, helperRecord);
                    }
                    "media" -> {
                        parseMedia(reader, helperRecord);
                    }
                    "contact" -> {
                        parseContact(reader, helperRecord);
                    }
                    "sessionStructureDetails" -> {
                            // Only context, objective and structureDetails are kept. Other keys
                            // are skipped so that the reader reaches endObject in step.
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "context" -> helperRecord.put(
                                        "session_structureContext",
                                        Parser.nextValueAsString(reader)
                                    )
                                    "objective" -> helperRecord.put(
                                        "session_structureObjective",
                                        Parser.nextValueAsString(reader)
                                    )
                                    "structureDetails" -> helperRecord.put(
                                        "session_structureDetails",
                                        Parser.nextValueAsString(reader)
                                    )
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                    }
                    else -> {
                        super.parseObject(reader, name, record)
                    }
                }
            }


            override fun parseArray(reader: JsonReader, name: String?, record: ContentValues?) {
                // These arrays are read into the per-session lists instead of the record, and the
                // loop in parse then adds the session id to each entry.
                when(name) {
                    "contributors" -> {
                        parseRecords(reader, DB.Session.Contribution::class.java, contributions);
                    }
                    "topics" -> {
                        parseRecords(reader, DB.Session.Topic::class.java, topics);
                    }
                    "tracks" -> {
                        parseRecords(reader, DB.Track::class.java, tracks);
                    }
                    else -> {
                        super.parseArray(reader, name, record)
                    }
                }
            }


        }

        var reader = JsonReader(InputStreamReader(inputStream))
        // The adapter is registered for ContentValues, so every fromJson call below runs through
        // the overrides above.
        val gson = GsonBuilder().registerTypeAdapter(ContentValues::class.java, adapter).create()
        // The top level must be a JSON array, or beginArray throws.
        reader.beginArray()

        while (reader.hasNext()) {
            // Reading one element fills helperRecord and the contributions, topics and tracks
            // lists as side effects, so the steps below must finish before the next fromJson call.
            val values = gson.fromJson<ContentValues>(reader, ContentValues::class.java)
            // put helper fields into main record
            values.putAll(helperRecord)
            helperRecord.clear()
            // getAsString gives null if the element has no session_id, and the child records then
            // carry a null session id.
            val sessionId = values.getAsString("session_id")

            // Each contribution gets the id of the session it was read under and is moved to the
            // list used for the insert.
            contributions.forEach {
                it.put("contribution_sessionId", sessionId)
                contributionsCV.add(it)
            }
            contributions.clear()

            topics.forEach {
                it.put("topic_sessionId", sessionId)
                topicsCV.add(it)
            }
            topics.clear()

            tracks.forEach {
                // Every track must carry track_id, or the !! below throws and the parse stops
                // before any insert.
                var trackId = it.getAsString("track_id")
                // One link row is added per session and track, even when the track itself is kept
                // only once in tracksMap.
                var sessionTrack = ContentValues()
                sessionTrack.put("sessionTrack_sessionId", sessionId)
                sessionTrack.put("sessionTrack_trackId", trackId)
                // a Track with an ID seen before replaces the earlier record
                sessionTracks.add(sessionTrack)
                tracksMap.put(trackId!!, it)
            }
            tracks.clear()
            sessions.add(values)
        }
        reader.endArray();

        // Sessions are inserted before their child rows. All five tables are written only after
        // the array has been fully read.
        DbProvider.getInstance().bulkInsert("session", sessions)
        DbProvider.getInstance().bulkInsert("contribution", contributionsCV)
        DbProvider.getInstance().bulkInsert("topic", topicsCV)
        DbProvider.getInstance().bulkInsert("track", tracksMap.values)
        DbProvider.getInstance().bulkInsert("sessionTrack", sessionTracks)
    }

    companion object {
        /**
         * Reads an array of flat objects into records, one ContentValues per object.
         * getTableNameAndFields returns the table name and fills fields with the allowed column
         * names. Each JSON name is prefixed with that table name, and a value is kept only if it
         * is not null and its prefixed name is in fields. For example, with table name
         * contribution, a firstName key becomes contribution_firstName and is stored only if that
         * column is listed. Values are read with nextString, so they are stored as strings.
         * tableClass must not be null.
         */
        fun parseRecords(reader: JsonReader, tableClass: Class<out BaseColumns>?, records: ArrayList<ContentValues>) {
            val fields = ArrayList<String>()
            val tableName=
                ContentValuesTypeAdapter.Companion.getTableNameAndFields(tableClass!!, fields);
            reader.beginArray();

            while (reader.hasNext()) {
                reader.beginObject();
                val values = ContentValues()
                while (reader.hasNext()) {
                    val fieldName =  tableName+"_"+ reader.nextName();
                    if (!(reader.peek()== JsonToken.NULL || !fields.contains(fieldName)))
                        values.put(fieldName, reader.nextString())
                    else
                        reader.skipValue()
                }
                records.add(values)
                reader.endObject()
            }
            reader.endArray()

        }

        /**
         * Copies the event timezone, format and timezone offset into session_event columns and
         * skips other keys.
         */
        private fun parseEvent(reader: JsonReader, record: ContentValues) {
            reader.beginObject()

            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "timezone" -> record.put(
                        "session_eventTimezone",
                        Parser.nextValueAsString(reader)
                    )
                    "format" -> record.put(
                        "session_eventFormat",
                        Parser.nextValueAsString(reader)
                    )
                    "timezoneOffset" -> record.put(
                        "session_eventTimezoneOffset",
                        Parser.nextValueAsString(reader)
                    )
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        /**
         * Only onlineVoting is kept, stored as session_onlineVoting through nextBooleanOrNull.
         */
        private fun parseMedia(reader: JsonReader, record: ContentValues) {
            reader.beginObject()

            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "onlineVoting" -> record.put(
                        "session_onlineVoting",
                        nextBooleanOrNull(reader)
                    )
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        /**
         * Flattens the contact object into session_contact columns, one per known key. Unknown
         * keys are skipped so the whole object is consumed.
         */
        private fun parseContact(reader: JsonReader, record: ContentValues) {
            reader.beginObject()
            while (reader.hasNext()) {
                when  (reader.nextName()) {
                    "firstName"  -> record.put(
                        "session_contactFirstName",
                        Parser.nextValueAsString(reader)
                    )
                    "lastName"  -> record.put(
                        "session_contactLastName",
                        Parser.nextValueAsString(reader)
                    )
                    "fullName"  -> record.put(
                        "session_contactFullName",
                        Parser.nextValueAsString(reader)
                    )
                    "mobileDevice"  -> record.put(
                        "session_contactMobileDevice",
                        Parser.nextValueAsString(reader)
                    )
                    "eligibleForAffiliatedSessions"  -> record.put(
                        "session_contactEligibleForAffiliatedSessions",
                        Parser.nextValueAsString(reader)
                    )
                    "email"  -> record.put(
                        "session_contactEmail",
                        Parser.nextValueAsString(reader)
                    )
                    "thumbnailUrl"  -> record.put(
                        "session_contactThumbnailUrl",
                        Parser.nextValueAsString(reader)
                    )
                    "photoUrl"  -> record.put(
                        "session_contactPhotoUrl",
                        Parser.nextValueAsString(reader)
                    )
                    "id" -> record.put("session_contactId", Parser.nextValueAsString(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }


}
