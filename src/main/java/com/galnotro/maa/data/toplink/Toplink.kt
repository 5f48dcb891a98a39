/*
 * Defines the app's data model: classes that Gson fills from server JSON, plus singleton caches
 * that persist some of those classes in App.instance.sharedPrefs. Many classes implement Object (a
 * nullable id and name), and some also implement Container, Search.Document, NewsfeedObject or
 * Notification.Resource, so feeds, search results and notifications can handle mixed content
 * through one type. The caches write JSON under fixed keys when set or saved, and parse it back on
 * load or on each getter read. Date helpers parse server timestamps with SimpleDateFormat, pick a
 * zone through the shared timezone helper, and format display strings from string resources.
 */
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
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.ui.fragments.toplink.ToplinkComposerSettingsObject
import java.lang.reflect.Type
import java.util.LinkedHashMap
import com.galnotro.maa.data.User
import java.util.Locale
import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.galnotro.maa.data.parsers.ToplinkNewsfeedParser
import com.galnotro.maa.data.parsers.ToplinkNotificationParser
import java.util.ArrayList
import java.util.HashMap
import android.database.Cursor
import com.google.android.gms.maps.model.LatLng
import com.galnotro.maa.ui.fragments.toplink.networkmaps.model.Person

/**
 * Acts only as a namespace: it declares no members of its own, so every nested type is referenced
 * as Toplink.X from outside.
 */
interface Toplink {
    /**
     * Both values are nullable. Implementers either hold them as fields or derive them from other
     * fields: Discussion reads its point, Notification reads text, and Contributor reads its
     * participant fields.
     */
    interface Object {
        val id: String?
        val name: String?
    }

    /**
     * id and name have private setters, so only Gson's reflective field writes give them values.
     * The Container labels are fixed strings declared below.
     */
    class AffiliatedEvent: Container {

        class Community: Object {
            override var id: String? = null
                private set
            override var name: String? = null
                private set
        }

        /**
         * Adds primaryPosition, which is used only when the inherited title lookup (positionTitle,
         * then primary_position) yields null.
         */
        class Contact: Member() {
            var primaryPosition: String? = null

            /**
             * Example: a payload with neither positionTitle nor primary_position but with
             * primaryPosition "Director" returns "Director".
             */
            override fun positionTitle(): String? {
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
        /**
         * Reads fall back to thumbnailUrl when no photo was delivered; the backing field itself
         * stays null.
         */
        var photoUrl: String? = null
            get() = field ?: thumbnailUrl
        var organisers: Array<Organiser>? = null

        var startDate: String? = null
        var status: String? = null
        var type: String? = null
        var thumbnailUrl: String? = null

        /**
         * Joins whichever of city and country are non-null with ", " (joinToString's default
         * separator). Both give "Lyon, France", one alone gives just that value, and neither gives
         * an empty string, never null.
         */
        val locationToDisplayInAffiliated: String
            get() {
                return arrayOf(city, country).filterNotNull().joinToString()
            }

        /**
         * Fixed labels returned through Container. Event and Project supply their own, and
         * Community derives both of its labels from flags.
         */
        override val mixpanelType = "Affiliated Event"
        override val typeAlsoUsedForCiEndpoint = "event"
    }

    /**
     * A calendar entry. Its display-time methods take the zone from the linked event, so without
     * an event the device's default zone is used for output.
     */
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

        /**
         * String values that the type field is compared against.
         */
        object Type {
            const val BILATERAL_MEETING = "Bilateral Meeting"
            const val MEETING_REQUEST = "Meeting Request"
        }
        var type: String? = null
        var virtual: Boolean = false
        var virtualSessionType: String? = null
        /**
         * Defaults to true, unlike the other flags in this class, which default to false.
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

            /**
             * Values of the type field that tell the hosting side from the invited side.
             */
            object RoleType {
                const val WITH = "With"
                const val HOSTED_BY = "Hosted by"
            }
            var type: String? = null
        }

        /**
         * Distinct from Session.Contact and AffiliatedEvent.Contact; only the id is mapped here.
         */
        class Contact {
            var id: String? = null
        }

        /**
         * Parses both ISO timestamps, then reuses the same formatter with output patterns so every
         * value is shown in the event's zone. Example: a start at 09:00 and an end at 10:30 give
         * the weekday, day and month with "09:00", then " - 10:30", then the session_time_zone
         * text filled with the zone id. Any exception is logged and the method returns null.
         */
        fun getDisplayDate(): String? {
            try {
                // XXX reads offsets such as +01:00 or Z, so each parsed Date is an absolute
                // instant whatever zone the formatter holds.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                val timeZone = event?.let { timezone(it.timezone, it.timezoneOffset) }
                // The zone set here carries into the formatting steps below, since the same
                // formatter instance is reused.
                if (timeZone != null) sdf.timeZone = timeZone
                val startDate = startDatetime?.let { sdf.parse(it) }
                val endDate = endDatetime?.let { sdf.parse(it) }
                // Switching the pattern keeps the zone, so the start is printed in the event's
                // zone rather than the device's.
                sdf.applyPattern("EEEE dd MMM HH:mm")
                val start = startDate?.let { sdf.format(it) }
                sdf.applyPattern("HH:mm")
                val range = start + " - " + endDate?.let { sdf.format(it) }
                var tzId = timeZone?.id
                // Without an event zone the formatter stays on the device default, and the suffix
                // names that through the in_your_device resource instead of a zone id.
                if (tzId == null) tzId = App.instance.getString(R.string.in_your_device)
                return range + App.instance.getString(R.string.session_time_zone, tzId)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
            return null
        }

        /**
         * Returns only the start time as HH:mm in the event's zone. Parse failures are swallowed
         * without logging and give null, as does a null startDatetime.
         */
        fun getDisplayStartTimeForBilateral(): String? {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                val timeZone = event?.let { timezone(it.timezone, it.timezoneOffset) }
                if (timeZone != null) sdf.timeZone = timeZone
                val startDate = startDatetime?.let { sdf.parse(it) }
                sdf.applyPattern("EEEE dd MMM HH:mm")
                sdf.applyPattern("HH:mm")
                return startDate?.let { sdf.format(it) }
            } catch (e: Exception) {}
            return null
        }

