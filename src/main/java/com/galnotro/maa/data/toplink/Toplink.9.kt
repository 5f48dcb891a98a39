package com.galnotro.maa.data.toplink

import com.google.gson.annotations.SerializedName
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

interface Toplink {
    class Session: BaseEvent(), Search.Document, Notification.Resource {
        class Media {
            var onlineVoting: Boolean? = null
            var onlineVotingURL: String? = null
            var onlineVotingEmbedCode: String? = null
        }

        class Organizer {
            var organizationId: String? = null
            var organizationName: String? = null
        }

        class Channel {
            var url: String? = null
            var status: String? = null
        }

        class Programme {
            var id: String? = null
            var name: String? = null
            var type: String? = null
        }

        class Contact: Object {
            override var id: String? = null
            override var name: String? = null
            var email: String? = null
            var thumbnailUrl: String? = null
        }

        class Insight: Object {
            override var id: String? = null
                private set
            override var name: String? = null
                private set
            var description: String? = null
            var creationDatetime: String? = null
        }

        class Structure {
            var structureDetails: String? = null
            var objective: String? = null
            var context: String? = null
        }

        override val resourceType: Notification.ResourceType
            get() = Notification.ResourceType.Session
        var media: Media? = null
        var primaryProgrammeName: String? = null
        var primaryProgrammeId: String? = null
        var tracks: Array<Track>? = null
        var sessionTracks: Array<Track>? = null
        var programmes: Array<Programme>? = null
        var endDatetime: String? = null
        var startTime: String? = null
        var endTime: String? = null
        var speakerRoles: Array<Any?>? = null
        var location: String? = null
        var webcastUrl: String? = null
        /**
         * Gson reads either "eventId" or "event_id" into this field and always writes "eventId".
         */
        @SerializedName(alternate = arrayOf("event_id"), value = "eventId")
        var eventId: String? = null
        var toplinkLibrary: String? = null
        var recordType: String? = null
        var tier: String? = null
        var status: String? = null
        var feedbackUrl: String? = null
        var roomId: String? = null
        var photo: String? = null
        var statusUrl: String? = null
        var startDatetime: String? = null
        var signupRequired: Boolean? = null
        @SerializedName(alternate = arrayOf("event_name"), value = "eventName")
        var eventName: String? = null
        var teamMembers: Array<Any?>? = null
        /** Parsed lazily from [startDatetime] and cached; 0 if it can't be parsed. */
        var startTimeMillis: Long = 0
            private set
            get() {
                // A failed parse leaves 0, so every later read tries again. A missing
                // startDatetime throws inside the try and also yields 0. The pattern carries no
                // zone, so the time is read in the formatter's default time zone. Text after the
                // seconds, such as a fraction or a zone suffix, is ignored by parse(String).
                if (field == 0L) {
                    try {
                        field = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", LocaleUtils.locale).parse(startDatetime).time
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }

                return field
            }
        var photoUrl: String? = null
        var contact: Contact? = null
        var project: Project? = null
        var insightUpdates: Any? = null
        var role: Role? = null
        var organizers: Array<Organizer>? = null
        /**
         * An exact, case-sensitive match, so "virtual" does not count.
         */
        override val isVirtual: Boolean
            get() = type == "Virtual"
        var description: String? = null
        var type: String? = null
        var capacity: Float = 0f
        var withMeal: Boolean = false
        var number: Float = 0f
        var preparatoryDiscussionDurationInMinutes: String? = null
        var venueId: String? = null
        var spouseAllowed: Boolean = false
        var insights: Array<Insight>? = null
        var registrationItem: Toplink.RegistrationItem? = null
        var showAttendees: Boolean = false
        var format: String? = null
        var currencyIsoCode: String? = null
        var fee: String? = null
        var date: String? = null
        var topics: Array<Topic>? = null
        var webcast: String? = null
        var firstPublishDate: String? = null
        var contributors: Array<Contributor>? = null
        var pressAllowed: Boolean = false
        var participantRoles: Array<Track>? = null
        var sessionStructureDetails: Structure? = null
        var venueName: String? = null
        var extraOrganisers: String? = null
        var roomName: String? = null
        var roles: Array<Role>? = null
        var isLive: Boolean = false
        var featured: Boolean = false
            private set
        override var isRegistered: Boolean = false
            private set
        override var isProgrammeOpen: Boolean = false
            private set
        override var registrationStatus: String? = null
            private set
        var channel: Channel? = null
        var keyword: String? = null
        var cancelled: Boolean = false
        var thumbnailUrl: String? = null
        var community: Community? = null
        var event: Event? = null
        var insightAreas: Any? = null
        var partnerOrganized: Boolean = false
        var interpretation: String? = null
        var virtualSessionType: String? = null
        var virtualRealityFilming: Boolean = false
        var fullLocation: String? = null

        /** Organization names joined, or [extraOrganisers] when there are no organizers. */
        val organizers_2: String?
            get() = this.organizers?.takeIf { it.isNotEmpty() }?.map { it.organizationName }?.filterNotNull()?.joinToString() ?: this.extraOrganisers

        override fun photoUrl(): String? = photoUrl

        /**
         * Tries dateFormatter1 first and falls back to dateFormatter2. Returns null when
         * endDatetime is null or both formatters fail.
         */
        override fun endDate(): Date? {
            return try {
                this.endDatetime?.let { dateFormatter1.parse(it) }
            } catch (e1: Exception) {
                try {
                    this.endDatetime?.let { dateFormatter2.parse(it) }
                } catch (e2: Exception) {
                    null
                }
            }
        }

        /**
         * Uses the same two-formatter fallback as endDate(), here on startDatetime.
         */
        override fun startDate(): Date? {
            return try {
                this.startDatetime?.let { dateFormatter1.parse(it) }
            } catch (e1: Exception) {
                try {
                    this.startDatetime?.let { dateFormatter2.parse(it) }
                } catch (e2: Exception) {
                    null
                }
            }
        }

        /**
         * Gives "room, venue" only when both are non-empty, for example "Hall A, Congress Centre".
         * A room without a venue falls back to fullLocation, not the room name alone.
         */
        fun location(): String? {
            if (roomName != null && roomName!!.isNotEmpty()) {
                var venueName = this.venueName
                // An empty venueName is treated the same as a missing one.
                if (venueName != null && venueName.length <= 0) venueName = null
                return if (venueName != null)
                    "$roomName, $venueName"
                else
                    fullLocation
            } else {
                return fullLocation
            }
        }

        /**
         * An entry in roles is preferred over the single role. The fallback is used only if its
         * constituentId also matches the current user. With no signed-in user, userId is null and
         * matches a role whose constituentId is null.
         */
        private val currentUserRole: Role?
            get() {
                val userId = User.current?.id
                val role = this.roles?.find { it.constituentId == userId }
                if (role != null) {
                    return role
                } else {
                    return this.role?.let {
                        if (it.constituentId == userId) it else null
                    }
                }
            }

        fun cellMessage(): String? {
            // Locale.ROOT keeps the lowercasing independent of the device language. A cancelled
            // session shows "Cancelled" even when the user has a role.
            if (this.status?.toLowerCase(Locale.ROOT) == "cancelled") {
                return "Cancelled"
            }
            val role = this.currentUserRole ?: return null
            return role.message
        }

        /**
         * Returns null when startDate() cannot parse. Otherwise the date is formatted in the
         * default time zone, for example "2024-01-22".
         */
        fun startDay(): String? {
            val date = this.startDate() ?: return null
            return SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale).format(date)
        }
    }
}
