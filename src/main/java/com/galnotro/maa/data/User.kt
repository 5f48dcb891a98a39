/*
 * Models a user profile and keeps it as JSON in shared preferences under the keys "user",
 * "parentUser" and "me". Saving and loading register EventsParser's serializer and deserializer
 * for Toplink.BaseEvent, so the events list round-trips through Gson. Both paths record the key in
 * storageKey, and photoUrl later uses that key to re-save the object. The companion's accessors
 * parse preferences again on every read, so each read returns a new instance that reflects only
 * what was last saved.
 */
package com.galnotro.maa.data

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.galnotro.maa.App
import com.galnotro.maa.data.parsers.EventsParser
import com.galnotro.maa.data.toplink.Toplink

open class User {
    /**
     * The getter falls back to salesforce_id when the field is null. Gson reflects on fields
     * rather than getters, so the stored JSON keeps the raw null and the fallback applies only to
     * Kotlin reads.
     */
    var id: String? = null
        get() = field ?: salesforce_id
    var first_name: String? = null
    var last_name: String? = null
    var full_name: String? = null
    var email: String? = null
    var picture: String? = null
    var username: String? = null
    var constituent = false
    var primary_organization_community_name: String? = null
    var primary_organization: String? = null
    var messaging_blocked = false
    var organization_country: String? = null
    var organization_name: String? = null
    var organizationId: String? = null
    var top_level_organization_id: String? = null
    var hasBilateralAccess = false
    var toplinkAppGranted = false
    var toplinkStatus: String? = null
    var toplinkOnboardingLink: String? = null
    var position: String? = null
    var positionTitle: String? = null
    var age: Int? = null
    var gender: String? = null
    var primary_engagement_manager_account_id: String? = null
    var primary_engagement_manager_name: String? = null

    val primaryEngagementManager: IdNamePair?
        get() = primary_engagement_manager_account_id?.let { IdNamePair(it, primary_engagement_manager_name) }

    /**
     * The setter is private, so code outside User cannot assign it, while Gson can still fill it
     * reflectively during load.
     */
    var primary_community_id: String? = null
        private set

    var primary_community_name: String? = null

    /**
     * Unlike primaryEngagementManager, which is null when there is no account id, this always
     * returns a pair, even when both parts are null.
     */
    val primaryCommunity: IdNamePair
        get() = IdNamePair(primary_community_id, primary_community_name)

    var organizationPrimaryCommunity: IdNamePair? = null

    private var group_operational_contact = false
    private var local_operational_contact = false
    val operationalContact: Boolean
        get() = group_operational_contact || local_operational_contact

    var accessToken: String? = null
    var refreshToken: String? = null
    var toplinkAccessToken: String? = null
    var expiresAt: Long? = null

    var followedTopicsIds = ArrayList<String>()
    var followedCommunitiesIds = ArrayList<String>()

    var permissions: ArrayList<Permission>? = null
    var description: String? = null
    var photoTimestamp: Long? = null
    var live_chat_available = false
    var forum_staff = false
    var uuid: String? = null
    var userMePermissions: UserMePermissions? = null
    var delegateIdToken: String? = null
    var event_editor = false
    var event_id: String? = null
    var group_primary_forum_community: String? = null
    var record_type: String? = null
    var roles: Array<String>? = null
    var salesforce_id: String? = null
    var sf_user_id: String? = null
    var si_subscription_level: String? = null
    var stripe_id: String? = null
    var super_admin = false
    var support_user = false
    var top_level_organization_name: String? = null
    var toplink_account_profile: String? = null
    var toplink_status: String? = null
    var toplink_username: String? = null

    // The preferences key this object was last loaded from or saved under; not serialized.
    @Transient
    private var storageKey: String? = null

    val fullName: String?
        get() = full_name

    /**
     * The events the user is registered for, kept with the user (see save and load).
     */
    var events: ArrayList<Toplink.BaseEvent>? = null

    val registeredEvents: ArrayList<Toplink.BaseEvent>?
        get() = events

    /**
     * Spouse accounts carry the "event_spouse" role, as guests carry "event_guest".
     */
    fun isSpouse(): Boolean = roles?.contains("event_spouse") == true

    /**
     * This reads through the id getter, so a user with only salesforce_id counts as having an id;
     * it returns false for null and for the GUEST sentinel.
     */
    fun canSwitchToToplinkMode(): Boolean {
        return id != null && id != GUEST
    }

    /**
     * Whitespace-only values count as missing here, and the parts are joined with ", " (the
     * joinToString default); e.g. positionTitle " ", position "CEO", organization "Acme" gives
     * "CEO, Acme".
     */
    fun getPositionAndOrganizationToDisplayUsingACompletelyDifferentApproach(): String {
        val toDisplay = listOf(positionTitle?.run { ifBlank { null } } ?: position?.run { ifBlank { null } }, organization_name)
        return toDisplay.filter { !it.isNullOrBlank() }.joinToString()
    }

