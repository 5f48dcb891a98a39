package com.galnotro.maa.data.toplink

import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

interface Toplink {
    interface Container : Object {
        fun getMixpanelType(): String
        fun getTypeAlsoUsedForCiEndpoint(): String
    }

    open class EventStatistics {
        var numberOfSessions: String? = null
        var numberOfParticipants: String? = null
        var numberOfProjects: String? = null
        var numberOfRecordedSessions: String? = null

        fun hasSomethingToShow(): Boolean {
            // A count that is present but empty still counts as something to show.
            return numberOfSessions != null || numberOfParticipants != null || numberOfProjects != null || numberOfRecordedSessions != null
        }
    }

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
            /**
             * A single shared instance whose fields are all mutable, so writing to it changes it
             * for everyone holding it.
             */
            val EMPTY_CONTENT = Event()
        }

        class AppConfiguration {
            /**
             * Both flags default to false but are nullable, so callers must handle null as well.
             */
            var displayProgrammeDiscovery: Boolean? = false
            var displayParticipantsDiscovery: Boolean? = false
        }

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

        fun getOpportunityStatus(): String? {
            var response: String? = null
            val userId = User.getCurrent()?.id
            if (userId != null) {
                // Only the first opportunity belonging to the signed-in user counts; a null array
                // is treated as empty.
                for (opportunity in opportunities ?: arrayOf()) {
                    if (opportunity.user == userId) {
                        response = opportunity.status
                        break
                    }
                }
            }
            // Lower-casing with Locale.ROOT keeps the match case-insensitive whatever the device
            // language, so "Closed/Registered" maps to "Registered". Any other text, no match, or
            // no signed-in user falls back to opportunityStatus.
            return when (response?.toLowerCase(Locale.ROOT)) {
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

        open fun isOngoing(): Boolean {
            // The phase checks compare exact lower-case values; a null or unknown phase makes
            // isOngoing, isFuture and isPast all false.
            return phase == "live"
        }

        open fun isFuture(): Boolean {
            return phase == "before"
        }

        open fun isPast(): Boolean {
            return phase == "after"
        }

        override val isVirtual: Boolean
            get() = format == "Virtual"

        override fun city(): String? {
            return city
        }

        override val isRegistered: Boolean
            get() = registrationStatus.equals(Registration.STATUS_REGISTERED, ignoreCase = true)
        override val registrationStatus: String?
            get() {
                var registrationStatus: String? = null
                val userId = User.getCurrent()?.id
                if (userId != null) {
                    // The first registration for the signed-in user wins; the result is null
                    // without a user or a match.
                    registrations?.firstOrNull { userId == it.user }?.let {
                        registrationStatus = it.status
                    }
                }
                return registrationStatus
            }

        override fun photoUrl(): String? {
            // The first non-null of these wins, in this order.
            return photoURL ?: thumbnailURL ?: mobilePhotoURL ?: mobileOriginalURL
        }

        /**
         * City and country give "city, country"; otherwise whichever of the two is set, or null.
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

        override fun startDate(): Date? {
            return try {
                // A new formatter per call means no SimpleDateFormat instance is shared between
                // threads. A null or malformed startDate throws and ends up as null. Parsing reads
                // from the start of the string, so trailing text such as a time part is ignored.
                SimpleDateFormat("yyyy-MM-dd", LocaleUtils.getLocale()).parse(startDate)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
        }

        override fun endDate(): Date? {
            return try {
                SimpleDateFormat("yyyy-MM-dd", LocaleUtils.getLocale()).parse(endDate)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                null
            }
        }

        override fun getMixpanelType(): String {
            return "Event"
        }

        /**
         * Lower-case "event" here, while the Mixpanel type is "Event"; the two values are kept
         * separate.
         */
        override fun getTypeAlsoUsedForCiEndpoint(): String {
            return "event"
        }

        override fun toString(): String {
            // Falls back to an empty string when there is no English name.
            return englishName ?: ""
        }

        fun canSwitchToEventMode(): Boolean {
            // Every event may switch to event mode.
            return true
        }

        /**
         * Unlike cityAndCountryToDisplay, a lone country is not shown here; location is used
         * instead.
         */
        val locationToDisplayInAffiliated: String?
            get() {
                if (city != null && country != null) return "$city, $country"
                return if (city != null) city else if (location != null) location else null
            }
    }

    class FilterModelWithEverything {
        var position: Int? = null
        var hardcodedDisplayKey: String? = null
        var keyWhichIsFilterCriteria: String? = null
        var possibleValues: ArrayList<PossibleValueFilterObject>? = null
        var valueToBeSentToTheServer: String? = null
        var isFirstLevelFilter = false

        companion object {
            // Currently applied filters
            val FILTERS_VERTICAL_CURRENTLY_APPLIED = FilterModelWithEverything()
            /**
             * These maps and FILTERS_VERTICAL_CURRENTLY_APPLIED live in the companion, so every
             * caller in the process shares them.
             */
            val FILTERS_SERVER_DICTIONARY: MutableMap<String?, String?> = HashMap()
            val FILTERS_DISPLAY_DICTIONARY: MutableMap<String?, String?> = HashMap()
            const val TYPES_IN_RESULTS_KEY = "typesInResults"

            // Searching strings
            lateinit var participantNames: String
            /**
             * Reading any of these before it is assigned throws
             * UninitializedPropertyAccessException.
             */
            lateinit var listingCategoriesName: String
            lateinit var sessionInsightsName: String
            lateinit var expertiseName: String
            lateinit var countriesName: String
            lateinit var projectsName: String
            lateinit var projectInsightsName: String
            lateinit var memberIndustries: String
            lateinit var regionsName: String
            lateinit var organizationsName: String
            lateinit var needsName: String
            lateinit var initiativesName: String
            lateinit var topicsName: String
            lateinit var platformsName: String
            lateinit var sessionThemesName: String
            lateinit var formatsName: String
            lateinit var forumProjectsName: String
            lateinit var inPersonName: String
            lateinit var speakersName: String
            lateinit var ownersName: String
            lateinit var locationsName: String
            lateinit var programmesName: String
            lateinit var communitiesName: String
            lateinit var tracksName: String
            lateinit var webcastAvailableName: String
            lateinit var signupRequiredName: String

            const val KEY_SERVER_OBJECT_TYPE = "objectType"
            const val TYPE_FILTER_STRING_KEY = "Type"
            const val ANY_FILTER_VALUE = "Any"
        }
    }

    interface FeedObjects {
        companion object {
            val PROGRESS = Discussion()
            val BE_THE_FIRST_TO_REPLY = Discussion()
            val EVENT_CARD = Discussion()
        }
    }

    class PossibleValueFilterObject {
        var value: String? = null
        var docCount: String? = null
    }
}
