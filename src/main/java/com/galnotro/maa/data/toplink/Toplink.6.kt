package com.galnotro.maa.data.toplink

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.App
import com.galnotro.maa.data.parsers.ToplinkNewsfeedParser
import com.galnotro.maa.data.parsers.ToplinkNotificationParser
import java.util.ArrayList
import java.util.HashMap

interface Toplink {
    data class Session(
            override val id: String? = null,
            override val name: String? = null,
            val description: String? = null,
            val presentationDate: String? = null,
            val startTime: String? = null,
            val endTime: String? = null,
            val location: String? = null,
            val locationNotes: String? = null,
            val isKeySession: Boolean = false,
            val rsvp: Int = 0,
            val rsvpLimit: Int = 0,
            val rsvpResponse: String? = null,
            val isUserRegistered: Boolean = false,
            val isUserBookmarked: Boolean = false,
            val isUserReported: Boolean = false,
            val isUserAttending: Boolean = false,
            val useQlik: Boolean = false,
            val useRegistrationLink: Boolean = false,
            val disableCollaboration: Boolean = false,
            @SerializedName(value="registration_link", alternate=["registrationLink"])
            val registrationLink: String? = null,
            val broadcastLink: String? = null,
            val broadcastPlatform: String? = null,
            val accessTo: String? = null,
            val engagement: Engagement? = null,
            val broadcastVisibilityDate: String? = null,
            @SerializedName(value="event_id", alternate=["eventId"])
            val eventId: String? = null,
            val participants: ArrayList<Member>? = null,
            val comments: ArrayList<Comment>? = null,
            val topics: ArrayList<Container>? = null,
            val topicsStringOverride: String? = null,
            @SerializedName(value="short_title", alternate=["shortTitle"])
            val shortTitle: String? = null
    ) : Object, Notification.Resource {
        // Fixed per class, so every Session resolves to the Session resource type whatever the
        // payload says.
        override val resourceType = Notification.ResourceType.Session
    }

    open class Member : Object, Search.Document, Notification.Resource {
        override var id: String? = null
        /**
         * Reads always come from full_name, and the setter's stored value is never returned. The
         * map constructor sets name and full_name to the same key so both agree.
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
        var organizationName: String? = null
            get() = field ?: primaryOrganisation ?: organisation
        var nrOfSessions: Int? = null
        var topLevelOrganizationId: String? = null
        var funky_id: String? = null
        var worker_finished: String? = null
        var englishFullName: String? = null
            get() = field ?: name
        /**
         * Unlike the data classes, this is mutable and unset by default, so a member has no
         * resource type until one is assigned.
         */
        override var resourceType: Notification.ResourceType? = null
        private var positionTitle: String? = null

        constructor()