    /**
     * Only empty strings count as missing here, so a title of " " is kept; a non-null organization
     * is appended even if blank, with the comma added only when something precedes it.
     */
    val positionAndOrganizationToDisplay: String
        get() {
            var toDisplay = ""
            toDisplay += if (positionTitle != null && positionTitle!!.isNotEmpty()) {
                positionTitle
            } else if (position != null && position!!.isNotEmpty()) {
                position
            } else {
                ""
            }
            if (organization_name != null) {
                if (toDisplay.isNotEmpty()) {
                    toDisplay += ", "
                }
                toDisplay += organization_name
            }
            return toDisplay
        }

    @Synchronized
    fun saveCurrent() {
        // This writes under "user" first, then tags Crashlytics with the id, but only when the id
        // is non-null.
        save("user")
        id?.let(FirebaseCrashlytics.getInstance()::setUserId)
    }

    @Synchronized
    fun save(key: String) {
        // apply() commits asynchronously, so a load right after this may still see the previous
        // value.
        val gson = GsonBuilder().registerTypeAdapter(Toplink.BaseEvent::class.java, EventsParser.Serializer()).create()
        val json = gson.toJson(this)
        storageKey = key
        App.instance.sharedPrefs.edit().putString(key, json).apply()
    }

    /**
     * Returns false when the list is null or has no matching code; with duplicate codes, find uses
     * the first match.
     */
    fun getPermission(code: String): Boolean {
        val permission = permissions?.find { it.code == code }
        return permission?.granted ?: false
    }

    // Appends the photo timestamp as a cache-busting parameter for up to one hour
    val photoUrl: String
        get() {
            val now = System.currentTimeMillis()
            var appendix = ""
            photoTimestamp?.let {
                // 3600000 ms is one hour; a timestamp set ten minutes ago yields picture +
                // "?cid=<timestamp>", which changes the URL.
                if (now - it < 3600000L) {
                    appendix = "?cid=$it"
                } else {
                    // Reading this property can clear the timestamp and persist the object under
                    // the key it was loaded from or saved under.
                    photoTimestamp = null
                    storageKey?.let { save(it) }
                }
            }
            // When picture is null, this returns "" and drops any appendix.
            return picture?.let { it + appendix } ?: ""
        }

    /**
     * The literal is on the left, so a null profile compares as false instead of throwing.
     */
    val isDigitalMember: Boolean
        get() = "Digital Member" == toplink_account_profile

    class SubscriptionSI {
        var subscription: String? = null
        var subscriptionType: String? = null
    }

    class Me : User() {
        var informalProfile: String? = null
        var accountProfile: String? = null

        var subscriptionSI: SubscriptionSI? = null

        companion object {
            /**
             * Gson returns null for null input, so a missing key gives null; the cast is needed to
             * reach storageKey, which is private to User.
             */
            fun load(key: String): Me? {
                val json = App.instance.sharedPrefs.getString(key, null)
                val gson = GsonBuilder().registerTypeAdapter(Toplink.BaseEvent::class.java, EventsParser.Deserializer()).create()
                return gson.fromJson(json, Me::class.java)?.also { (it as User).storageKey = key }
            }
        }
    }

    class IdNamePair(theId: String?, theName: String?) {
        var id: String? = theId
        var name: String? = theName
    }

    companion object {
        /**
         * The id value that canSwitchToToplinkMode rejects.
         */
        const val GUEST = "guest"
        /**
         * Returns null when nothing is stored under key; otherwise it records key so photoUrl can
         * re-save there.
         */
        fun load(key: String): User? {
            val json = App.instance.sharedPrefs.getString(key, null)
            val gson = GsonBuilder().registerTypeAdapter(Toplink.BaseEvent::class.java, EventsParser.Deserializer()).create()
            return gson.fromJson(json, User::class.java)?.also { it.storageKey = key }
        }

        @JvmStatic
        fun getCurrent(): User? {
            return load("user")
        }

        /**
         * Each access reloads and reparses "user", so two reads give separate objects, and edits
         * to one are lost unless it is saved.
         */
        val current: User?
            @JvmName("current") get() = getCurrent()

        @JvmStatic
        fun getParent(): User? {
            return load("parentUser")
        }

        val parent: User?
            @JvmName("parent") get() = getParent()

        /**
         * The setter saves under "me" only for a non-null value; assigning null leaves the stored
         * entry in place.
         */
        var me: Me?
            @JvmName("me") get() = getMe()
            @JvmName("me") set(value) = setMe(value)

        @Synchronized
        fun getMe(): Me? {
            return Me.load("me")
        }

        @Synchronized
        fun setMe(me: Me?) {
            me?.save("me")
        }

        fun clear(key: String) {
            App.instance.sharedPrefs.edit().remove(key).apply()
        }

        /**
         * After removing "user", the Crashlytics id is overwritten with a fixed marker rather than
         * left with the previous user's id.
         */
        fun clearCurrent() {
            clear("user")
            FirebaseCrashlytics.getInstance()
                .setUserId("no user, cleared current for logout")
        }

        fun clearParent() {
            clear("parentUser")
        }
    }
}
