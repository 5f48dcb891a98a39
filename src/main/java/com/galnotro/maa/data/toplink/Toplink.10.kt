package com.galnotro.maa.data.toplink

import android.database.Cursor
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.timezone
import java.text.SimpleDateFormat
import java.util.TimeZone

interface Toplink {

    /* ----------------------------------------------------- SESSION ------------------------------------ */

    open class Session : BaseEvent(), Search.Document, Notification.Resource {


        companion object {

            /**
             * Blank instances with no fields set.
             */
            val PROGRESS = Session()

            val EMPTY_CONTENT = Session()

            val BROWSE_PROGRAMME = Session()

            /**
             * Reads only the first row, moving the cursor to it. Returns null when the cursor is
             * closed or has no rows, so callers get either a filled Session or nothing.
             */
            fun loadFromCursor(cursor: Cursor): Session? {
                if (!cursor.isClosed && cursor.moveToFirst()) {
                    return Session().apply {
                        id = cursor.getString(cursor.getColumnIndex("session_id"))
                        name = cursor.getString(cursor.getColumnIndex("session_name"))
                        englishName = cursor.getString(cursor.getColumnIndex("session_englishName"))
                        tier = cursor.getString(cursor.getColumnIndex("session_tier"))
                        interpretation = cursor.getString(cursor.getColumnIndex("session_interpretation"))
                        description = cursor.getString(cursor.getColumnIndex("session_description"))
                        feedbackUrl = cursor.getString(cursor.getColumnIndex("session_feedbackUrl"))
                        webcastUrl = cursor.getString(cursor.getColumnIndex("session_webcastUrl"))
                        media = Media().apply {
                            // True only for "true" in any case or for "1". Null or any other text
                            // gives false, never null.
                            onlineVoting = cursor.getString(cursor.getColumnIndex("session_onlineVoting"))
                                .equals("true", true) || cursor.getString(cursor.getColumnIndex("session_onlineVoting")) == "1"
                        }
                        contact = Contact().apply {
                            id = cursor.getString(cursor.getColumnIndex("session_contactId"))
                            email = cursor.getString(cursor.getColumnIndex("session_contactEmail"))
                            thumbnailUrl = cursor.getString(cursor.getColumnIndex("session_contactThumbnailUrl"))
                            name = cursor.getString(cursor.getColumnIndex("session_contactFullName"))
                        }
                        venueId = cursor.getString(cursor.getColumnIndex("venue_id"))
                        venueName = cursor.getString(cursor.getColumnIndex("venue_name"))
                        roomId = cursor.getString(cursor.getColumnIndex("room_id"))
                        roomName = cursor.getString(cursor.getColumnIndex("room_name"))
                        sessionStructureDetails = Structure().apply {
                            context = cursor.getString(cursor.getColumnIndex("session_structureContext"))
                            objective = cursor.getString(cursor.getColumnIndex("session_structureObjective"))
                            structureDetails = cursor.getString(cursor.getColumnIndex("session_structureDetails"))
                        }
                        preparatoryDiscussionDurationInMinutes = cursor.getString(cursor.getColumnIndex("session_preparatoryDiscussionDurationInMinutes"))
                        startTime = cursor.getString(cursor.getColumnIndex("session_startTime"))
                        endTime = cursor.getString(cursor.getColumnIndex("session_endTime"))
                        toplinkLibrary = cursor.getString(cursor.getColumnIndex("session_toplinkLibrary"))
                        type = cursor.getString(cursor.getColumnIndex("session_type"))
                        virtualSessionType = cursor.getString(cursor.getColumnIndex("session_virtualSessionType"))
                        recordType = cursor.getString(cursor.getColumnIndex("session_recordType"))
                        eventId = cursor.getString(cursor.getColumnIndex("session_eventId"))
                        eventName = cursor.getString(cursor.getColumnIndex("session_eventName"))
                    }
                }
                return null
            }
        }


        var description: String? = null
        var type: String? = null
        var thumbnailUrl: String? = null
        var recordType: String? = null
        var date: String? = null
        var media: Media? = null
        var contact: Contact? = null
        var status: String? = null
        var format: String? = null
        var event: Event? = null

        /**
         * Marks this document as a session for Search and Notification consumers. Sessions report
         * no city.
         */
        override fun isSession(): Boolean {
            return true
        }

        override fun city(): String? {
            return null
        }