        /**
         * Builds a member from one filter bucket, where "key" holds the display name. Missing keys
         * leave fields null. A non-numeric doc_count throws NumberFormatException.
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
            // An explicit position title takes precedence over primary_position.
            return positionTitle ?: primary_position
        }

        val photoUrlToDisplay: String?
            get() {
                return if (photo_url != null || photo_url != null) photo_url else thumbnail_url
            }

        companion object {
            /**
             * Member is not a data class, so equality is identity and these two sentinels never
             * equal each other or any parsed member.
             */
            val EMPTY_CONTENT = Member()
            val PROGRESS = Member()
        }
    }

    data class Point(val description: String? = null,
                     val evaluator: Member? = null,
                     val aggregators: Array<Member>? = null,
                     val isUserBookmarked: Boolean = false,
                     val isUserCommented: Boolean = false,
                     val comment: String? = null,
                     val evaluation: Int = 0,
                     val categories: ArrayList<Topic>? = null,
                     val colors: String? = null,
                     val dateResponded: String? = null,
                     val contributionDate: String? = null,
                     val tags: Array<String>? = null,
                     var sources: JsonArray? = null,
                     val text: String? = null,
                     val targetedPlatform: String? = null,
                     val imageUrl: String? = null,
                     val latitude: String? = null,
                     val longitude: String? = null,
                     var tool_id: String? = null,
                     val interactionTypes: Array<String>? = null
    ) : Object, Notification.Resource {
        override val resourceType = Notification.ResourceType.Point

        var content: Content? = null
            set(value) {
                field = value
                sourcesToOldFormat()
            }

        override var name: String?
            get() = description
            set(value) {
                description = value
            }

        override var id: String?
            get() = tool_id
            set(value) {
                tool_id = value
            }
        
        // Rewrites the first source of the content into the older keyed multi-source format
        private fun sourcesToOldFormat() {
            val sources = content?.sources
            // The elvis operator binds tighter than the comparison, so a null content, null
            // sources or an empty array all skip the conversion and leave the existing sources
            // untouched.
            if (sources?.size() ?: 0 > 0) {
                // A first element that is not a JSON object makes asJsonObject throw
                // IllegalStateException.
                val source = sources?.get(0)?.asJsonObject
                val type = source?.get("type")?.asString
                val url = source?.get("url")?.asString

                // A previously set sources is reset to an empty array, so a source lacking type or
                // url leaves an empty array rather than stale entries. A null sources stays null
                // in that case.
                if (this.sources != null) {
                    this.sources = JsonArray()
                }

                if (type != null && url != null) {
                    val oldSource = JsonObject()
                    // The url is placed inside JSON text as is, so it has to keep that text
                    // parseable.
                    oldSource.add(type, JsonParser.parseString(
                            "[{\"link\": \"$url\"}]"
                    ))

                    this.sources = JsonArray()
                    this.sources?.add(oldSource)
                }
            }
        }

        data class Content(
                val topics: ArrayList<Topic>? = null,
                val lastUpdated: String? = null,
                val creationDate: String? = null,
                val toolId: String? = null,
                val title: String? = null,
                val text: String? = null,
                val sources: JsonArray? = null,
                val imageUrl: String? = null,
                val latitude: String? = null,
                val longitude: String? = null,
                val development: String? = null
        )
    }
    
    interface Container : Object {
        val typeAlsoUsedForCiEndpoint: String
        val mixpanelType: String
    }

    data class Topic(
            override var id: String? = null,
            override var name: String? = null,
            var description: String? = null,
            var following: Boolean = false,
            @SerializedName(value = "header_image_url", alternate = ["headerImageUrl"])
            var header_image_url: String? = null,
            @SerializedName(value = "logo_url", alternate = ["logoUrl"])
            var logo_url: String? = null,
            @SerializedName(value = "youtube_id", alternate = ["youtubeId"])
            var youtube_id: String? = null,
            var parentOrganization: Topic? = null,
            var parentTopic: Topic? = null,
            var isCommonInterest: Boolean = false
    ) : Container, Search.Document {
        override val mixpanelType = "Topic"
        /**
         * Topic and KeyIssue differ here: "axis" for topics, "taxonomy" for key issues.
         */
        override val typeAlsoUsedForCiEndpoint = "axis"
    }

    class KeyIssue : Container, Search.Document {
        override val id: String? = null
        override val name: String? = null
        var description: String? = null
        var parentTopic: Topic? = null
        var following: Boolean = false
        /**
         * The camelCase alternate is photoUrl, not imageUrl, so an "imageUrl" key is not mapped to
         * this field.
         */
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
            /**
             * Sentinel compared by identity, since Logistic has no equals override.
             */
            val EMPTY_CONTENT = Logistic()
        }
    }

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
            /**
             * Sentinel compared by identity, since Library has no equals override.
             */
            val EMPTY_CONTENT = Library()
        }
    }

    data class Newsfeed(val contentList: ArrayList<NewsfeedObject>? = null) {
        object ParseType {
            /**
             * Integer codes used to choose how a feed is parsed. The values must stay distinct.
             */
            const val For_You = 0
            const val Session = 1
            const val Global = 2
            const val Favorites = 3
            const val Global_Anonymous = 4
        }
    }

    interface NewsfeedObject : Object {
        val dateStringForFeedGrouping: String?

        companion object {
            // The two sentinels carry identical null fields and differ only by identity, so check
            // them with === rather than by content.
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

        enum class ResourceType {
            Point, User, Community, Session, Bilateral, Event, Engagement, Unknown, SessionList
        }
    }

    object Notifications {
        var all: ArrayList<Notification>? = null
            private set

        fun load() {
            // Loads from preferences at most once while the list is non-null. With no stored value
            // Gson returns null, so all stays null and the next call tries again.
            if (all == null) {
                val json = App.instance.sharedPrefs.getString("toplinkNotifications", null)
                // Container, Notification.Resource and Point.Content need these adapters because
                // Gson cannot pick a concrete type for an interface on its own. The key must match
                // the one save writes.
                all = GsonBuilder()
                    .registerTypeAdapter(Container::class.java, ToplinkNewsfeedParser.ContainerDeserializer())
                    .registerTypeAdapter(Notification.Resource::class.java, ToplinkNotificationParser.ResourceDeserializer())
                    .registerTypeAdapter(Point.Content::class.java, ToplinkNewsfeedParser.PointContentDeserializer())
                    .create().fromJson(json, object : TypeToken<ArrayList<Notification>>() {}.type)
            }
        }

        fun set(newNotifications: Array<Notification>) {
            // Copies the array so later changes to the caller's array do not reach the cached
            // list.
            all = ArrayList(newNotifications.toMutableList())
            save()
        }

        fun save() {
            // apply() writes asynchronously. A null list is stored as "null", which load reads
            // back as null.
            App.instance.sharedPrefs.edit().putString("toplinkNotifications", Gson().toJson(all)).apply()
        }

        fun clear() {
            // Does nothing before a load or set. Otherwise it empties the shared list in place, so
            // every holder of that reference sees it cleared, and then persists the empty list.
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

    class Event(
            override var id: String? = null,
            override var name: String? = null,
            var isUserAttending: Boolean = false,
            var public: Boolean = false,
            var description: String? = null,
            var tagline: String? = null,
            val startDate: Long = 0,
            var endDate: Long = 0,
            var location: String? = null,
            var sessions: Array<String>? = null,
            var parentEvent: String? = null,
            @SerializedName(value = "cover_image_url", alternate = ["coverImageUrl"])
            var cover_image_url: String? = null,
            @SerializedName(value = "header_image_url", alternate = ["headerImageUrl"])
            var header_image_url: String? = null
    ) : Object

    data class Engagement(
            override var id: String? = null,
            override var name: String? = null,
            @SerializedName(value = "share_url", alternate = ["shareUrl"])
            var share_url: String? = null,
            var startDate: String? = null,
            var endDate: String? = null,
            var parcour: String? = null,
            var provider: Array<String>? = null,
            var targetedPlatform: String? = null,
            var collaborationTools: MutableList<String> = mutableListOf(),
            var toolOptions: ArrayList<Engagement>? = null,
            var startDateToken: String? = null,
            var endDateToken: String? = null,
            var view: String? = null,
            var type: String? = null,
            var useQlik: Boolean = false,
            var toolConfiguration: MutableMap<String, String?> = mutableMapOf(),
            var engagement: String? = null,
            var role: Array<String>? = null
    ) : Object, Notification.Resource {
        override val resourceType = Notification.ResourceType.Engagement
    }

    class Search {
        interface Document : Object
    }

    interface Object {
        val id: String?
        val name: String?
    }

    class Flag {
        var targetId: String? = null
        var objectType: String? = null
        var flagType: String? = null

        companion object {
            /**
             * These strings are sent as objectType, so they must match the server's spelling,
             * including the camelCase "forumCommunity".
             */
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
            /**
             * Known values for entries in formats, matched by exact case.
             */
            const val BILATERAL_FORMAT_TYPE_PHYSICAL = "Physical"
            const val BILATERAL_FORMAT_TYPE_VIRTUAL = "Virtual"
        }
    }
}
