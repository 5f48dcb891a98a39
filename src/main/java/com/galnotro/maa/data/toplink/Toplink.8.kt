package com.galnotro.maa.data.toplink

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.App
import java.lang.reflect.Type

interface Toplink {

    interface Object {
        val id: String?
        val name: String?
    }

    class ProjectEngagement : Notification.Resource {
        override var id: String? = null
            private set
        override var name: String? = null
            private set
        var category: String? = null
        var contributor: ProjectEngagementContributor? = null
        var description: String? = null
        /**
         * The default "" equals STATUS_TYPE_MISSING.
         */
        var status: String = ""
        var contact: Member? = null
        var createdAt: String? = null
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
             * Marker entries with default fields; like the session markers, they differ from each
             * other only by reference.
             */
            val PENDING_HEADER_ENGAGEMENT = ProjectEngagement()
            val CONFIRMED_HEADER_ENGAGEMENT = ProjectEngagement()
            val DECLINED_HEADER_ENGAGEMENT = ProjectEngagement()
            val NO_PENDING_OFFERS = ProjectEngagement()

            // Pending offers come first; the rest are ordered by creation date
            val comparatorOffers = Comparator<ProjectEngagement> { first, second ->
                if (first.createdAt == second.createdAt) {
                    // Entries with equal createdAt compare as equal before status is checked, so a
                    // pending and a non-pending entry with the same timestamp keep their input
                    // order in a stable sort.
                    0
                } else if (first.status == STATUS_TYPE_PENDING && second.status != STATUS_TYPE_PENDING) {
                    -1
                } else if (second.status == STATUS_TYPE_PENDING && first.status != STATUS_TYPE_PENDING) {
                    1
                } else {
                    // Compares createdAt as strings in ascending order; compareBy places a null
                    // createdAt before any non-null one.
                    compareBy<ProjectEngagement> { it.createdAt }.compare(first, second)
                }
            }
        }
    }

    class ProjectEngagementContributor {
        var account: Member? = null
        var organization: Organization? = null
    }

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
             * Only non-null arguments overwrite their key. A null argument leaves the earlier
             * cached value in place, so the stored project id, on-behalf-of id and needs may come
             * from different calls.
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
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process see the new values.
                editor.apply()
            }

            fun clearCache() {
                try {
                    App.instance.sharedPrefs.edit().remove("projectNeeds")
                        .remove("projectOnBehalfOf").remove("projectIdForNeeds").apply()
                } catch (e: Exception) {
                }
            }

            fun loadNeedsFromCache(): Array<ProjectNeed> {
                val type = object : TypeToken<Array<ProjectNeed>>() {}.type
                // Reads the JSON array that saveToCache stored under the same key.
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

    class ProjectOrganiser : Object {
        override var id: String? = null
            private set
        override var name: String? = null
            private set
        var organiserType: String? = null
    }

    object Projects : Objects<Project>("toplinkProjects", "toplinkProjectsTime") {
        /**
         * Built once, the TypeToken keeps the full generic map type so that Gson rebuilds Project
         * values and an insertion-ordered map rather than untyped maps.
         */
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

    object Search {
        // Keeps only the three most recently added entries
        var recent: LinkedHashMap<String, Object> = object : LinkedHashMap<String, Object>() {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Object>): Boolean {
                return size > 3
            }
        }

        interface Document : Toplink.Object

        class Metadata {
            var id: String? = null
            var type: Object.Type? = null
            var score = 0f
            var index: String? = null
        }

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
            var filters: HashMap<String, Array<HashMap<String, String>>>? = null
            var filtersParsedArray: ArrayList<FilterModelWithEverything>? = null
        }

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
             * Each read parses the stored JSON again, so every call returns a new instance.
             * Setting null stores the JSON text "null", which reads back as null.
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

    open class Session : BaseEvent(), Search.Document, Notification.Resource {
        var cancelled: Boolean = false

        companion object {
            /**
             * Second-precision ISO form with an offset, e.g. "2021-05-04T10:00:00+02:00"; XXX also
             * accepts "Z".
             */
            const val DATE_PATTERN_1 = "yyyy-MM-dd'T'HH:mm:ssXXX"
            /**
             * Same form with milliseconds, e.g. "2021-05-04T10:00:00.000Z".
             */
            const val DATE_PATTERN_2 = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
            const val RECORD_TYPE_COMMUNITY_SESSION = "Community_Session"

            /**
             * Marker instances have identical default fields, so they can only be told apart by
             * reference.
             */
            val PROGRESS = Session()
            val EMPTY_CONTENT = Session()
            val BROWSE_PROGRAMME = Session()
        }
    }
}
