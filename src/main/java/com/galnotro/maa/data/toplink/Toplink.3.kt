package com.galnotro.maa.data.toplink

import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import java.text.SimpleDateFormat
import java.util.Date

interface Toplink {

    /**
     * Extends Object, so every container also exposes an id and a name.
     */
    interface Container : Object {
        fun getMixpanelType(): String?
        fun getTypeAlsoUsedForCiEndpoint(): String?
    }

    interface Object {
        val id: String?
        val name: String?
    }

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

        /**
         * Identity and name come from the point, so both are null when point is unset.
         */
        override val id: String?
            get() = point?.id
        override val name: String?
            get() = point?.name

        /**
         * Groups by calendar day in the app locale. Returns null when there is no point, so the
         * caller must handle a missing date.
         */
        override fun getDateStringForFeedGrouping(): String? {
            val time: Long = point?.time ?: return null
            return try {
                val formatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.getLocale())
                // the point's time is in seconds
                formatter.format(Date(time * 1000))
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
        }
        
        companion object {
            /**
             * Has no point, so its id, name and grouping date are all null.
             */
            val EMPTY_CONTENT = Discussion()
        }
    }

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

    class Engagements {
        var projects: Array<Engagement>? = null
        var forum_communities: Array<Engagement>? = null
        var insight_areas: Array<Engagement>? = null
        var system_initiatives: Array<Engagement>? = null
    }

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
         * Prefers the full image and falls back to the low-memory one only when it is null.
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
         * Always builds a subgroup of type "community", whatever this response's own type and
         * issubgroup hold. The image is copied from image_url only, without the low-memory
         * fallback.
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
}
