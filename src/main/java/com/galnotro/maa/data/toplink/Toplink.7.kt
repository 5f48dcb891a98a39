package com.galnotro.maa.data.toplink

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.App

interface Toplink {
    class Point : Object {
        constructor()

        /**
         * The display name of a point is its text.
         */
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

        class Content {
            var mime_type: String? = null
            var body: Object? = null

            companion object {
                const val MIME_TYPE_PROJECT = "toplink/project"
                const val MIME_TYPE_SESSION = "toplink/session"
            }
        }
    }

    abstract class Objects <T : Object> (private val key: String, private val cachingTimeKey: String? = null) {
        var all: LinkedHashMap<String, T>
            private set
        /**
         * Gson needs the full generic map type at runtime because type erasure hides T, so each
         * subclass supplies its own.
         */
        protected abstract fun getType(): java.lang.reflect.Type

        init {
            all = LinkedHashMap<String,T>()
        }

        operator fun get(id: String?) = all[id]

        /**
         * Entries with a null id are dropped; on a duplicate id the later entry wins but keeps the
         * first one's position. A null array still clears the map and persists it empty.
         */
        fun set(array: Array<T>?) {
            synchronized<Unit>(all) {
                all.clear()
                if (array != null) array.forEach {
                    it.id?.also { id -> all[id] = it }
                }
                save()
            }
        }

        /**
         * Leaves the current map untouched when nothing is stored under the key.
         */
        fun load() {
            val str = App.instance.sharedPrefs.getString(key, null)

            if (str != null) all = Gson().fromJson(str, getType())

        }

        /**
         * Stores the whole map as one JSON string. The timestamp goes in a second edit, as epoch
         * milliseconds written as a string.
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

    class PossibleValueFilterObject {
        var value: String? = null
        var docCount:String? = null
    }

    class Organization : Object, Search.Document {
        override val id: String? = null
        override val name: String? = null
        /**
         * When reading, Gson accepts either "type" or "organizationType". When writing, it always
         * uses "type".
         */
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

        /**
         * Three separate instances with all fields null. Organization doesn't override equals, so
         * they differ only by reference.
         */
        companion object {
            val ProjectBy = Organization()
            val PublicOrganizations = Organization()
            val PrivateOrganizations = Organization()
        }
    }

    object Platforms : Objects<Platform>("toplinkPlatforms", "toplinkPlatformsTime") {
        /**
         * Built once and reused by every load.
         */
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
         * A blank short name such as "  " falls back to name.
         */
        val shortNameToDisplay: String?
            get() {
                val str = shortName
                return if (!str.isNullOrBlank()) str else name
            }
    }


    class Mention : Object {
        override val id: String? = null
        var type: String? = null
        var position: String? = null
        var issubgroup = false

        override val name: String? = null
        var organisation: String? = null
        var thumbnail_url: String? = null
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
        /**
         * When reading, Gson accepts either "image_url" or "imageUrl".
         */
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
         * "key" feeds both name and title. A non-numeric "doc_count" makes toInt throw
         * NumberFormatException, and a missing one leaves nrOfSessions null.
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
         * Prefers image_url, then photoUrl, then thumbnailUrl.
         */
        val photoUrlToLoadIfAny: String? get() = image_url ?: photoUrl ?: thumbnailUrl

        override val mixpanelType: String?
            get() = "Project"

        override val typeAlsoUsedForCiEndpoint: String?
            get() = "project"

        val displayName: String? get() = title ?: name

        /**
         * Null when projectBy is null. Organisers without a name are skipped, and the rest are
         * joined with ", ", so A and B give "A, B".
         */
        val subtitle1: String?
            get() = projectBy?.mapNotNull {
                it.name
            }?.joinToString()

        val subtitle2: String?
            get() = insightAreas?.mapNotNull {
                it.name
            }?.joinToString()

        val subtitle2WithBullets: String?
            get() = insightAreas?.mapNotNull {
                it.name
            }?.joinToString(separator = " • ")

        /**
         * Only exactly 1 is singular: 1 gives "1 member", while 0 gives "0 members".
         */
        val memberStringToDisplay: String
            get() = if (membersCount == 1) "$membersCount member" else "$membersCount members"

        companion object {
            /**
             * A Project with every field at its default, built by the no-arg constructor.
             */
            val EMPTY_CONTENT = Project()
        }

    }

    class ProjectOrganiser : Object {
        override val id: String? = null
        override val name: String? = null
        var organiserType: String? = null
    }

    interface Object {
        val name: String?
        val id: String?
    }

    interface Container : Object {
        val mixpanelType: String?
        val typeAlsoUsedForCiEndpoint: String?
    }
}
