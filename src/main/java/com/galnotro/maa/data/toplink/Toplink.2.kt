package com.galnotro.maa.data.toplink

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.App
import com.galnotro.maa.common.timezone
import com.galnotro.maa.ui.fragments.toplink.ToplinkComposerSettingsObject
import java.lang.reflect.Type
import java.util.Date
import java.util.LinkedHashMap
import java.util.TimeZone

interface Toplink {
    interface Object {
        val id: String?
        val name: String?
    }

    abstract class BaseEvent : Object {
        override var id: String? = null
        override var name: String? = null
        var eventLevel: String? = null
        /**
         * Reading returns name while no English name is set, so it is null only when both are
         * null.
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
        open val timeZone: TimeZone
            get() {
                return timezone(timezone, timezoneOffset)
            }
        // Falls back to a status derived from the start date when none was delivered
        val statusToDisplayInEventCardUsedOnlyInUpcomingEventsListFragment: String? =
            null
            get() {
                // Only deserialization can fill the backing field, because the property is a val
                // initialized to null.
                return field ?: if (Date().after(startDate())) "Ongoing" else "Upcoming"
            }

    }

    ///////////////////////////////////////////////////////
    // BILATERAL
    ///////////////////////////////////////////////////////
    class BilateralSession : Session() {
        /**
         * Gson skips transient fields, so this type is neither written to nor read from JSON and
         * always stays Bilateral.
         */
        @Transient
        override val resourceType: Notification.ResourceType = Notification.ResourceType.Bilateral
        var duration: String? = null
        var virtual = false
        var title: String? = null
        /**
         * Checked in order: name, then title, then englishName, which itself falls back to name.
         */
        fun name() = name ?: title ?: englishName
        /**
         * Takes the first contributor typed "Hosted by"; null when contributors is null or none
         * match.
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
         * These are separate all-null instances, and equals is not overridden, so they can be told
         * apart only by reference.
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
         * The match is case-sensitive, and a null type gives false.
         */
        fun canCreateADirectBilateralBooking() = type?.contains("bilateral", false) ?: false
    }

    class ClassifierContainer() {
        var topics: Array<Toplink.Topic>? = null
        var status: String? = null
    }

    class ChimeSessionJson {
        var Success = false
        var data: JsonObject? = null
        fun dataAsString(): String? {
            // Re-serializes the raw object into a JSON string; null when no data arrived.
            return data?.let { Gson().toJson(data) }
        }

        override fun toString() = Gson().toJson(this)
    }

    ///////////////////////////////////////////////////////
    // COMMUNITIES
    ///////////////////////////////////////////////////////
    object Communities : Toplink.Objects<Toplink.Community>("toplinkCommunities") {
        /**
         * A TypeToken keeps the generic map type, which erasure would otherwise lose; map values
         * may be null.
         */
        override val type: Type = object : TypeToken<LinkedHashMap<String, Toplink.Community?>?>() {}.type
    }

    class Community : Object, Container, Search.Document,
        Notification.Resource {
        override var id: String? = null

        /**
         * Separate empty markers that can be told apart only by reference.
         */
        companion object {
            val PROGRESS = Community()
            val EMPTY_CONTENT = Community()
        }
        // A blank publishable name falls back to the plain name
        override val name: String? = null
            get() {
                return publishable_name?.let { if (it.isNullOrBlank()) null else it } ?: field
            }
        var is_featured = false
        var last_activity: Long = 0


        /**
         * Managers count as members even without the member flag.
         */
        val isMember: Boolean
            get() = is_member || is_manager

        val isGroup: Boolean
            get() = "community" == type && issubgroup

        val isProject: Boolean
            get() = "project" == type && !issubgroup

        /**
         * A null privacy gives false; the match ignores case.
         */
        val isPublic: Boolean
            get() = "public".equals(privacy, ignoreCase = true)

        /**
         * && binds tighter than ||: open_feed || (isGroup && isPublic) || isMember.
         */
        fun canPost(): Boolean = open_feed || isGroup && isPublic || isMember
        var is_member = false





        /**
         * Only projects map to "project"; groups and every other type map to "community".
         */
        override val typeAlsoUsedForCiEndpoint: String
            get() =  if (isProject) "project" else "community"
        /**
         * Group is checked before Project, so a community subgroup reports "Group".
         */
        override val mixpanelType: String
            get() = if (isGroup) "Group" else if (isProject) "Project" else "Community"
        /**
         * Either key is accepted on read; image_url is the key written.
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
         * Never null, so an unnamed community shows as an empty string.
         */
        override fun toString(): String {
            return name ?: ""
        }
    }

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

    object ComposerSettings {
        val composerSettingsObject: ToplinkComposerSettingsObject?
            get() {
                // A missing key returns null without parsing.
                val json = App.instance.sharedPrefs.getString("toplinkComposerSettings", null) ?: return null
                return Gson().fromJson<ToplinkComposerSettingsObject>(json, ToplinkComposerSettingsObject::class.java)
            }


        fun setComposerSettingsObject(composerSettingsObject: ToplinkComposerSettingsObject?) {
            // A null object is stored as the JSON text null, which reads back as null. apply()
            // writes asynchronously.
            App.instance.sharedPrefs
                .edit()
                .putString("toplinkComposerSettings", Gson().toJson(composerSettingsObject))
                .apply()
        }
        /**
         * Defaults to true when unset; any failure, such as a non-boolean stored under the key,
         * yields false.
         */
        fun getRememberObjectType() = try {
            App.instance.sharedPrefs.getBoolean("toplinkComposerSettingsREmemberObjectType", true)
        } catch (e: Throwable) {
            false
        }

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

    class Coordinate() {
        var latitude: String? = null
        var longitude: String? = null
        var visibility: String? = null
    }

    interface Container : Object {
        val typeAlsoUsedForCiEndpoint: String
        val mixpanelType: String
    }
}