        /**
         *
         * Formatters
         *
         */
        val dateFormatter1: SimpleDateFormat
            get() {
                // Parses ISO timestamps with an offset such as +01:00 or Z. A virtual community
                // session uses its own zone and offset. Any other record type uses its event's
                // zone unless that event is virtual. A non-virtual community session keeps the
                // device default.
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                if (recordType == "Community_Session" && type == "Virtual") {
                    val timezone = timezone(timezone, timezoneOffset)
                    if (timezone != null) formatter.timeZone = timezone
                } else if (recordType != "Community_Session") {
                    // A null event also passes this check, so the zone is then looked up from two
                    // nulls.
                    if (event?.format != "Virtual") {
                        val timezone = timezone(event?.timezone, event?.timezoneOffset)
                        if (timezone != null) formatter.timeZone = timezone
                    }
                }
                return formatter
            }

        val dateFormatter2: SimpleDateFormat
            get() {
                // Same zone rules as dateFormatter1, for timestamps that carry milliseconds such
                // as 2023-01-16T09:30:00.000+01:00.
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", LocaleUtils.locale)
                if (recordType == "Community_Session" && type == "Virtual") {
                    val timezone = timezone(timezone, timezoneOffset)
                    if (timezone != null) formatter.timeZone = timezone
                } else if (recordType != "Community_Session") {
                    if (event?.format != "Virtual") {
                        val timezone = timezone(event?.timezone, event?.timezoneOffset)
                        if (timezone != null) formatter.timeZone = timezone
                    }
                }
                return formatter
            }

        /**
         * Null means times are shown in the device zone. Unlike the formatters, a non-community
         * session here needs a non-null event, and a non-virtual community session uses its own
         * zone.
         */
        override fun getTimezone(): TimeZone? {
            return if (recordType == "Community_Session" && type == "Virtual") {
                null
            } else if (recordType != "Community_Session") {
                if (event?.format != "Virtual" && event != null) timezone(event?.timezone, event?.timezoneOffset) else null
            } else if (event?.format != "Virtual") {
                timezone(timezone, timezoneOffset)
            } else {
                null
            }
        }
        /**
         * Zone priority: a stored event format of "Virtual" forces the device zone. Otherwise the
         * stored zone is used, and only when that is null is getTimezone() consulted.
         */
        fun getDisplayDate(displayDatePattern: String? = null, existingTimezoneFromDB : TimeZone? = null, existingEventFormatInDB : String? = null): String? {

            // Any failure, such as an invalid displayDatePattern rejected by applyPattern, gives
            // null instead of a partial string.
            try {
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                var timezone  = existingTimezoneFromDB
                if(existingEventFormatInDB == "Virtual"){
                   timezone = null
               } else if(existingTimezoneFromDB  == null ) {
                   timezone = getTimezone()
                }
                // With no zone, the formatter keeps the device default, matching the "in your
                // device" label added below.
                if(timezone != null) formatter.timeZone =  timezone
                // With the default pattern, the start reads like "Monday 16 Jan 09:30".
                formatter.applyPattern("${displayDatePattern ?: "EEEE dd MMM"} HH:mm")
                var sessionTime = startDate()?.let { formatter.format(it) }
                // The end shows only the time, giving e.g. "Monday 16 Jan 09:30 - 10:45".
                formatter.applyPattern("HH:mm")
                sessionTime += " - " + endDate()?.let { formatter.format(it) }
                // The zone id, e.g. Europe/Zurich, is passed into the session_time_zone string.
                // When there is no zone, the in_your_device text takes its place.
                var timezoneId = timezone?.id
                if(timezoneId == null){
                    timezoneId =  App.getInstance().getString(R.string.in_your_device)
                }
                sessionTime += App.getInstance().getString(R.string.session_time_zone, timezoneId)
                return sessionTime
            } catch (e: Exception) {
                return null
            }
        }


        /**
         *
         * Media
         *
         */
        class Media {

            /**
             * Null until set. loadFromCursor always sets it to true or false.
             */
            var onlineVoting: Boolean? = null
            var onlineVotingURL: String? = null
            var onlineVotingEmbedCode: String? = null
        }


        /**
         *
         * Session attributes
         *
         */

        /*
         * Contributions
         */
        class Contributor : Object {

            companion object {
                fun loadFromCursor(cursor: Cursor): Contributor {
                    return Contributor().apply {
                        participantId = cursor.getString(cursor.getColumnIndex("contribution_participantId"))
                        participantName = cursor.getString(cursor.getColumnIndex("contribution_participantName"))
                        organizationId = cursor.getString(cursor.getColumnIndex("contribution_organizationId"))
                        organizationName = cursor.getString(cursor.getColumnIndex("contribution_organizationName"))
                        photoURL = cursor.getString(cursor.getColumnIndex("contribution_photoURL"))
                        position = cursor.getString(cursor.getColumnIndex("contribution_position"))
                        type = cursor.getString(cursor.getColumnIndex("contribution_type"))
                    }
                }
            }

