package com.galnotro.maa.data.toplink

import com.google.gson.annotations.SerializedName
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.print
import com.galnotro.maa.common.timezone
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

interface Toplink {

    interface Object {
        val id: String?
        val name: String?
    }

    class AffiliatedEvent: Container {

        class Community: Object {
            override var id: String? = null
                private set
            override var name: String? = null
                private set
        }

        class Contact: Member() {
            var primaryPosition: String? = null

            override fun positionTitle(): String? {
                // The inherited title wins; primaryPosition is used only when it is null.
                return super.positionTitle() ?: primaryPosition
            }
        }

        class Organiser: Object {
            override var id: String? = null
                private set
            override var name: String? = null
                private set
            var thumbnailUrl: String? = null
            var photoUrl: String? = null

            var location: String? = null
        }

        override var id: String? = null
            private set
        override var name: String? = null
            private set

        var city: String? = null
        var community: Community? = null
        var contact: Contact? = null
        var country: String? = null
        var description: String? = null
        var endDate: String? = null
        var photoUrl: String? = null
            get() = field ?: thumbnailUrl
        var organisers: Array<Organiser>? = null

        var startDate: String? = null
        var status: String? = null
        var type: String? = null
        var thumbnailUrl: String? = null

        val locationToDisplayInAffiliated: String
            get() {
                // Null parts are dropped and the rest joined with ", ": "Geneva" and "Switzerland"
                // give "Geneva, Switzerland", and two nulls give an empty string.
                return arrayOf(city, country).filterNotNull().joinToString()
            }

        override val mixpanelType = "Affiliated Event"
        override val typeAlsoUsedForCiEndpoint = "event"
    }

    class AgendaItem: Object {
        var actions: Array<String>? = null
        var contact: Contact? = null
        var description: String? = null
        var duration: String? = null

        var durations: String? = null

        var endDatetime: String? = null
        var entityType: String? = null
        var event: Event? = null
        var fullLocation: String? = null
        override var id: String? = null
        override var name: String? = null
            private set
        var otherSide: Role? = null
        var pendingReplyFromOtherParty: Boolean = false

        var recordType: String? = null

        var roles: Array<Role>? = null
        var roomId: String? = null
        var roomName: String? = null

        var setOfRoom: String? = null
        var startDate: String? = null
        var startDatetime: String? = null
        var status: String? = null
        var timezone: String? = null

        object Type {
            const val BILATERAL_MEETING = "Bilateral Meeting"
            const val MEETING_REQUEST = "Meeting Request"
        }
        var type: String? = null
        var virtual: Boolean = false
        var virtualSessionType: String? = null
        /**
         * Unlike virtual, this defaults to true, and the default stays when the key is absent,
         * since the no-arg constructor runs first.
         */
        var virtualCongressCenter: Boolean = true
        var location: String? = null

        class Role {

            var constituentId: String? = null
            var constituentName: String? = null
            var id: String? = null
            var identifiedAsPublicFigure: Boolean = false
            var organizationId: String? = null
            var organizationName: String? = null
            var photoUrl: String? = null
            var positionName: String? = null
            var rationale: String? = null
            var status: String? = null
            var topLevelOrganizationId: String? = null

            object RoleType {
                const val WITH = "With"
                const val HOSTED_BY = "Hosted by"
            }
            var type: String? = null
        }

        class Contact {
            var id: String? = null
        }

        fun getDisplayDate(): String? {
            try {
                // The parse pattern expects an ISO offset such as "+01:00", so the instant comes
                // from the string itself; the event time zone only changes how it is printed, e.g.
                // "…T09:00:00+00:00" shown in a +01:00 zone reads 10:00.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                val timeZone = event?.let { timezone(it.timezone, it.timezoneOffset) }
                if (timeZone != null) sdf.timeZone = timeZone
                val startDate = startDatetime?.let { sdf.parse(it) }
                val endDate = endDatetime?.let { sdf.parse(it) }
                // Both values are parsed before the pattern changes, because the same formatter is
                // reused; applyPattern keeps the time zone set above.
                sdf.applyPattern("EEEE dd MMM HH:mm")
                val start = startDate?.let { sdf.format(it) }
                sdf.applyPattern("HH:mm")
                // The end time shows only hours and minutes, so an item ending on a later day
                // still reads as a same-day range.
                val range = start + " - " + endDate?.let { sdf.format(it) }
                var tzId = timeZone?.id
                // When the event or its zone is missing, the formatter stays in the device default
                // zone, and the label says so.
                if (tzId == null) tzId = App.instance.getString(R.string.in_your_device)
                return range + App.instance.getString(R.string.session_time_zone, tzId)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
            return null
        }

        fun getDisplayStartTimeForBilateral(): String? {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                val timeZone = event?.let { timezone(it.timezone, it.timezoneOffset) }
                if (timeZone != null) sdf.timeZone = timeZone
                val startDate = startDatetime?.let { sdf.parse(it) }
                sdf.applyPattern("EEEE dd MMM HH:mm")
                sdf.applyPattern("HH:mm")
                // Only HH:mm is returned, in the event zone when known; a failure returns null
                // silently.
                return startDate?.let { sdf.format(it) }.toString()
            } catch (e: Exception) {}
            return null
        }