        /**
         * Mirrors the start-time method for endDatetime: HH:mm in the event's zone, or null on a
         * missing value or any failure.
         */
        fun getDisplayEndTimeForBilateral(): String? {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                val timeZone = event?.let { timezone(it.timezone, it.timezoneOffset) }
                if (timeZone != null) sdf.timeZone = timeZone
                val endDate = endDatetime?.let { sdf.parse(it) }
                sdf.applyPattern("EEEE dd MMM HH:mm")
                sdf.applyPattern("HH:mm")
                return endDate?.let { sdf.format(it) }
            } catch (e: Exception) {}
            return null
        }
    }

    /**
     * The alternate SerializedName values let one class read two payload shapes, for example body
     * or fulltext into fulltext. When both keys are present, Gson keeps the one it reads last.
     */
    class Article : Object, NewsfeedObject, Search.Document {

        override var id: String? = null
            private set
        var approved: Boolean = false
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

        /**
         * Produces a yyyy-MM-dd key for grouping feed items by day: the created timestamp when it
         * parses, otherwise the epoch-seconds time field.
         */
        override val dateStringForFeedGrouping: String?
            get() {
                // Try parsing date from created String
                created?.let {
                    val inputFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", LocaleUtils.locale)
                    // The pattern quotes Z as a literal, so text with a numeric offset fails to
                    // parse and the zone must be set by hand. The reformat below reuses this
                    // formatter, so a created value of "…T23:30:00Z" groups under its UTC day.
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
                    // A parse failure or a null parse result falls through to the time-based path
                    // below.
                    if (formatted != null) return formatted
                }

                // Otherwise use the article time, given in seconds
                try {
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                    // time is in seconds, so it is multiplied by 1000 to get milliseconds. This
                    // path formats in the device zone, and a missing time of 0 still produces a
                    // date string rather than null.
                    return dateFormat.format(Date(time * 1000))
                } catch (e: Exception) {
                    print(e)
                }
                return null
            }
    }

    /**
     * id, mimetype and thumbnail_url come only from the constructor; name is read from title on
     * each access.
     */
    class Attachment(override val id: String?, var mimetype: String?, var thumbnail_url: String?) : Object {

        override val name: String?
            get() = title

        var height: Int = 0
        var original_id: String? = null
        var time: Long = 0
        var title: String? = null
        var url: String? = null
        var width: Int = 0
    }

    /**
     * Each implementer returns two fixed labels. Community is the exception and derives both from
     * its group and project flags.
     */
    interface Container : Object {
        val mixpanelType: String

        val typeAlsoUsedForCiEndpoint: String
    }

    /**
     * Shared base of Event and Session. Subclasses supply dates, city, photo and registration
     * state, while this class stores the name and zone fields and builds a TimeZone and a status
     * label from them.
     */
    abstract class BaseEvent : Object {
        override var id: String? = null
        override var name: String? = null
        var eventLevel: String? = null
        /**
         * Reading returns name while no English name was delivered; assigning null restores that
         * fallback.
         */
        var englishName: String? = null
            get() = field ?: name

        abstract fun city(): String?
        abstract fun startDate(): Date?
        abstract fun endDate(): Date?
        abstract val isRegistered: Boolean
        abstract val isProgrammeOpen: Boolean
        abstract fun photoUrl(): String?
        abstract val registrationStatus: String?
        abstract val isSession: Boolean
        abstract val isVirtual: Boolean

        var timezone: String? = null
        var timezoneOffset: String? = null
        /**
         * Built on each read from the stored zone name and offset through the shared timezone
         * helper. Session overrides it to choose between its own fields and its event's.
         */
        open val timeZone: TimeZone?
            get() {
                return timezone(timezone, timezoneOffset)
            }
        // Falls back to a status derived from the start date when none was delivered
        val statusToDisplayInEventCardUsedOnlyInUpcomingEventsListFragment: String? =
            null
            get() {
                // Compares against the current instant on every read: a start already passed gives
                // "Ongoing", a later one "Upcoming", and an unparsable or missing start gives
                // null.
                return field ?: startDate()?.let { if (Date().after(it)) "Ongoing" else "Upcoming" }
            }

    }

    ///////////////////////////////////////////////////////
    // BILATERAL
    ///////////////////////////////////////////////////////
    class BilateralSession : Session() {
        /**
         * Transient excludes this field from Gson, so JSON can neither set nor overwrite it and it
         * keeps reporting Bilateral.
         */
        @Transient
        override val resourceType: Notification.ResourceType = Notification.ResourceType.Bilateral
        var duration: String? = null
        var virtual = false
        var title: String? = null
        /**
         * Takes the first non-null of name, title and englishName; englishName itself falls back
         * to name.
         */
        fun name() = name ?: title ?: englishName
        /**
         * Picks the first contributor whose type is "Hosted by" (the same text as
         * AgendaItem.Role.RoleType.HOSTED_BY) and returns its participantId; guestId does the same
         * for "With". Each is null when contributors is null or nothing matches.
         */
        val hostId: String?
            get() = contributors?.firstOrNull { it.type == "Hosted by" }?.id
        val guestId: String?
            get() = contributors?.firstOrNull { it.type == "With" }?.id
    }

    class BilateralSlot {
        var start: String? = null
        var end: String? = null
    }

    /**
     * The secondary constructor only copies its six arguments into the fields; the no-arg
     * constructor leaves all of them null.
     */
    class BilateralGuest() {
        constructor(pId: String?, pName: String?, pUrl: String?, orgName: String?, posTitle: String?, toplLevelOrgId: String?) : this() {
            participantId = pId
            participantName = pName
            photoUrl = pUrl
            organizationName = orgName
            positionTitle = posTitle
            topLevelOrganizationId = toplLevelOrgId
        }

        var participantId: String? = null
        var participantName: String? = null
        var photoUrl: String? = null
        var organizationName: String? = null
        var positionTitle: String? = null
        var topLevelOrganizationId: String? =
            null

        /**
         * Placeholder rows. BilateralGuest has no equals override, so each marker equals only
         * itself and list code can tell them apart by reference.
         */
        companion object {
            val EMPTY_CONTENT = BilateralGuest()
            val NONE_SELECTED_HEADER = BilateralGuest()
            val SELECTED_DELEGATION_HEADER = BilateralGuest()
            val UNSELECTED_DELEGATION_HEADER = BilateralGuest()
        }
    }

    class BilateralRoom() : Object {
        override var id: String? = null
        override var name: String? = null
        var venueId: String? = null
        var mapUrl: String? = null

        companion object {
            val ROOM_ID_FREE_TEXT = "rroom id free text "
        }
    }

    class BilateralDetailsContainer {
        var session: Toplink.BilateralSession? = null
        var timeslots: Array<Toplink.BilateralSlot>? = null
        var actions: Array<String>? = null

        var color: String? = null
        var type: String? = null
        /**
         * A case-sensitive substring test because ignoreCase is false: "bilateral meeting"
         * qualifies, "Bilateral Meeting" does not, and a null type gives false.
         */
        fun canCreateADirectBilateralBooking() = type?.contains("bilateral", false) ?: false
    }

    class ClassifierContainer() {
        var topics: Array<Toplink.Topic>? = null
        var status: String? = null
    }

    /**
     * Holds a success flag and a raw JSON object from a response, without mapping that object to a
     * model class.
     */
    class ChimeSessionJson {
        var Success = false
        var data: JsonObject? = null
        /**
         * Re-serializes the JsonObject to compact JSON text; null data gives null.
         */
        fun dataAsString(): String? {
            return data?.let { Gson().toJson(data) }
        }

        /**
         * Each call builds a new Gson and serializes the whole object, the Success flag included.
         */
        override fun toString() = Gson().toJson(this)
    }

    ///////////////////////////////////////////////////////
    // COMMUNITIES
    ///////////////////////////////////////////////////////
    object Communities : Toplink.Objects<Toplink.Community>("toplinkCommunities") {
        /**
         * The TypeToken describes the stored map shape, so Objects.load rebuilds a LinkedHashMap
         * keyed by id with Community values in their saved order.
         */
        override fun getType(): Type = object : TypeToken<LinkedHashMap<String, Toplink.Community?>?>() {}.type
    }

    /**
     * Raw role and kind fields (is_member, is_manager, open_feed, issubgroup, type, privacy)
     * combine into isMember, isGroup, isProject, isPublic and canPost, and the Container labels
     * follow from those.
     */
    class Community : Object, Container, Search.Document,
        Notification.Resource {
        override var id: String? = null

        companion object {
            /**
             * Marker instances for list states; with no equals override they are matched by
             * reference.
             */
            val PROGRESS = Community()
            val EMPTY_CONTENT = Community()
        }
        // A blank publishable name falls back to the plain name
        override val name: String? = null
            get() {
                // Example: publishable_name "Climate" wins over the plain name, while a
                // publishable_name of "   " falls through to the deserialized name field.
                return publishable_name?.let { if (it.isNullOrBlank()) null else it } ?: field
            }
        var is_featured = false
        var following: Boolean = false
        var last_activity: Long = 0


        val isMember: Boolean
            get() = is_member || is_manager

        /**
         * Needs both type "community" and issubgroup. isProject needs type "project" and no
         * subgroup, so a subgroup typed "project" is neither.
         */
        val isGroup: Boolean
            get() = "community" == type && issubgroup

        val isProject: Boolean
            get() = "project" == type && !issubgroup

        /**
         * Case-insensitive, so "Public" also counts; a null privacy gives false.
         */
        val isPublic: Boolean
            get() = "public".equals(privacy, ignoreCase = true)

        /**
         * && binds tighter than ||, so this reads open_feed || (isGroup && isPublic) || isMember:
         * a public group allows posting without membership.
         */
        fun canPost(): Boolean = open_feed || isGroup && isPublic || isMember
        var is_member = false





        /**
         * Any community that is not a project, groups included, reports "community".
         */
        override val typeAlsoUsedForCiEndpoint: String
            get() =  if (isProject) "project" else "community"
        /**
         * isGroup and isProject exclude each other through issubgroup, so at most one of the two
         * specific labels applies; anything else is "Community".
         */
        override val mixpanelType: String
            get() = if (isGroup) "Group" else if (isProject) "Project" else "Community"
        /**
         * Reads image_url or photoUrl; the low-memory field below likewise accepts thumbnailUrl.
         */
        @SerializedName(alternate = ["photoUrl"], value = "image_url")
        var image_url: String? = null
        @SerializedName(alternate = ["thumbnailUrl"], value = "image_url_lowmem")
        var image_url_lowmem: String? = null

        /**
         * Prefers the low-memory image and falls back to the full one.
         */
        val imageUrl: String?
            get() = image_url_lowmem ?: image_url
        var topics: Array<String>? = null
        var labels: Array<String>? = null
        var system = false
        var auto_archive = false
        var source: String? = null
        var is_requesting = false
        /**
         * membersCount is accepted as an alternate key.
         */
        @SerializedName(alternate = ["membersCount"], value = "number_of_members")
        var number_of_members = 0
        var issubgroup = false
        var open_feed = false
        var is_manager = false
        var managers: Array<Any>? = null
        var members: Array<Any>? = null

        var system_labels: Array<String>? = null
        var status: String? = null
        var description: String? = null
        var parent: Community? = null
        var privacy_level: String? = null
        var privacy: String? = null
        var org: String? = null
        var publishable_name: String? = null
        var networkName: String? = null
        var networkId: String? = null


        var communityType: String? = null
        var memberType: String? = null
        override val resourceType: Notification.ResourceType? = null
        var type: String? = null

        var isPlatform = false
        var labelsString: String? = null
        var labelS: Array<String>? = null
        /**
         * Returns the effective name, publishable first, or an empty string, so a list adapter
         * that calls toString never shows "null".
         */
        override fun toString(): String {
            return name ?: ""
        }
    }

    /**
     * These are vals with null initializers, so only deserialization fills them. A missing section
     * or flag stays null, which is distinct from false.
     */
    class CommunityOrProjectPermissions {
        val groups: CommunityOrProjectPermission? = null
        val library: CommunityOrProjectPermission? = null
        val calendar: CommunityOrProjectPermission? = null
        val feed: CommunityOrProjectPermission? = null
    }

    class CommunityOrProjectPermission {
        var view: Boolean? = null
        var create: Boolean? = null
    }

    /**
     * Keeps composer settings as JSON in shared preferences. The getter re-parses on every read,
     * so two reads return separate objects.
     */
    object ComposerSettings {
        val composerSettingsObject: ToplinkComposerSettingsObject?
            get() {
                // A missing key returns null before Gson is invoked.
                val json = App.instance.sharedPrefs.getString("toplinkComposerSettings", null) ?: return null
                return Gson().fromJson<ToplinkComposerSettingsObject>(json, ToplinkComposerSettingsObject::class.java)
            }


        /**
         * Passing null stores the JSON text for null, which the getter then parses back to null.
         */
        fun setComposerSettingsObject(composerSettingsObject: ToplinkComposerSettingsObject?) {
            App.instance.sharedPrefs
                .edit()
                .putString("toplinkComposerSettings", Gson().toJson(composerSettingsObject))
                .apply()
        }
        /**
         * Defaults to true when never set. Any throwable, such as a non-boolean value stored under
         * this key, makes it return false.
         */
        fun getRememberObjectType() = try {
            App.instance.sharedPrefs.getBoolean("toplinkComposerSettingsREmemberObjectType", true)
        } catch (e: Throwable) {
            false
        }

        /**
         * apply() writes to disk asynchronously, but the in-memory preferences hold the new value
         * at once.
         */
        fun setRememberObjectType(value: Boolean) {
            App.instance.sharedPrefs
                .edit()
                .putBoolean("toplinkComposerSettingsREmemberObjectType", value)
                .apply()
        }
    }

    class BilateralAccess {
        var access = false
    }

    class CreateBilateralResponse {
        var sessionSfid: String? = null
    }

    /**
     * Latitude and longitude are kept as the strings delivered; nothing here converts them to
     * numbers.
     */
    class Coordinate() {
        var latitude: String? = null
        var longitude: String? = null
        var visibility: String? = null
    }

    /**
     * A feed post. id, name and the grouping date all come from point, so a Discussion without a
     * point has a null id and name and no group key.
     */
    class Discussion : Object, NewsfeedObject, Notification.Resource {
        var type: String? = null
        var time: Long = 0

        var point: Point? = null
        var parent_point: Discussion? = null
        var parent_container: Container? = null
        var container: Container? = null

        var author: Member? = null
        var attachments: Array<Attachment>? = null
        var number_of_replies: Int = 0
        var latest_replies: Array<Discussion>? = null
        var isPinnedByManager: Boolean? = null

        var reaction: String? = null
        override var resourceType: Notification.ResourceType? = null

        override val id: String?
            get() = point?.id
        override val name: String?
            get() = point?.name

        override val dateStringForFeedGrouping: String? get() {
            // A missing point returns null before any formatting; a point with time 0 still
            // formats.
            val time: Long = point?.time ?: return null
            return try {
                val formatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                // the point's time is in seconds
                formatter.format(Date(time * 1000))
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
        }
        
        /**
         * A marker row, matched by reference because Discussion has no equals override.
         */
        companion object {
            val EMPTY_CONTENT = Discussion()
        }
    }

    /**
     * A search result for a stored document; id and name have private setters, so only
     * deserialization fills them.
     */
    class Document : Object, Search.Document {
        override var id: String? = null
            private set
        override var name: String? = null
            private set

        var created: String? = null
        var authorId: String? = null
        var authorName: String? = null
        var type: String? = null
        var category: String? = null
        var filename: String? = null
        var extension: String? = null
        var updated: String? = null
        var description: String? = null
        var url: String? = null
        var changed: String? = null
    }

    /**
     * Gson maps type by constant name such as "COMMUNITY"; a name matching no constant leaves type
     * null.
     */
    class Engagement {
        enum class Type {
            COMMUNITY,
            PROJECT,
            INITIATIVE,
            TOPIC,
        }

        var type: Type? = null
        var id: String? = null
        var name: String? = null
        var description: String? = null
        var photoURL: String? = null
        var membersCount: Int = 0

        var isManager: Boolean = false
        var isExpert: Boolean = false
        var isCoCurator: Boolean = false
    }

    /**
     * Four lists grouped by kind; each one may be null on its own.
     */
    class Engagements {
        var projects: Array<Engagement>? = null
        var forum_communities: Array<Engagement>? = null
        var insight_areas: Array<Engagement>? = null
        var system_initiatives: Array<Engagement>? = null
    }

    /**
     * Mostly read-only after deserialization; only type and the header string can be set from
     * outside. toCommunityGroup turns an entry into a Community group.
     */
    class EngagementsMineResponse : Object {
        override var id: String? = null
            private set
        override var name: String? = null
            private set
        private var type: String? = null
        var system_labels: Array<String>? = null
            private set
        var issubgroup: Boolean? = null
            private set
        var image_url: String? = null
            private set
        var image_url_lowmem: String? = null
            private set
        var parent: EngagementsMineResponseParent? = null
            private set

        var stringUsedInListHeader: String? = null

        /**
         * Prefers the full image here, the opposite order from Community.imageUrl and
         * Topic.imageUrl.
         */
        fun getImageUrl(): String? {
            return image_url ?: image_url_lowmem
        }

        fun getType(): String? {
            return type
        }

        fun setType(value: String?) {
            type = value
        }

        /**
         * The name goes into publishable_name, so Community.name returns it unless it is blank.
         * Type "community" with issubgroup true makes isGroup true and mixpanelType "Group". Only
         * the full image is copied, so imageUrl falls back to it.
         */
        fun toCommunityGroup() =
            Community().apply {
                id = this@EngagementsMineResponse.id
                publishable_name = this@EngagementsMineResponse.name
                type = "community"
                issubgroup = true
                image_url = this@EngagementsMineResponse.image_url
            }
    }

    class EngagementsMineResponseParent {
        var name: String? = null
            private set
        var status: String? = null
            private set
        var image_url: String? = null
            private set
    }

    open class EventStatistics {
        var numberOfSessions: String? = null
        var numberOfParticipants: String? = null
        var numberOfProjects: String? = null
        var numberOfRecordedSessions: String? = null

        /**
         * True when any of the four counts is present. Only null is checked, so a count of "0"
         * still counts as something to show.
         */
        fun hasSomethingToShow(): Boolean {
            return numberOfSessions != null || numberOfParticipants != null || numberOfProjects != null || numberOfRecordedSessions != null
        }
    }

    /**
     * Concrete BaseEvent for forum and affiliated events. Dates are plain yyyy-MM-dd strings,
     * phase drives the ongoing, future and past checks, and the current user's entry in
     * registrations or opportunities drives the status labels.
     */
    open class Event : BaseEvent(), Container, Search.Document, Notification.Resource {
        companion object {
            const val TYPE_FORUM_EVENT = "Forum Event"
            const val TYPE_AFFILIATED_EVENT = "Affiliated Event"
            const val TYPE_COMMUNITY_MEETING = "Community Meeting"
            const val Level1Event = "Category 1"
            const val Level2Event = "Category 2"
            const val Level3Event = "Category 3"
            const val Level4Event = "Category 4"
            val ENABLED_FOR_PARTICIPANTS_STATUS = "Enabled for participants"
            const val FORMAT_PHYSICAL = "Physical"
            const val FORMAT_VIRTUAL = "Virtual"
            const val FORMAT_HYBRID = "Hybrid"
            val EMPTY_CONTENT = Event()

            /** For an event without registrations: whether the current user's registered events hold it. */
            fun isRegisteredEventIfWeDontHaveRegistrationsObject(eventId: String?): Boolean =
                User.getCurrent()?.registeredEvents?.any { it.id == eventId } == true
        }

        /**
         * Boxed Booleans: they start false but can become null when the payload sends null.
         */
        class AppConfiguration {
            var displayProgrammeDiscovery: Boolean? = false
            var displayParticipantsDiscovery: Boolean? = false
        }

        /**
         * One registration record. Event.registrationStatus picks the entry whose user matches the
         * current user id.
         */
        class Registration {
            companion object {
                const val STATUS_REGISTERED = "Registered"
                const val TYPE_LEGACY = "legacy"
                const val TYPE_OPEN = "open"
            }

            var status: String? = null
            var user: String? = null
        }

        class OpenRegistration {
            companion object {
                const val ACTION_CANCEL = "cancel"
                const val ACTION_REGISTER = "register"
                const val STATUS_CANCELLATION_IN_PROGRESS = "cancellation_in_progress"
                const val STATUS_CANCELLED = "cancelled"
                const val STATUS_NOT_REGISTERED_YET = "not_registered_yet"
                const val STATUS_REGISTERED = "registered"
            }

            var action: String? = null
            var status: String? = null
        }

        /**
         * Matched by user in the same way as Registration; getOpportunityStatus reads its status.
         */
        class Opportunity {
            var status: String? = null
            var user: String? = null
        }

        var description: String? = null
        var status: String? = null
        var startDate: String? = null
        var endDate: String? = null
        var type: String? = null
        var theme: String? = null
        var category: String? = null
        var venue: String? = null
        var country: String? = null
        var location: String? = null
        var url: String? = null
        var reportsRssFeedUrl: String? = null
        var insightAreas: Array<Topic>? = null
        var participants: Array<Member>? = null
        var photoURL: String? = null
        var thumbnailURL: String? = null
        var address: String? = null
        var feedbackFormUrl: String? = null
        var mobileOriginalURL: String? = null
        var mobilePhotoURL: String? = null
        var officialProgrammeName: String? = null
        override var isProgrammeOpen = false
        var opportunities: Array<Opportunity>? = null
        /**
         * Private fallback label returned by getOpportunityStatus when the user's opportunity
         * gives no mapped status.
         */
        private var opportunityStatus: String? = null
        var registrations: Array<Registration>? = null
        override val resourceType: Notification.ResourceType = Notification.ResourceType.Event
        var city: String? = null
        var virtualCongressCenter: Boolean? = null
        var virtualCongressCenterStatus: String? = null
        var appConfiguration: AppConfiguration? = null
        var meetingRequests: MeetingRequestConfiguration? = null
        var bilateralMeetingDuration: String? = null
        var format: String? = null
        var publishParticipants: Boolean? = null
        var publishProgramme: Boolean? = null
        var displayPartners = false
        var shortname: String? = null
        var phase: String? = null
        var vcc: Vcc? = null

        /**
         * Finds the first opportunity whose user equals the current user id, lowercases its status
         * and maps it to a short label: "Closed/Declined" becomes "Declined". An unmapped status,
         * no matching entry or no signed-in user all return the private opportunityStatus field.
         */
        fun getOpportunityStatus(): String? {
            var response: String? = null
            val userId = User.getCurrent()?.id
            if (userId != null) {
                // A null opportunities array is iterated as an empty one.
                for (opportunity in opportunities ?: arrayOf()) {
                    if (opportunity.user == userId) {
                        response = opportunity.status
                        break
                    }
                }
            }
            // Locale.ROOT keeps lowercasing independent of the device language, so the case labels
            // match on every locale.
            return when (response?.lowercase(Locale.ROOT)) {
                "invitation sent" -> "Invited"
                "closed/declined" -> "Declined"
                "closed/cancelled" -> "Cancelled"
                "closed/replaced" -> "Replaced"
                "replacement in progress" -> "Replacing"
                "registration in progress" -> "Registering"
                "closed/registered" -> "Registered"
                "cancellation in progress" -> "Cancelling"
                else -> opportunityStatus
            }
        }

        override val isSession = false

        /**
         * Each phase check is an exact, case-sensitive comparison; a null or unknown phase makes
         * all three return false.
         */
        open fun isOngoing(): Boolean {
            return phase == "live"
        }

        open fun isFuture(): Boolean {
            return phase == "before"
        }

        open fun isPast(): Boolean {
            return phase == "after"
        }

        /**
         * An exact match with "Virtual", the value of FORMAT_VIRTUAL; a "Hybrid" event does not
         * count as virtual.
         */
        override val isVirtual: Boolean
            get() = format == "Virtual"

        override fun city(): String? {
            return city
        }

        /**
         * A case-insensitive match with "Registered"; a null status compares unequal to it, so the
         * result is false.
         */
        override val isRegistered: Boolean
            get() = registrationStatus.equals(Registration.STATUS_REGISTERED, ignoreCase = true)
        /** The registration status, else the opportunity status; null hides the label. */
        val registrationStatusToDisplay: String?
            get() = registrationStatus ?: getOpportunityStatus()
        /**
         * Null when no user is signed in, registrations is null, or no entry belongs to that user;
         * otherwise that entry's status.
         */
        override val registrationStatus: String?
            get() {
                var registrationStatus: String? = null
                val userId = User.getCurrent()?.id
                if (userId != null) {
                    registrations?.firstOrNull { userId == it.user }?.let {
                        registrationStatus = it.status
                    }
                }
                return registrationStatus
            }

        /**
         * Fallback order: photoURL, thumbnailURL, mobilePhotoURL, then mobileOriginalURL.
         */
        override fun photoUrl(): String? {
            return photoURL ?: thumbnailURL ?: mobilePhotoURL ?: mobileOriginalURL
        }

        /**
         * city "Lyon" with country "France" gives "Lyon, France"; either one alone is returned as
         * is, and neither gives null.
         */
        val cityAndCountryToDisplay: String?
            get() {
                if (country != null && city != null) {
                    return "$city, $country"
                }
                if (city != null) {
                    return city
                }
                return if (country != null) country else null
            }

        /**
         * Only the leading yyyy-MM-dd is read, because parse(String) ignores trailing text; the
         * result is midnight in the device zone. A null or malformed string throws, is logged, and
         * yields null.
         */
        override fun startDate(): Date? {
            return try {
                SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale).parse(startDate)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
        }

        override fun endDate(): Date? {
            return try {
                SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale).parse(endDate)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
        }

        override val mixpanelType: String get() {
            return "Event"
        }

        override val typeAlsoUsedForCiEndpoint: String get() {
            return "event"
        }

        /**
         * Uses englishName, which itself falls back to name; an empty string when both are null.
         */
        override fun toString(): String {
            return englishName ?: ""
        }

        fun canSwitchToEventMode(): Boolean {
            return true
        }

        /**
         * Unlike cityAndCountryToDisplay, a country alone is not shown: without a city the
         * free-text location is returned, or null.
         */
        val locationToDisplayInAffiliated: String?
            get() {
                if (city != null && country != null) return "$city, $country"
                return if (city != null) city else if (location != null) location else null
            }
    }

    /**
     * One search filter: a key, the chosen value and the values the server offers. The companion
     * dictionaries translate keys into server parameter names and keys or values into labels, and
     * the getters below combine them with the first-level flag that marks the object-type filter.
     */
    class FilterModelWithEverything {
        var keyWhichIsFilterCriteria: String? = null
        var valueToBeSentToTheServer: String? = null
        var isFirstLevelFilter: Boolean = false
        var possibleValues: ArrayList<Toplink.PossibleValueFilterObject>? = null

        var hardcodedDisplayKey: String? = null
        var position: Int? = null

        // The values of all the possible values that this filter can have
        fun possibleValuesAsStringsOnly(): ArrayList<String> {
            val possibleValueAsStringsToBeReturned: ArrayList<String> = ArrayList<String>()

            // Null and blank values are dropped before sorting, and duplicates are kept. Example:
            // ["b", null, " ", "A"] gives ["A", "b"].
            val filtervaluesAsStrings = possibleValues?.map { it.value }
            filtervaluesAsStrings?.filter {it != null}?.filter {it!!.isNotBlank()}?.forEach {
                possibleValueAsStringsToBeReturned.add(it!!)
            }

            // Sort the values alphabetically, ignoring case
            val filterComparator = object : Comparator<String> {
                override fun compare(o1: String, o2: String): Int {
                    return o1.compareTo(o2, ignoreCase = true)
                }
            }
            possibleValueAsStringsToBeReturned.sortWith(filterComparator)

            return possibleValueAsStringsToBeReturned
        }

        companion object {

            /**
             * A single instance shared across the process; any change made through it is seen by
             * every reader.
             */
            val FILTERS_VERTICAL_CURRENTLY_APPLIED = FilterModelWithEverything()
            /**
             * Maps a filter key to the parameter name sent for event searches. Keys not listed are
             * sent unchanged by keyToBeSentToTheServerForEventSearch.
             */
            val FILTERS_SERVER_DICTIONARY: MutableMap<String, String> = HashMap()
            /**
             * Maps keys and values to labels. A few keys are put twice and HashMap keeps the later
             * put, so "project" shows "Initiatives" and "community" shows "Community".
             */
            val FILTERS_DISPLAY_DICTIONARY: MutableMap<String, String> = HashMap()

            val communitiesName: String = "communities"
            val projectInsightsName: String = "projectInsights"
            val expertiseName: String = "memberInsights"
            val needsName: String = "needs"
            val participantNames: String = "memberLetters"

            val formatsName: String = "formats"
            val locationsName: String = "locations"
            val programmesName: String = "programmes"
            val sessionThemesName: String = "sessionThemes"
            val webcastAvailableName: String = "webcastAvailable"
            val sessionInsightsName: String = "sessionInsights"
            val signupRequiredName: String = "signupRequired"
            val inPersonName: String = "inPerson"
            val platformsName: String = "platforms"
            val initiativesName: String = "sessionInitiatives"
            val topicsName: String = "insightArea"
            val regionsName: String = "regions"
            val countriesName: String = "countries"
            val ownersName: String = "owners"
            val projectsName: String = "projects"
            val memberIndustries: String = "memberIndustries"
            val organizationsName: String = "organizations"
            val listingCategoriesName: String = "listingCategories"
            val tracksName: String = "tracks"
            val speakersName: String = "speakers"

            val forumProjectsName = "forumProjects"

            /**
             * These constants hold the same literals that several getters below write out
             * directly, so the two stay in step only by hand.
             */
            const val TYPES_IN_RESULTS_KEY = "typesInResults"
            const val KEY_SERVER_OBJECT_TYPE = "objectType"
            const val TYPE_FILTER_STRING_KEY = "Type"
            const val ANY_FILTER_VALUE = "Any"

            /**
             * Fills both maps once, when the companion is first initialized.
             */
            init {

                FILTERS_SERVER_DICTIONARY.put("memberIndustries", "industry")
                FILTERS_SERVER_DICTIONARY.put("countries", "country")
                FILTERS_SERVER_DICTIONARY.put("communities", "community")
                FILTERS_SERVER_DICTIONARY.put("memberLetters", "letters")
                FILTERS_SERVER_DICTIONARY.put("memberInsights", "insight")
                FILTERS_SERVER_DICTIONARY.put("projects", "project")
                FILTERS_SERVER_DICTIONARY.put("regions", "region")

                FILTERS_SERVER_DICTIONARY.put("organizationIndustries", "industry")
                FILTERS_SERVER_DICTIONARY.put("organizationLetters", "letters")

                FILTERS_SERVER_DICTIONARY.put("tracks", "track")
                FILTERS_SERVER_DICTIONARY.put("programmes", "programme")
                FILTERS_SERVER_DICTIONARY.put("hours", "hour")
                FILTERS_SERVER_DICTIONARY.put("formats", "sessionFormat")
                FILTERS_SERVER_DICTIONARY.put("dates", "day")
                FILTERS_SERVER_DICTIONARY.put("sessionInsights", "insight")

                FILTERS_SERVER_DICTIONARY.put("webcastAvailable", "webcast")
                FILTERS_SERVER_DICTIONARY.put("formattedDates", "date")
                FILTERS_SERVER_DICTIONARY.put("sessionThemes", "themes")
                FILTERS_SERVER_DICTIONARY.put("locations", "location")

                FILTERS_DISPLAY_DICTIONARY.put("recordTypes", "Type")
                FILTERS_DISPLAY_DICTIONARY.put("companies", "Companies")
                FILTERS_DISPLAY_DICTIONARY.put("projects", "Initiative")
                FILTERS_DISPLAY_DICTIONARY.put("project", "Initiative")
                FILTERS_DISPLAY_DICTIONARY.put("cities", "Cities")
                FILTERS_DISPLAY_DICTIONARY.put("subcommunities", "Subcommunities")
                FILTERS_DISPLAY_DICTIONARY.put("countries", "Country")
                FILTERS_DISPLAY_DICTIONARY.put("country", "Country")
                FILTERS_DISPLAY_DICTIONARY.put("locations", "Location")
                FILTERS_DISPLAY_DICTIONARY.put("memberIndustries", "Industry")
                FILTERS_DISPLAY_DICTIONARY.put("nationalities", "Nationalities")
                FILTERS_DISPLAY_DICTIONARY.put("memberLetters", "Names")
                FILTERS_DISPLAY_DICTIONARY.put("memberInsights", "Expertise")
                FILTERS_DISPLAY_DICTIONARY.put("events", "Events")
                FILTERS_DISPLAY_DICTIONARY.put("member", "People")
                FILTERS_DISPLAY_DICTIONARY.put("community", "Communities")
                FILTERS_DISPLAY_DICTIONARY.put("article", "Articles")
                FILTERS_DISPLAY_DICTIONARY.put("document", "Documents")
                FILTERS_DISPLAY_DICTIONARY.put("event", "Events")
                FILTERS_DISPLAY_DICTIONARY.put("insightArea", "Topics")
                FILTERS_DISPLAY_DICTIONARY.put("organization", "Organizations")
                FILTERS_DISPLAY_DICTIONARY.put("project", "Initiatives")
                FILTERS_DISPLAY_DICTIONARY.put("session", "Sessions")
                FILTERS_DISPLAY_DICTIONARY.put("owners", "Owners")
                FILTERS_DISPLAY_DICTIONARY.put("phases", "Phases")
                FILTERS_DISPLAY_DICTIONARY.put("listingCategories", "Listing Categories")
                FILTERS_DISPLAY_DICTIONARY.put("categories", "Categories")
                FILTERS_DISPLAY_DICTIONARY.put("communities", "Community")
                FILTERS_DISPLAY_DICTIONARY.put("community", "Community")
                FILTERS_DISPLAY_DICTIONARY.put("organizations", "Organizations")
                FILTERS_DISPLAY_DICTIONARY.put("needs", "Initiative Need")
                FILTERS_DISPLAY_DICTIONARY.put("projectInsights", "Impact Area")
                FILTERS_DISPLAY_DICTIONARY.put("regions", "Region")
                FILTERS_DISPLAY_DICTIONARY.put("region", "Region")

                FILTERS_DISPLAY_DICTIONARY.put("organizationIndustries", "Industry")
                FILTERS_DISPLAY_DICTIONARY.put("organizationLetters", "Names")

                FILTERS_DISPLAY_DICTIONARY.put("tracks", "Tracks")
                FILTERS_DISPLAY_DICTIONARY.put("programmes", "Programme")
                FILTERS_DISPLAY_DICTIONARY.put("hours", "Hours")
                FILTERS_DISPLAY_DICTIONARY.put("dates", "Dates")
                FILTERS_DISPLAY_DICTIONARY.put("sessionInsights", "Topic")
                FILTERS_DISPLAY_DICTIONARY.put("formats", "Format")

                FILTERS_DISPLAY_DICTIONARY.put("forumProjects","Forum Initiative")

                // Gives boolean values the labels Yes and No; displayValue detects those labels
                // and puts the filter's key in front.
                FILTERS_DISPLAY_DICTIONARY.put("true", "Yes")
                FILTERS_DISPLAY_DICTIONARY.put("false", "No")

                FILTERS_DISPLAY_DICTIONARY.put("signupRequired", "Sign-up")
                FILTERS_DISPLAY_DICTIONARY.put("webcastAvailable", "Webcast")
                FILTERS_DISPLAY_DICTIONARY.put("formattedDates", "Dates")
                FILTERS_DISPLAY_DICTIONARY.put("platforms", "Platform")
                FILTERS_DISPLAY_DICTIONARY.put("inPerson", "Physical attendance")
                FILTERS_DISPLAY_DICTIONARY.put("platform", "Platform")
                FILTERS_DISPLAY_DICTIONARY.put("affiliated", "Partner organized")
                FILTERS_DISPLAY_DICTIONARY.put("sessionThemes", "Theme")

                FILTERS_DISPLAY_DICTIONARY.put("spouseAllowed", "Accessible to Spouse")
                FILTERS_DISPLAY_DICTIONARY.put("pressAllowed", "Accessible to Press")
                FILTERS_DISPLAY_DICTIONARY.put("publishedSince", "Published since")
            }

        }

        /**
         * For the first-level filter this is always "objectType"; otherwise the dictionary name,
         * or the raw key when none is listed. Example: "countries" becomes "country", while
         * "owners" stays "owners".
         */
        val keyToBeSentToTheServerForEventSearch: String? get() {
            if (isFirstLevelFilter) {
                return "objectType"
            } else {
                val keyFromDictionaryOrDefault = FILTERS_SERVER_DICTIONARY[keyWhichIsFilterCriteria] ?: keyWhichIsFilterCriteria
                return keyFromDictionaryOrDefault
            }
        }

        /**
         * Same choice as the event-search key but without the dictionary translation.
         */
        val keyToBeSentToTheServer: String? get() {
            return if (isFirstLevelFilter) "objectType" else keyWhichIsFilterCriteria
        }

        /**
         * hardcodedDisplayKey wins, then the dictionary label, then the raw key; for example
         * "memberInsights" shows "Expertise".
         */
        private val displayKey: String?
            get() {
                var suggestedDisplayKey = hardcodedDisplayKey
                if (suggestedDisplayKey == null) {
                    suggestedDisplayKey = FILTERS_DISPLAY_DICTIONARY[keyWhichIsFilterCriteria] ?: keyWhichIsFilterCriteria
                }

                return suggestedDisplayKey
            }

        /**
         * First-level filters are always labelled "Type", whatever their key.
         */
        val displayKeyForVerticalFilters: String? get() {
            return if (isFirstLevelFilter) "Type" else displayKey
        }

        val displayValue: String? get() {
            // If it's a first level filter ... then we display the value of the selected single value it has.
            if (isFirstLevelFilter
                    && possibleValues != null
                    && !possibleValues!!.isEmpty()) {

                // The value of the selected only possible value, made human readable
                // when the dictionary knows it.
                val keyWhichIsToBeUsedToDisplay: String? = possibleValues?.getOrNull(0)?.value

                // The first possible value is looked up: "session" shows "Sessions", and an
                // unlisted value is shown as is.
                val displayText = FILTERS_DISPLAY_DICTIONARY[keyWhichIsToBeUsedToDisplay]
                val valueToReturn = displayText ?: possibleValues?.getOrNull(0)?.value

                return valueToReturn
            }

            val valueToBeSentToTheServerStrict = valueToBeSentToTheServer

            // Outside the first-level case the chosen value is translated. Example: value "true"
            // on key "webcastAvailable" gives "Webcast: Yes".
            val displayText = FILTERS_DISPLAY_DICTIONARY[valueToBeSentToTheServerStrict]

            // For a yes/no value, show the key together with the value
            if (valueToBeSentToTheServerStrict != null
                    && displayText != null
                    && arrayOf("Yes", "No", "true", "false", "YES", "NO").contains(displayText)) {

                return displayKey + ": " + displayText
            }

            // A non-boolean label is returned alone; with no label the raw value is shown, and
            // with no value at all the key's label, so an unset filter shows its own name.
            val resultFromDico = FILTERS_DISPLAY_DICTIONARY[valueToBeSentToTheServerStrict]
            if (resultFromDico != null) return resultFromDico

            if (valueToBeSentToTheServerStrict != null) return valueToBeSentToTheServerStrict

            return displayKey
        }

        /**
         * The first possible value for a first-level filter, else null; it is also null when the
         * list is null or empty.
         */
        val appropriateSelectedValueToBeSetWhenSelectedFirstLevelFilter: String? get() {
            if (isFirstLevelFilter) {
                return possibleValues?.getOrNull(0)?.value
            }
            return null
        }

        /**
         * Unlike displayValue, this ignores the first-level case and the Yes/No prefix; an unset
         * value shows "Any".
         */
        val displayValueForVerticalFilters: String get() {
            val displayText = FILTERS_DISPLAY_DICTIONARY[valueToBeSentToTheServer]
            val valueToReturn = displayText ?: valueToBeSentToTheServer
            return valueToReturn ?: "Any"
        }

        /**
         * Two non-first-level filters match on key alone, whatever their values. Two first-level
         * filters match on displayValue, and a first-level filter never matches a non-first-level
         * one. TextUtils.equals treats two nulls as equal.
         */
        fun isEqualToFilter(toFilter: FilterModelWithEverything): Boolean {
            return (this.keyWhichIsFilterCriteria == toFilter.keyWhichIsFilterCriteria &&
                    !this.isFirstLevelFilter && !toFilter.isFirstLevelFilter) ||
                    (this.isFirstLevelFilter && toFilter.isFirstLevelFilter &&
                            TextUtils.equals(this.displayValue, toFilter.displayValue))
        }

        /**
         * True when any possible value is "true" or "false" and its docCount parses to a positive
         * integer. Counts of "0", blank text or non-numeric text do not make it a switch.
         */
        val isASwitchFilter: Boolean get() {
            if (possibleValues != null) {
                for (possibleValue in possibleValues!!) {
                    if (possibleValue.value == "true" || possibleValue.value == "false") {

                        if (possibleValue.docCount != null) {

                            val docCount = possibleValue.docCount
                            if (docCount != null && docCount.length > 0) {
                                try {
                                    val docCountAsInt = docCount.toIntOrNull()
                                    if (docCountAsInt != null && docCountAsInt > 0) {
                                        return true
                                    }
                                } catch (e: Throwable) {
                                    Utils.printStackTrace(e)
                                }
                            }
                        }
                    }
                }
                return false
            } else {
                return false
            }
        }

        /**
         * True only when the single possible value is "false"; two values, or a single "true",
         * give false.
         */
        val isAOneValueFalseFilterAndShouldNotBeDisplayed: Boolean get() {
            if (possibleValues != null && possibleValues!!.size == 1) {
                if ("false" == this.possibleValues?.first()?.value) {
                    return true
                }
            }
            return false
        }

        /**
         * Copies key, value and flag, and fills a fresh list with the same
         * PossibleValueFilterObject instances. Adding or removing entries later does not affect
         * the other filter, but edits to a shared entry do. hardcodedDisplayKey and position are
         * not copied.
         */
        fun copyFromFilter(fromFilter: FilterModelWithEverything) {
            this.keyWhichIsFilterCriteria = fromFilter.keyWhichIsFilterCriteria
            this.valueToBeSentToTheServer = fromFilter.valueToBeSentToTheServer
            this.isFirstLevelFilter = fromFilter.isFirstLevelFilter
            this.possibleValues = ArrayList()
            fromFilter.possibleValues?.let { this.possibleValues?.addAll(it) }
        }

        /**
         * Takes key, value and flag from the first element, then clears the list and appends every
         * element's possible values in order, the first element's included. Example: filters
         * holding [a] and [b, c] give [a, b, c]. A null or empty array only clears the current
         * list.
         */
        fun mergeFromFirstLevelFiltersArray(array: ArrayList<FilterModelWithEverything>?) {
            if (array != null && !array.isEmpty()) this.copyFromFilter(array[0])
            possibleValues?.clear()
            array?.forEach {
                val possibleValues = it.possibleValues

                possibleValues?.apply {
                    this@FilterModelWithEverything.possibleValues?.addAll(possibleValues)
                }
            }
        }

    }

    /**
     * Three distinct Discussion markers used as special feed rows; they are matched by reference
     * because Discussion has no equals override.
     */
    interface FeedObjects {
        companion object {
            val PROGRESS = Discussion()
            val BE_THE_FIRST_TO_REPLY = Discussion()
            val EVENT_CARD = Discussion()
        }
    }

    /**
     * docCount is kept as text; isASwitchFilter parses it to an int when needed.
     */
    class PossibleValueFilterObject {
        var value: String? = null
        var docCount: String? = null
    }

    /**
     * A person record read from several payload styles. Alternate SerializedName values accept
     * snake_case or camelCase keys, and name, organizationName and englishFullName fall back to
     * other fields when read.
     */
    open class Member : Object, Search.Document, Notification.Resource {
        override var id: String? = null
        /**
         * Reads return full_name, which is why the map constructor assigns full_name as well as
         * name.
         */
        override var name: String? = null
            get() = full_name
            set(value) {
                field = value
            }
        @SerializedName(value = "full_name", alternate = ["fullName"])
        var full_name: String? = null
        var bio: String? = null
        @SerializedName(value = "first_name", alternate = ["firstName"])
        var first_name: String? = null
        @SerializedName(value = "last_name", alternate = ["lastName"])
        var last_name: String? = null
        @SerializedName(value = "thumbnail_url", alternate = ["thumbnailUrl"])
        var thumbnail_url: String? = null
        @SerializedName(value = "photo_url", alternate = ["photoUrl"])
        var photo_url: String? = null
        var profile: String? = null
        var position: String? = null
        var organisation: String? = null
        private var primary_position: String? = null
        var primaryOrganisation: String? = null
        var status: String? = null
        var email: String? = null
        var mobilePhone: String? = null
        var languages: Array<String>? = null
        var chatterid: String? = null
        var last_updated: Long = 0
        var onboard_time: Long = 0
        var skeleton: String? = null
        var organizationCountry: String? = null
        var organizationId: String? = null
        /**
         * Falls back to primaryOrganisation, then to organisation.
         */
        var organizationName: String? = null
            get() = field ?: primaryOrganisation ?: organisation
        var nrOfSessions: Int? = null
        var topLevelOrganizationId: String? = null
        var funky_id: String? = null
        var worker_finished: String? = null
        /**
         * Falls back to name, which in turn reads full_name.
         */
        var englishFullName: String? = null
            get() = field ?: name
        override var resourceType: Notification.ResourceType? = null
        private var positionTitle: String? = null

        constructor()

        /**
         * Builds a member from one filter bucket map: "key" holds the name and "doc_count" the
         * session count. A non-numeric doc_count makes toInt throw NumberFormatException.
         */
        constructor(filterValue: HashMap<String, String>) {
            id = filterValue["id"]
            name = filterValue["key"]
            full_name = filterValue["key"]
            organizationId = filterValue["organization_id"]
            organizationName = filterValue["organization_name"]
            positionTitle = filterValue["position_title"]
            photo_url = filterValue["photo_url"]
            nrOfSessions = filterValue["doc_count"]?.toInt()
        }

        open fun positionTitle(): String? {
            return positionTitle ?: primary_position
        }

        /**
         * Returns photo_url when it is present, otherwise thumbnail_url.
         */
        val photoUrlToDisplay: String?
            get() {
                return if (photo_url != null || photo_url != null) photo_url else thumbnail_url
            }

        /**
         * Marker instances for empty and loading states, matched by reference.
         */
        companion object {
            val EMPTY_CONTENT = Member()
            val PROGRESS = Member()
        }
    }

    /**
     * id and name are vals with null initializers, so only Gson's reflective field writes give
     * them values.
     */
    class KeyIssue : Container, Search.Document {
        override val id: String? = null
        override val name: String? = null
        var description: String? = null
        var parentTopic: Topic? = null
        var following: Boolean = false
        @SerializedName(value = "image_url", alternate = ["photoUrl"])
        var image_url: String? = null
        var subtitle: String? = null
        override val mixpanelType = "Key issue"
        override val typeAlsoUsedForCiEndpoint = "taxonomy"
    }

    class Mention : Object {
        override val id: String? = null
        override val name: String? = null
        var position: String? = null
        var organisation: String? = null
        var thumbnail_url: String? = null
        var issubgroup: Boolean = false
        var type: String? = null
    }

    /**
     * total_length is stored apart from the comments list, so the two can differ.
     */
    class Comment(
            var total_length: Int = 0,
            var comments: ArrayList<CommentData>? = null
    ) {
        class CommentData (
                var created: String? = null,
                var to: Member? = null,
                var from: Member? = null,
                var text: String? = null
        )
    }

    /**
     * A data class: equality and hashCode use name, header_image_url and schedule, and id,
     * declared in the body, is left out. Each schedule entry maps a key to the sessions under it.
     */
    data class Program(
            override val name: String?,
            @SerializedName(value = "header_image_url", alternate = ["headerImageUrl"])
            val header_image_url: String?,
            val schedule: ArrayList<Map<String, Array<Session>>>
    ) : Object {
        override val id: String? = null
    }

    class Logistic {
        var title: String? = null
        var text: String? = null
        var event: String? = null
        var maps: String? = null
        var targetedPlatform: String? = null
        var sort: Float = 0.0f

        companion object {
            val EMPTY_CONTENT = Logistic()
        }
    }

    /**
     * Its nested Document is a separate class from Toplink.Document and has no id.
     */
    class Library {
        var data: ArrayList<Document>? = null

        class Document {
            var url: String? = null
            var type: String? = null
            var extension: String? = null
            var title: String? = null
            var description: String? = null
            var category: String? = null
            var created: String? = null
            var changed: String? = null
        }

        companion object {
            val EMPTY_CONTENT = Library()
        }
    }

    /**
     * A data class wrapping the parsed feed list; ParseType holds the int codes for the feed
     * variants.
     */
    data class Newsfeed(val contentList: ArrayList<NewsfeedObject>? = null) {
        object ParseType {
            const val For_You = 0
            const val Session = 1
            const val Global = 2
            const val Favorites = 3
            const val Global_Anonymous = 4
        }
    }

    /**
     * Feed items expose a day key used to group them. The two companion objects are anonymous
     * marker rows with all-null values, told apart by reference.
     */
    interface NewsfeedObject : Object {
        val dateStringForFeedGrouping: String?

        companion object {
            val EMPTY_CONTENT: NewsfeedObject = object : NewsfeedObject {
                override val dateStringForFeedGrouping: String? = null
                override val id: String? = null
                override val name: String? = null
            }
            val NOT_AVAILABLE_FOR_YOU_FEED: NewsfeedObject = object : NewsfeedObject {
                override val dateStringForFeedGrouping: String? = null
                override val id: String? = null
                override val name: String? = null
            }
        }
    }

    /**
     * name maps onto text in both directions, so setting either one changes the same value.
     * resource is typed as an interface, so reading it needs the registered ResourceDeserializer
     * used in Notifications.load.
     */
    class Notification : Object {
        override var id: String? = null
        override var name: String?
            get() = text
            set(value) {
                text = value
            }
        var text: String? = null
        var acknowledged: Boolean = false
        var seen: Boolean = false
        var to: Member? = null
        var from: Member? = null
        var actionType: String? = null
        var actions: Array<String>? = null
        var resourceType: ResourceType? = null
        var resource: Resource? = null
        var creationDate: String? = null
        var source: String? = null
        var aggregators: Array<Member>? = null

        interface Resource : Object {
            val resourceType: ResourceType?
        }

        enum class ActionType {
            Comment, Reaction, Mention, Manager, Featured, AddedToGroup, RequestedAccessToGroup, Like, Follow
        }

        /**
         * Gson maps these by constant name; a string matching none of them deserializes to null
         * rather than Unknown.
         */
        enum class ResourceType {
            Point, User, Community, Session, Bilateral, Event, Engagement, Unknown, SessionList
        }
    }

    /**
     * An in-memory list mirrored into shared preferences under one key. load does nothing once the
     * list is non-null, so set and clear are what change it after that.
     */
    object Notifications {
        var all: ArrayList<Notification>? = null
            private set

        fun load() {
            if (all == null) {
                val json = App.instance.sharedPrefs.getString("toplinkNotifications", null)
                // Adapters are registered for Container and Notification.Resource, which are
                // interfaces, and for Point.Content, whose body is interface-typed, so Gson can
                // build concrete objects for those fields. With nothing stored, the JSON is null
                // and all stays null.
                all = GsonBuilder()
                    .registerTypeAdapter(Container::class.java, ToplinkNewsfeedParser.ContainerDeserializer())
                    .registerTypeAdapter(Notification.Resource::class.java, ToplinkNotificationParser.ResourceDeserializer())
                    .registerTypeAdapter(Point.Content::class.java, ToplinkNewsfeedParser.PointContentDeserializer())
                    .create().fromJson(json, object : TypeToken<ArrayList<Notification>>() {}.type)
            }
        }

        /**
         * Copies the array into a new list and persists it straight away.
         */
        fun set(newNotifications: Array<Notification>) {
            all = ArrayList(newNotifications.toMutableList())
            save()
        }

        fun save() {
            App.instance.sharedPrefs.edit().putString("toplinkNotifications", Gson().toJson(all)).apply()
        }

        /**
         * Empties the list in place and saves an empty JSON array. If the list was never loaded
         * and is still null, nothing is changed or written.
         */
        fun clear() {
            all?.let {
                it.clear()
                save()
            }
        }
    }

    data class Bilateral(
            override var id: String? = null,
            override var name: String? = null,
            var message: String? = null,
            var date: String? = null,
            var status: String? = null,
            var duration: String? = null,
            var format: String? = null,
            var contact: Member? = null,
            var requestor: Member? = null,
            var requestDate: String? = null
    ) : Object, Notification.Resource {
        override val resourceType = Notification.ResourceType.Bilateral
    }

    class Flag {
        var targetId: String? = null
        var objectType: String? = null
        var flagType: String? = null

        companion object {
            const val TYPE_ACCOUNT = "account"
            const val TYPE_EVENT = "event"
            const val TYPE_FORUMCOMMUNITY = "forumCommunity"
            const val TYPE_PROJECT = "project"
            const val TYPE_SESSION = "session"
            const val TYPE_TOPIC = "topic"
        }
    }

    class MeetingRequestConfiguration {
        var bilateralMeetingDuration: String? = null
        var bilateralToolOpened: Boolean? = null
        var formats: Array<String>? = null

        companion object {
            const val BILATERAL_FORMAT_TYPE_PHYSICAL = "Physical"
            const val BILATERAL_FORMAT_TYPE_VIRTUAL = "Virtual"
        }
    }

    /**
     * name is the point text. id has a null initializer and is filled only by deserialization.
     * time is in seconds, as Discussion's grouping code treats it.
     */
    class Point : Object {
        constructor()

        override val name: String?
            get() = point

        override val id: String? = null
        var point: String? = null
        var system: Boolean = false
        var featured: Boolean = false
        var likes: Int = 0
        var liked: Boolean = false
        var elaboration: String? = null

        var time: Long = 0
        var last_activity: Long = 0

        var mentions: Array<Mention>? = null
        var link: String?=null       // optional
        var author: Member?=null     // optional
        var content: Array<Content>? =null

        /**
         * body is typed as the Toplink Object interface, which is why Notifications.load registers
         * a custom deserializer for Content; mime_type names the body's kind, such as
         * MIME_TYPE_PROJECT.
         */
        class Content {
            var mime_type: String? = null
            var body: Object? = null

            companion object {
                const val MIME_TYPE_PROJECT = "toplink/project"
                const val MIME_TYPE_SESSION = "toplink/session"
            }
        }
    }

    /**
     * Base for id-keyed caches persisted as one JSON map under key; an optional second key records
     * the save time in milliseconds. Subclasses supply the map's Type, because type erasure hides
     * T from Gson at runtime.
     */
    abstract class Objects <T : Object> (private val key: String, private val cachingTimeKey: String? = null) {
        var all: LinkedHashMap<String, T>
            private set
        /**
         * Must describe LinkedHashMap<String, T>; load passes it to Gson to rebuild the map.
         */
        protected abstract fun getType(): java.lang.reflect.Type

        init {
            all = LinkedHashMap<String,T>()
        }

        /**
         * A null id simply finds no entry and returns null.
         */
        operator fun get(id: String?) = all[id]

        /**
         * Replaces the whole map. Entries without an id are skipped, and a later element with the
         * same id overwrites the earlier one but keeps its first position. A null array clears the
         * cache and saves an empty map.
         */
        fun set(array: Array<T>?) {
            // Clearing, filling and saving run while holding the map's monitor, so two set calls
            // on the same map do not interleave.
            synchronized<Unit>(all) {
                all.clear()
                if (array != null) array.forEach {
                    it.id?.also { id -> all[id] = it }
                }
                save()
            }
        }

        /**
         * Replaces the map with the stored one when present; with nothing stored, the current map
         * is kept. The LinkedHashMap Type makes Gson rebuild the entries in their saved order.
         */
        fun load() {
            val str = App.instance.sharedPrefs.getString(key, null)

            if (str != null) all = Gson().fromJson(str, getType())

        }

        /**
         * Both writes use apply(), so they reach disk asynchronously; the save time is stored as a
         * decimal string, not a long.
         */
        private fun save() {
            App.instance.sharedPrefs.
                    edit()
                    .putString(key, Gson().toJson(all))
                    .apply()

            if (cachingTimeKey!=null)
                App.instance.sharedPrefs.edit().putString(cachingTimeKey, System.currentTimeMillis().toString()).apply()
        }
    }

    /**
     * type and organizationProfile also accept the organizationType and profile keys. The three
     * companion instances are markers told apart by reference.
     */
    class Organization : Object, Search.Document {
        override val id: String? = null
        override val name: String? = null
        @SerializedName(value = "type", alternate = arrayOf("organizationType"))
        var type: String? = null
        var website: String? = null
        var country: String? = null
        var city: String? = null
        var address: String? = null
        var state: String? = null
        var email: String? = null
        var phone: String? = null
        var thumbnailUrl: String? = null
        var photoUrl: String? = null
        var mainIndustrySector: Sector? = null
        @SerializedName(value = "organizationProfile", alternate = arrayOf("profile"))
        var organizationProfile: String? = null

        var members: Array<Member>? = null
        var isExpanded = false

        class Sector : Object {
            override val name: String? = null
            override val id: String? = null
        }

        companion object {
            val ProjectBy = Organization()
            val PublicOrganizations = Organization()
            val PrivateOrganizations = Organization()
        }
    }

    /**
     * Cache with its own data key and a save-time key; the map Type is built once and reused.
     */
    object Platforms : Objects<Platform>("toplinkPlatforms", "toplinkPlatformsTime") {
        private val type = object : TypeToken<LinkedHashMap<String, Platform>>() {}.type

        override fun getType(): java.lang.reflect.Type {
            return type
        }
    }

    class Platform : Object {
        override val id: String? = null
        override val name: String? = null
        var shortName: String? = null
        var description: String? = null
        var toplinkStatus: String? = null
        var isMember: Boolean = false
        var isManager: Boolean = false
        var customMapId:String? = null
        var thumbnailUrl: String? = null
        var photoUrl: String? = null
        var numberOfProjects = 0
        var numberOfMembers = 0
        var numberOfOrganizations = 0

        /**
         * A null, empty or whitespace-only shortName falls back to name.
         */
        val shortNameToDisplay: String?
            get() {
                val str = shortName
                return if (!str.isNullOrBlank()) str else name
            }
    }

    class PrimaryPosition : Object {
        override val id: String? = null
        override val name: String? = null
    }

    class OpenFeedResponse {
        var open_feed: Boolean = false
        var is_member: Boolean = false
        var is_manager: Boolean = false
    }

    /**
     * A Container with fixed labels; several display getters below join names from related arrays.
     */
    class Project : Object, Container, Search.Document {
        override var id: String? = null
        override var name: String? = null
        var title: String? = null
        var executiveSummary: String? = null
        var goals: String? = null
        var membersCount: Int = 0
        var startDate: String? = null
        var endDate: String? = null
        var photoUrl: String? = null
        var thumbnailUrl: String? = null
        var type: String? = null
        var subtype: String? = null
        var status: String? = null
        var nrOfSessions: Int? = null
        @SerializedName(value = "image_url", alternate = arrayOf("imageUrl"))
        var image_url: String? = null
        var countries: Array<String>? = null
        var insightAreas: Array<Topic>? = null
        var isForumProject: Boolean = false
        var isManager: Boolean = false
        var projectBy: Array<ProjectOrganiser>? = null
        var recordType: String? = null
        var organizers: String? = null
        var url: String? = null


        /**
         * "key" fills both name and title; a non-numeric doc_count makes toInt throw.
         */
        constructor(filterValue: HashMap<String, String>) {
            this.id = filterValue["id"]
            this.name = filterValue["key"]
            this.title = filterValue["key"]
            this.photoUrl= filterValue["photo_url"]
            this.nrOfSessions = filterValue["doc_count"]?.toInt()
        }

        constructor()

        /**
         * Order: image_url, then photoUrl, then thumbnailUrl.
         */
        val photoUrlToLoadIfAny: String? get() = image_url ?: photoUrl ?: thumbnailUrl

        override val mixpanelType: String
            get() = "Project"

        override val typeAlsoUsedForCiEndpoint: String
            get() = "project"

        val displayName: String? get() = title ?: name

        /**
         * Organiser names joined with ", ", skipping null names. Null when projectBy is null, and
         * an empty string when it is empty.
         */
        val subtitle1: String?
            get() = projectBy?.mapNotNull {
                it.name
            }?.joinToString()

        val subtitle2: String?
            get() = insightAreas?.mapNotNull {
                it.name
            }?.joinToString()

        /**
         * Same names as subtitle2 but separated by " • ", so two areas give "A • B".
         */
        val subtitle2WithBullets: String?
            get() = insightAreas?.mapNotNull {
                it.name
            }?.joinToString(separator = " • ")

        /**
         * Singular only for exactly 1, so 0 gives "0 members".
         */
        val memberStringToDisplay: String
            get() = if (membersCount == 1) "$membersCount member" else "$membersCount members"

        companion object {
            val EMPTY_CONTENT = Project()
        }

    }

    class ProjectOrganiser : Object {
        override val id: String? = null
        override val name: String? = null
        var organiserType: String? = null
    }

    /**
     * An offer to help a project. status defaults to an empty string, which equals
     * STATUS_TYPE_MISSING, and comparatorOffers orders lists of these.
     */
    class ProjectEngagement : Notification.Resource {
        override var id: String? = null
            private set
        override var name: String? = null
            private set
        var category: String? = null
        var contributor: ProjectEngagementContributor? = null
        var description: String? = null
        var status: String = ""
        var contact: Member? = null
        var createdAt: String? = null

        /** The date an offer shows: when it was made. */
        fun getDisplayableEngagementDate(): Date =
            SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", LocaleUtils.locale).parse(createdAt)
        var isContactOrganizer = false
        var displayModelForContributor = false
        var project: Project? = null
        override val resourceType: Notification.ResourceType = Notification.ResourceType.Engagement

        companion object {
            const val STATUS_TYPE_CONFIRMED = "Confirmed"
            const val STATUS_TYPE_DECLINED = "Declined"
            const val STATUS_TYPE_MISSING = ""
            const val STATUS_TYPE_PENDING = "Pending"

            /**
             * Marker instances for section headers and the empty state, matched by reference.
             */
            val PENDING_HEADER_ENGAGEMENT = ProjectEngagement()
            val CONFIRMED_HEADER_ENGAGEMENT = ProjectEngagement()
            val DECLINED_HEADER_ENGAGEMENT = ProjectEngagement()
            val NO_PENDING_OFFERS = ProjectEngagement()

            // Pending offers come first; the rest are ordered by creation date
            val comparatorOffers = Comparator<ProjectEngagement> { first, second ->
                if (first.status == STATUS_TYPE_PENDING && second.status != STATUS_TYPE_PENDING) {
                    -1
                } else if (second.status == STATUS_TYPE_PENDING && first.status != STATUS_TYPE_PENDING) {
                    1
                } else if (first.createdAt == second.createdAt) {
                    // Entries with the same pending state and equal createdAt compare as equal, so
                    // they keep their input order in a stable sort.
                    0
                } else {
                    // createdAt strings compare lexicographically, oldest first, which matches
                    // time order only for a fixed-width format. compareBy puts a null createdAt
                    // before any non-null one.
                    compareBy<ProjectEngagement> { it.createdAt }.compare(first, second)
                }
            }
        }
    }

    class ProjectEngagementContributor {
        var account: Member? = null
        var organization: Organization? = null
    }

    /**
     * The companion caches the needs chosen in a request to engage, plus their project id and
     * on-behalf-of id.
     */
    class ProjectNeed {
        var id: String? = null
        var projectId: String? = null
        var category: String? = null
        var description: String? = null
        var type: String? = null
        var status: String? = null
        var isDescriptionExpandedInUI = false
        var isSelectedInRequestToEngage = false
        var descriptionIntroducedInRequestToEngage: String? = null

        companion object {
            /**
             * Writes only the non-null arguments, so passing null for one of them keeps the value
             * stored before.
             */
            fun saveToCache(projectId: String?, toBeCachedNeeds: Array<ProjectNeed>?, onBehalfOfId: String?) {
                val editor = App.instance.sharedPrefs.edit()
                if (projectId != null) {
                    editor.putString("projectIdForNeeds", projectId)
                }
                if (onBehalfOfId != null) {
                    editor.putString("projectOnBehalfOf", onBehalfOfId)
                }
                if (toBeCachedNeeds != null) {
                    editor.putString("projectNeeds", Gson().toJson(toBeCachedNeeds))
                }
                editor.apply()
            }

            /**
             * Removes all three keys in one edit; any exception is swallowed.
             */
            fun clearCache() {
                try {
                    App.instance.sharedPrefs.edit().remove("projectNeeds")
                        .remove("projectOnBehalfOf").remove("projectIdForNeeds").apply()
                } catch (e: Exception) {
                }
            }

            /**
             * Parses the array that saveToCache stored under projectNeeds, using an array
             * TypeToken.
             */
            fun loadNeedsFromCache(): Array<ProjectNeed> {
                val type = object : TypeToken<Array<ProjectNeed>>() {}.type
                return Gson().fromJson(App.instance.sharedPrefs.getString("projectNeeds", null), type)
            }

            fun loadProjectIdFromCache(): String? {
                return App.instance.sharedPrefs.getString("projectIdForNeeds", null)
            }

            fun loadProjectOnBehalfOfIdFromCache(): String? {
                return App.instance.sharedPrefs.getString("projectOnBehalfOf", null)
            }
        }
    }

    object Projects : Objects<Project>("toplinkProjects", "toplinkProjectsTime") {
        private val type: Type = object : TypeToken<LinkedHashMap<String, Project>>() {}.type
        override fun getType(): Type {
            return type
        }
    }

    class Recipient {
        var id: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var messagingBlocked: Boolean = false
        var fullName: String? = null
        var photoUrl: String? = null
        var thumbnailUrl: String? = null
    }

    class RecommenededProject {
        var insightArea: Topic? = null
        var projectsCount = 0
        var projects: Array<Project>? = null
    }

    class RegistrationItem(
        val id: String?,
        val type: String?,
        val iconResId: Int,
        val titleResId: Int,
        val subtitle: String?,
        val drawableResId: Int? = null,
        val colorResId: Int? = null,
        val count: Int? = null,
        val clickListener: ((item: RegistrationItem) -> Unit)? = null
    )

    class RelatedArticles {
        var related_articles: Array<Article>? = null
    }

    class SalesforceHelpTokenResponse {
        var salesforceIdToken: String? = null
            private set
    }

    /**
     * Groups the search result model with a small map of recently opened items.
     */
    object Search {
        // Keeps only the three most recently added entries
        var recent: LinkedHashMap<String, Object> = object : LinkedHashMap<String, Object>() {
            // LinkedHashMap calls this after each put, and returning true drops the eldest entry,
            // so a fourth distinct key evicts the first one inserted. Putting an existing key
            // again does not move it, because the map keeps insertion order.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Object>): Boolean {
                return size > 3
            }
        }

        interface Document : Toplink.Object

        /**
         * type uses Search.Object.Type, so Gson maps lowercase names such as "member"; unknown
         * names become null.
         */
        class Metadata {
            var id: String? = null
            var type: Object.Type? = null
            var score = 0f
            var index: String? = null
        }

        /**
         * Pairs metadata with its document. Inside Search this class shadows Toplink.Object, so
         * every Object reference in this scope means this class.
         */
        class Object(var metadata: Metadata?, var document: Document?) {
            enum class Type {
                community, insightArea, member, project, organization, event, article, session, document
            }

            companion object {
                val EMPTY_CONTENT = Object(null, null)
            }
        }

        class Result {
            var searchTerm: String? = null
            var data: ArrayList<Object>? = null
            var nextPageUrl: String? = null
            /**
             * Raw filter buckets: each key maps to an array of string maps, the shape that the
             * HashMap constructors of Member, Project, SessionFormat and Theme read.
             */
            var filters: HashMap<String, Array<HashMap<String, String>>>? = null
            var filtersParsedArray: ArrayList<FilterModelWithEverything>? = null
        }

        /**
         * A Document that only labels a section with a name and a resource id; its id stays null.
         */
        class SectionHeader(override var name: String?, var resId: Int) : Document {
            override var id: String? = null
                private set
        }
    }

    class SendbirdCreatedOrNotUsers {
        var success: Array<String>? = null
        var failure: Array<String>? = null
    }

    class SendbirdToken {
        var token: String? = null
        var expires_at: Long = 0
        val isExpired: Boolean = true

        companion object {
            /**
             * Each get parses the stored JSON again and returns null when nothing is stored. Each
             * set stores the JSON, and setting null stores the text for null.
             */
            var cachedToken: SendbirdToken?
                get() {
                    val type = object : TypeToken<SendbirdToken>() {}.type
                    return Gson().fromJson(App.instance.sharedPrefs.getString("sendbird_token", null), type)
                }
                set(value) {
                    App.instance.sharedPrefs.edit()
                        .putString("sendbird_token", Gson().toJson(value)).apply()
                }
        }
    }

    /* ----------------------------------------------------- SESSION ------------------------------------ */

    open class Session : BaseEvent(), Search.Document, Notification.Resource {


        /**
         * The two patterns differ only by the milliseconds part; the formatter getters below use
         * the same literals.
         */
        companion object {
            const val DATE_PATTERN_1 = "yyyy-MM-dd'T'HH:mm:ssXXX"
            const val DATE_PATTERN_2 = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
            const val RECORD_TYPE_COMMUNITY_SESSION = "Community_Session"


            val PROGRESS = Session()

            val EMPTY_CONTENT = Session()

            val BROWSE_PROGRAMME = Session()

            /**
             * Moves to and reads only the first row; a closed or empty cursor yields null. Column
             * names are fixed, and getColumnIndex returns -1 for a missing column, which makes
             * getString throw.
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
                            // Counts as true for "true" in any case or for "1"; anything else,
                            // null included, is false.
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
                // Reached only for a closed or empty cursor.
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
        override val resourceType: Notification.ResourceType
            get() = Notification.ResourceType.Session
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
        var feedUrl: String? = null
        @SerializedName(alternate = arrayOf("event_id"), value = "eventId")
        var eventId: String? = null
        var toplinkLibrary: String? = null
        var tier: String? = null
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
                // startDatetime throws inside the try and also yields 0. The offset in the text
                // sets the instant; text without one is read in the default time zone, and any
                // text after the seconds is then ignored by parse(String).
                if (field == 0L) {
                    try {
                        // startDate() is tried first, with the zone rules of the two formatters;
                        // only when it returns null is the offset-free pattern tried.
                        field = startDate()?.time ?: SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", LocaleUtils.locale).parse(startDatetime).time
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }

                return field
            }
        var photoUrl: String? = null
        var project: Project? = null
        var insightUpdates: Any? = null
        var role: Role? = null
        var organizers: Array<Organizer>? = null
        /**
         * Sessions test type here, whereas Event tests format.
         */
        override val isVirtual: Boolean
            get() = type == "Virtual"
        var capacity: Float = 0f
        var withMeal: Boolean = false
        var number: Float = 0f
        var preparatoryDiscussionDurationInMinutes: String? = null
        var venueId: String? = null
        var spouseAllowed: Boolean = false
        var insights: Array<Insight>? = null
        var registrationItem: Toplink.RegistrationItem? = null
        var showAttendees: Boolean = false
        var currencyIsoCode: String? = null
        var fee: String? = null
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
        final override var isRegistered: Boolean = false
            private set
        final override var isProgrammeOpen: Boolean = false
            private set
        final override var registrationStatus: String? = null
            private set
        var channel: Channel? = null
        var keyword: String? = null
        var cancelled: Boolean = false
        var community: Community? = null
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
         * Tries the seconds pattern, then the milliseconds pattern. A null endDatetime returns
         * null without throwing. Each call builds new formatters through the getters.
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
         * A non-empty room and venue give "Room 2, Main Hall". A room without a venue, or no room
         * at all, falls back to fullLocation, so the room is never shown alone.
         */
        fun location(): String? {
            if (roomName != null && roomName!!.isNotEmpty()) {
                var venueName = this.venueName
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
         * Searches roles for the current user's constituentId, then checks the single role field.
         * With no signed-in user, userId is null, and a role whose constituentId is also null
         * matches.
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

        /**
         * A cancelled status in any case wins over the role message; otherwise the current user's
         * role message, or null without a role.
         */
        fun cellMessage(): String? {
            if (this.status?.lowercase(Locale.ROOT) == "cancelled") {
                return "Cancelled"
            }
            val role = this.currentUserRole ?: return null
            return role.message
        }

        /**
         * Formats in the device zone, which can differ from the zone the formatters used when
         * parsing.
         */
        fun startDay(): String? {
            val date = this.startDate() ?: return null
            return SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale).format(date)
        }

        override val isSession: Boolean get() {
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
                // Zone choice: a virtual community session uses its own zone fields; any other
                // non-community session uses the event's zone unless the event's format is
                // virtual; a non-virtual community session keeps the device zone. The zone is
                // applied only when the helper returns one.
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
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

        val dateFormatter2: SimpleDateFormat
            get() {
                // Same zone rules as dateFormatter1, with milliseconds in the pattern.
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
         * A virtual community session gives null, meaning the device zone. Other sessions give the
         * event's zone when an event exists and is not virtual, else null. A non-virtual community
         * session gives its own zone unless its event is virtual.
         */
        override val timeZone: TimeZone? get() {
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
         * stored zone is used, and only when that is null is timeZone consulted.
         */
        fun getDisplayDate(displayDatePattern: String? = null, existingTimezoneFromDB : TimeZone? = null, existingEventFormatInDB : String? = null): String? {

            try {
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
                var timezone  = existingTimezoneFromDB
                if(existingEventFormatInDB == "Virtual"){
                   timezone = null
               } else if(existingTimezoneFromDB  == null ) {
                   timezone = timeZone
                }
                if(timezone != null) formatter.timeZone =  timezone
                // The default output pattern shows weekday, day and month before HH:mm. Example:
                // 09:00 to 10:30 in zone "Europe/Zurich" gives that day part with "09:00 - 10:30",
                // then the session_time_zone text filled with "Europe/Zurich".
                formatter.applyPattern("${displayDatePattern ?: "EEEE dd MMM"} HH:mm")
                // startDate() and endDate() parse with their own formatters, so only formatting
                // uses the zone chosen above.
                var sessionTime = startDate()?.let { formatter.format(it) }
                formatter.applyPattern("HH:mm")
                sessionTime += " - " + endDate()?.let { formatter.format(it) }
                var timezoneId = timezone?.id
                if(timezoneId == null){
                    timezoneId =  App.instance.getString(R.string.in_your_device)
                }
                sessionTime += App.instance.getString(R.string.session_time_zone, timezoneId)
                return sessionTime
            } catch (e: Exception) {
                // Any failure, a missing resource included, yields null rather than a partial
                // string.
                return null
            }
        }


        /**
         *
         * Media
         *
         */
        class Media {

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
                /**
                 * Reads the cursor's current row without moving it, unlike Session.loadFromCursor,
                 * so the caller must position the cursor first.
                 */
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
             * id and name read straight through to participantId and participantName.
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

            object Status {
                const val INVITED = "Invited"
                const val CONFIRMED = "Confirmed"
                const val DECLINED = "Declined"
                const val DELEGATED = "Delegated"
                const val CANCELLED = "Cancelled"
                const val DELETED = "Deleted"
                const val REQUEST_DECLINED = "Request Declined"
            }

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
         * A missing doc_count leaves nrOfSessions null; a non-numeric one makes Integer.parseInt
         * throw.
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
         * photoUrl when it is non-null, otherwise thumbnailUrl.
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

    object Topics : Objects<Topic>("toplinkTopics") {
        override fun getType(): Type {
            return type
        }

        /**
         * Initialized when the object is created, which comes before any load call can reach
         * getType.
         */
        private val type: Type = object : TypeToken<LinkedHashMap<String, Toplink.Topic>>() {}.type
    }

    /**
     * A cached list of post destinations and its last save time, both kept in shared preferences.
     * UPDATE_INTERVAL is fifteen minutes in milliseconds. Every save stamps lastUpdateTime with
     * the current time, clear included.
     */
    object WhereToPostObjects {
        var all: Array<EngagementsMineResponse>? = null
            private set

        const val UPDATE_INTERVAL = 15 * 60000
        var lastUpdateTime: Long = 0

        /**
         * Overwrites both values from storage on each call; with nothing stored, all becomes null
         * and lastUpdateTime becomes 0.
         */
        fun load() {
            val json = App.instance.sharedPrefs.getString("toplnkObjectsWhereToPost", null)
            all = Gson().fromJson(json, Array<EngagementsMineResponse>::class.java)

            lastUpdateTime = App.instance.sharedPrefs.getLong("toplnkObjectsWhereToPostLastUpdateTime", 0)
        }

        fun set(newNotifications: Array<EngagementsMineResponse>?) {
            all = newNotifications
            save()
        }

        fun save() {
            App.instance.sharedPrefs.edit().putString("toplnkObjectsWhereToPost", Gson().toJson(all)).apply()

            lastUpdateTime = Date().time
            App.instance.sharedPrefs.edit().putLong("toplnkObjectsWhereToPostLastUpdateTime", lastUpdateTime).apply()
        }

        /**
         * Stores an empty array rather than null, so a later load yields an empty array.
         */
        fun clear() {
            all = emptyArray()
            save()
        }
    }

    /**
     * name falls back to title when none was delivered, and imageUrl prefers the low-memory image.
     */
    class Topic : Object, Search.Document, Container {
        var relates_to: String? = null
        override var id: String? = null
        override var name: String? = null
            get() = field ?: title

        var dimension_count: Int = 0
        var numberOfProjects: Int = 0
        var highlighted: Boolean = false
        var description: String? = null
        var type: String? = null
        var title: String? = null
        var subtitle: String? = null
        var co_curator: String? = null
        var co_curator_status: String? = null
        var community: Community? = null
        var status: String? = null
        /**
         * The field: target puts the annotation on the backing field, where Gson reads it, so
         * either image_url or photoUrl fills it.
         */
        @field:SerializedName(value = "image_url", alternate = ["photoUrl"])
        var image_url: String? = null
        var chatter_id: String? = null
        var momentum = 0.0f
        var image_url_lowmem: String? = null
        var toplink_status: String? = null

        // prefers the low-memory image when available
        val imageUrl: String?
            get() = image_url_lowmem ?: image_url

        override fun toString(): String {
            return name ?: ""
        }

        override val typeAlsoUsedForCiEndpoint: String = "topic"

        override val mixpanelType: String
            get() = "Insight Area"

        companion object {
            val EMPTY_CONTENT = Topic()
        }
    }

    class Track : Object {
        var type: String? = null
        var subType: String? = null
        override val id: String? = null
        override val name: String? = null
        var thumbnailUrl: String? = null
        var photoUrl: String? = null
        var description: String? = null
        var main: Boolean = false
    }

    object Tracks : Objects<Toplink.Track>("toplinkTracks") {
        override fun getType(): Type {
            return type
        }

        private val type: Type = object : TypeToken<LinkedHashMap<String, Toplink.Track>>() {}.type
    }

    open class Vcc {
        var widget: Toplink.Widget? = null
        var status: String? = null
        var enabled: Boolean = false

        companion object {
            val VCC_STATUS_ACTIVATED = "Activated"
            val VCC_STATUS_ENABLED_FOR_PARTICIPANTS = "Enabled for Participants"
            val VCC_STATUS_DISABLED = "Disabled"
        }
    }

    open class Widget {
        var title: String? = null
        var description: String? = null
    }

    /**
     * A Member whose primaryPosition is an object with id and name rather than the plain text used
     * by AffiliatedEvent.Contact.
     */
    class ZoomMember: Member() {
        var primaryPosition: PrimaryPosition? = null
    }

    /**
     * name is fixed text and mimeType defaults to "image"; only attachment_url comes from the
     * payload.
     */
    class UploadPhotoResult : Object {
        var attachment_url: String? = null
        override val id: String? = null
        override val name: String = "Image Uploaded"
        var mimeType: String = "image"
    }

    /**
     * A header row that carries only a name; the constructor argument seeds a mutable name.
     */
    class WhereToPostHeader(name: String) :
            Object {
        override val id: String? = null
        override var name: String = name
    }

    // holds Zoom data
    class ZoomSessionLink {
        class ZoomSessionData {
            var url: String? = null
        }
        var success: Boolean = false
        var data: ZoomSessionData? = null
    }

    /**
     * class to represent mapMarkers on the network map
     */
    class UsersOnNetworkMapResponseObject(position: LatLng?, name: String?, pictureResource: Int, account: Person?) :
            Person(position, name, pictureResource) {
    }

    /**
     * JvmStatic exposes this as a static method to Java callers. The result is false when no user
     * is signed in or the flag is not true.
     */
    object UserDigitalMemberPermission {
        @JvmStatic
        fun isDigitalMember(): Boolean = User.current?.isDigitalMember == true
    }

    /**
     * Starts as an empty array, so a payload without the key leaves it empty rather than null.
     */
    class KnowledgeUserProfile {
        var languages_set: Array<KnowledgeLanguage> = emptyArray()
    }

    /**
     * displayName simply returns name; LANGUAGE_HEADER is a marker row matched by reference.
     */
    class KnowledgeLanguage {
        var name: String = ""
        var isEnabled: Boolean = false
        val displayName: String
            get() = name

        companion object {
            val LANGUAGE_HEADER = KnowledgeLanguage()
        }
    }

    /**
     * JvmField exposes these as plain Java fields without getters or setters.
     */
    class ZoomAttendant {
        @JvmField
        var zoomUserId: String? = null
        @JvmField
        var zoomUsername: String? = null

        class Result {
            @JvmField
            var data: Array<ZoomAttendant>? = null
        }
    }
}