            /**
             * Identity and display name come from the participant fields, so setting participantId
             * or participantName changes id and name.
             */
            override val id: String?
                get() = participantId

            override val name: String?
                get() = participantName

            var participantId: String? = null

            var participantName: String? = null

            var organizationId: String? = null

            var organizationName: String? = null

            var photoURL: String? = null

            var position: String? = null

            var type: String? = null

            var status: String? = null
        }

        /*
         * Session Contact
         */
        class Contact : Object {

            override var id: String? = null

            override var name: String? = null

            var email: String? = null

            var thumbnailUrl: String? = null

        }

        /*
         * Insight
         */
        class Insight : Object {

            /**
             * Both are read-only and initialised to null, so an Insight has no id or name of its
             * own.
             */
            override val id: String? = null

            override val name: String? = null

            var description: String? = null

            var creationDatetime: String? = null
        }

        class Organizer {
            var organizationId: String? = null
            var organizationName: String? = null
        }

        /*
         * Profile
         */
        class Profile {

            /**
             * Every flag is read-only and defaults to false.
             */
            val member: Boolean = false

            val teamMember: Boolean = false

            val canEdit: Boolean = false

            val isOwner: Boolean = false

            val isCreator: Boolean = false

            val showAttendees: Boolean = false
        }

        /*
         * Role
         */
        class Role {

            var id: String? = null

            var badge: String? = null

            var message: String? = null

            var color: String? = null

            var status: String? = null

            var source: String? = null

            var type: String? = null

            var constituentId: String? = null

            var constituentName: String? = null

            /**
             * Literal text values, with spaces and case included, e.g. "Request Declined".
             */
            object Status {
                const val INVITED = "Invited"
                const val CONFIRMED = "Confirmed"
                const val DECLINED = "Declined"
                const val DELEGATED = "Delegated"
                const val CANCELLED = "Cancelled"
                const val DELETED = "Deleted"
                const val REQUEST_DECLINED = "Request Declined"
            }

            /**
             * Literal text values. "Signed-up" keeps its hyphen.
             */
            object Type {
                const val ADD_TO_AGENDA = "Add to Agenda"
                const val RESERVE_A_SEAT = "Reserve a Seat"
                const val SIGNED_UP = "Signed-up"
                const val SUGGESTION = "Suggestion"
            }
        }

        /*
         * Structure
         */
        class Structure {

            var context: String? = null

            var objective: String? = null

            var structureDetails: String? = null
        }

        /*
         * Programme
         */
        class Programme {

            var id: String? = null

            var name: String? = null

            var type: String? = null
        }

        /*
         * Channel
         */
        class Channel {

            var url: String? = null

            var status: String? = null
        }


    }


    /* ----------------------------------------------------- SESSION FORMAT ------------------------------------ */

    class SessionFormat {

        var id: String? = null

        var name: String? = null

        var nrOfSessions: Int? = null

        /**
         * "key" supplies the name and "doc_count" the session count. A missing count leaves null.
         * A non-numeric count throws NumberFormatException out of the constructor.
         */
        constructor(filterValue: HashMap<String, String>) {
            this.id = filterValue["id"]
            this.name = filterValue["key"]
            this.nrOfSessions = filterValue["doc_count"]?.let { Integer.parseInt(it) }
        }

        constructor()
    }

    class Theme {

        var id: String? = null

        var name: String? = null

        var photoUrl: String? = null

        var thumbnailUrl: String? = null

        /**
         * Prefers the full photo and falls back to the thumbnail. Both may be null.
         */
        val photoUrlIfAny: String?
            get() = if (photoUrl == null) {
                thumbnailUrl
            } else {
                photoUrl
            }

        var toplinkChatterId: String? = null

        var description: String? = null

        var nrOfSessions: Int? = null

        var color: String? = null

        /**
         * Does not set thumbnailUrl, so photoUrlIfAny is null whenever "photo_url" is missing.
         */
        constructor(filterValue: HashMap<String, String>) {
            this.id = filterValue["id"]
            this.name = filterValue["key"]
            this.photoUrl = filterValue["photo_url"]
            this.nrOfSessions = filterValue["doc_count"]?.let { Integer.parseInt(it) }
            this.color = filterValue["color"]
        }

        constructor()
    }

    class SessionTeamMember {

        var user: Member? = null

        var role: String? = null

        var setAsOwner: Boolean? = null
    }

}