        fun getDisplayEndTimeForBilateral(): String? {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                val timeZone = event?.let { timezone(it.timezone, it.timezoneOffset) }
                if (timeZone != null) sdf.timeZone = timeZone
                val endDate = endDatetime?.let { sdf.parse(it) }
                sdf.applyPattern("EEEE dd MMM HH:mm")
                sdf.applyPattern("HH:mm")
                return endDate?.let { sdf.format(it) }.toString()
            } catch (e: Exception) {}
            return null
        }
    }

    class Article : Object, NewsfeedObject, Search.Document {

        override var id: String? = null
            private set
        var approved: Boolean = false
        /**
         * Gson accepts either the main or the alternate key for these fields, so both feed shapes
         * fill the same property.
         */
        @SerializedName(value = "authors", alternate = ["authorName"])
        var authors: Array<String>? = null
        var created: String? = null
        @SerializedName(value = "fulltext", alternate = ["body"])
        var fulltext: String? = null
        var html: String? = null
        @SerializedName(value = "image", alternate = ["picture"])
        var image: String? = null
        var image_quality: Int = 0
        var image_thumbnail: String? = null
        var language: String? = null
        var license: String? = null
        @SerializedName(value = "link", alternate = ["sourceLink"])
        var link: String? = null
        override var name: String? = null
            private set
        var original_image: String? = null
        var overall_score: Int = 0
        var picture_url: String? = null
        @SerializedName(value = "publisher", alternate = ["sourceName"])
        var publisher: String? = null
        @SerializedName(value = "summary", alternate = ["description"])
        var summary: String? = null
        var text: String? = null
        var time: Long = 0
        var time_added: Long = 0
        var time_analyzed: Long = 0
        var title: String? = null
        var topics: Array<Topic>? = null
        var updated: String? = null
        var type: String? = null

        // First try the thumbnail, then image or original_image
        fun getPictureUrl(): String? {
            return image_thumbnail ?: image ?: original_image
        }

        override val dateStringForFeedGrouping: String?
            get() {
                // Try parsing date from created String
                created?.let {
                    // The literal 'Z' means only UTC timestamps parse; a numeric offset throws and
                    // falls through to the time field.
                    val inputFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", LocaleUtils.locale)
                    inputFormat.timeZone = TimeZone.getTimeZone("UTC")
                    val formatted = try {
                        inputFormat.parse(it)?.let { date ->
                            inputFormat.applyPattern("yyyy-MM-dd")
                            inputFormat.format(date)
                        }
                    } catch (e: Exception) {
                        print(e)
                        null
                    }
                    if (formatted != null) return formatted
                }

                // Otherwise use the article time, given in seconds
                try {
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                    // time is in seconds, so 90 becomes 90000 ms; this formatter uses the device
                    // zone, and a zero time still yields a date.
                    return dateFormat.format(Date(time * 1000))
                } catch (e: Exception) {
                    print(e)
                }
                return null
            }
    }

    class Attachment(override val id: String?, var mimetype: String?, var thumbnail_url: String?) : Object {

        /**
         * The name always mirrors the title.
         */
        override val name: String?
            get() = title

        var height: Int = 0
        var original_id: String? = null
        var time: Long = 0
        var title: String? = null
        var url: String? = null
        var width: Int = 0
    }

    interface Container : Object {
        val mixpanelType: String

        val typeAlsoUsedForCiEndpoint: String
    }
}
