package com.galnotro.maa.data.toplink

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.App
import com.galnotro.maa.ui.fragments.toplink.networkmaps.model.Person
import java.lang.reflect.Type
import java.util.Date
import java.util.LinkedHashMap

interface Toplink {

    interface Object {
        val id: String?
        val name: String?
    }

    interface Container : Object {
        val typeAlsoUsedForCiEndpoint: String
        val mixpanelType: String
    }

    object Topics : Objects<Topic>("toplinkTopics") {
        override fun getType(): Type {
            return type
        }

        /**
         * The TypeToken keeps the generic key and value types that a plain class literal would
         * lose. LinkedHashMap keeps entries in insertion order.
         */
        private val type: Type = object : TypeToken<LinkedHashMap<String, Toplink.Topic>>() {}.type
    }

    object WhereToPostObjects {
        var all: Array<EngagementsMineResponse>? = null
            private set

        /**
         * In milliseconds: 15 * 60000 = 900000, which is 15 minutes.
         */
        const val UPDATE_INTERVAL = 15 * 60000
        var lastUpdateTime: Long = 0

        fun load() {
            val json = App.instance.sharedPrefs.getString("toplnkObjectsWhereToPost", null)
            // Gson returns null for a null string, so `all` stays null when nothing has been saved
            // yet.
            all = Gson().fromJson(json, Array<EngagementsMineResponse>::class.java)

            // This is 0 when no save has happened yet.
            lastUpdateTime = App.instance.sharedPrefs.getLong("toplnkObjectsWhereToPostLastUpdateTime", 0)
        }

        fun set(newNotifications: Array<EngagementsMineResponse>?) {
            all = newNotifications
            save()
        }

        fun save() {
            // The array and the timestamp go in two separate asynchronous commits.
            App.instance.sharedPrefs.edit().putString("toplnkObjectsWhereToPost", Gson().toJson(all)).apply()

            // Every save, clear() included, resets the timestamp to now.
            lastUpdateTime = Date().time
            App.instance.sharedPrefs.edit().putLong("toplnkObjectsWhereToPostLastUpdateTime", lastUpdateTime).apply()
        }

        fun clear() {
            // This stores "[]" instead of null, so a later load() gives an empty array rather than
            // null.
            all = emptyArray()
            save()
        }
    }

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
         * Either "image_url" or "photoUrl" in the JSON fills this field.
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
            // Because name already falls back to title, this is empty only when both are null.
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

    class PrimaryPosition: Object {
        override val id: String? = null
        override val name: String? = null
    }

    class ZoomMember: Member() {
        var primaryPosition: PrimaryPosition? = null
    }

    class UploadPhotoResult : Object {
        var attachment_url: String? = null
        override val id: String? = null
        override val name: String = "Image Uploaded"
        var mimeType: String = "image"
    }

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
}
