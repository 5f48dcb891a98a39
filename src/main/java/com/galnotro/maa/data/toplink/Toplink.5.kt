package com.galnotro.maa.data.toplink

import android.text.TextUtils
import com.galnotro.maa.common.Utils

// The filter model types, their display and server key lookups, and the
// dictionaries that map filter keys to text.
interface Toplink {
    class FilterModelWithEverything {
        var keyWhichIsFilterCriteria: String? = null
        var valueToBeSentToTheServer: String? = null
        var isFirstLevelFilter: Boolean = false
        var possibleValues: ArrayList<Toplink.PossibleValueFilterObject>? = null

        var hardcodedDisplayKey: String? = null
        var position: Int? = null

        // The values of all the possible values that this filter can have
        fun possibleValuesAsStringsOnly(): ArrayList<String> {
            // Null or blank values are dropped and a null value list gives an empty result: ["b",
            // "", null, "A"] gives ["A", "b"].
            val possibleValueAsStringsToBeReturned: ArrayList<String> = ArrayList<String>()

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
            // The sort is stable, so values equal apart from case keep their input order.
            possibleValueAsStringsToBeReturned.sortWith(filterComparator)

            return possibleValueAsStringsToBeReturned
        }

        companion object {

            /**
             * One shared instance for the whole process; every caller reads and changes the same
             * object.
             */
            val FILTERS_VERTICAL_CURRENTLY_APPLIED = FilterModelWithEverything()
            val FILTERS_SERVER_DICTIONARY: MutableMap<String, String> = HashMap()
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
             * Both dictionaries are filled once, when the companion is first used, so every lookup
             * through them sees the full maps.
             */
            init {

                // Several filter keys share one server key: both industry keys send "industry",
                // both letter keys send "letters", and "memberInsights" and "sessionInsights" both
                // send "insight".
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

                // A key put twice keeps its last value, so "project" shows as "Initiatives" and
                // "community" as "Community".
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

        fun getKeyToBeSentToTheServerForEventSearch(): String? {
            if (isFirstLevelFilter) {
                return "objectType"
            } else {
                // Falls back to the raw key when the dictionary has no entry, so "formats" sends
                // "sessionFormat" and "speakers" sends "speakers". A null key gives null.
                val keyFromDictionaryOrDefault = FILTERS_SERVER_DICTIONARY[keyWhichIsFilterCriteria] ?: keyWhichIsFilterCriteria
                return keyFromDictionaryOrDefault
            }
        }

        fun getKeyToBeSentToTheServer(): String? {
            // Unlike the event search variant, the filter key is sent as it stands, without the
            // server dictionary.
            return if (isFirstLevelFilter) "objectType" else keyWhichIsFilterCriteria
        }

        private val displayKey: String?
            get() {
                // A hardcoded display key wins over the dictionary whenever it is set.
                var suggestedDisplayKey = hardcodedDisplayKey
                if (suggestedDisplayKey == null) {
                    suggestedDisplayKey = FILTERS_DISPLAY_DICTIONARY[keyWhichIsFilterCriteria] ?: keyWhichIsFilterCriteria
                }

                return suggestedDisplayKey
            }

        fun getDisplayKeyForVerticalFilters(): String? {
            return if (isFirstLevelFilter) "Type" else displayKey
        }

        fun getDisplayValue(): String? {
            // If it's a first level filter ... then we display the value of the selected single value it has.
            if (isFirstLevelFilter
                    && possibleValues != null
                    && !possibleValues!!.isEmpty()) {

                // The value of the selected only possible value, made human readable
                // when the dictionary knows it.
                val keyWhichIsToBeUsedToDisplay: String? = possibleValues?.getOrNull(0)?.value

                val idx = FILTERS_DISPLAY_DICTIONARY[keyWhichIsToBeUsedToDisplay]
                val valueToReturn = idx ?: possibleValues?.getOrNull(0)?.value

                return valueToReturn
            }

            // The checks below run in this order: a yes/no value with its key, then the dictionary
            // text, then the raw value, then the key itself when no value is set.
            val valueToBeSentToTheServerStrict = valueToBeSentToTheServer

            val hi = FILTERS_DISPLAY_DICTIONARY[valueToBeSentToTheServerStrict]

            // For a yes/no value, show the key together with the value
            if (valueToBeSentToTheServerStrict != null
                    && hi != null
                    && arrayOf("Yes", "No", "true", "false", "YES", "NO").contains(hi)) {

                return displayKey + ": " + hi
            }

            val resultFromDico = FILTERS_DISPLAY_DICTIONARY[valueToBeSentToTheServerStrict]
            if (resultFromDico != null) return resultFromDico

            if (valueToBeSentToTheServerStrict != null) return valueToBeSentToTheServerStrict

            return displayKey
        }

        fun getAppropriateSelectedValueToBeSetWhenSelectedFirstLevelFilter(): String? {
            if (isFirstLevelFilter) {
                return possibleValues?.getOrNull(0)?.value
            }
            return null
        }

        fun getDisplayValueForVerticalFilters(): String {
            val mmmm = FILTERS_DISPLAY_DICTIONARY[valueToBeSentToTheServer]
            val valueToReturn = mmmm ?: valueToBeSentToTheServer
            // Shown when no value is selected.
            return valueToReturn ?: "Any"
        }

        fun isEqualToFilter(toFilter: FilterModelWithEverything): Boolean {
            // Two plain filters match on their key alone, whatever values they hold; two first
            // level filters match on their display value; a plain filter never matches a first
            // level one.
            return (this.keyWhichIsFilterCriteria == toFilter.keyWhichIsFilterCriteria &&
                    !this.isFirstLevelFilter && !toFilter.isFirstLevelFilter) ||
                    (this.isFirstLevelFilter && toFilter.isFirstLevelFilter &&
                            TextUtils.equals(this.getDisplayValue(), toFilter.getDisplayValue()))
        }

        fun isASwitchFilter(): Boolean {
            // True when any "true" or "false" value has a document count that parses to a positive
            // Int. Counts of "0", "", non-digits or past Int range do not qualify.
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

        fun isAOneValueFalseFilterAndShouldNotBeDisplayed(): Boolean {
            // Only a filter with exactly one value, and that value "false", is hidden; a single
            // "true" or two values keep it shown.
            if (possibleValues != null && possibleValues!!.size == 1) {
                if ("false" == this.possibleValues?.first()?.value) {
                    return true
                }
            }
            return false
        }

        fun copyFromFilter(fromFilter: FilterModelWithEverything) {
            // The hardcoded display key and position are not copied and keep their current values.
            this.keyWhichIsFilterCriteria = fromFilter.keyWhichIsFilterCriteria
            this.valueToBeSentToTheServer = fromFilter.valueToBeSentToTheServer
            this.isFirstLevelFilter = fromFilter.isFirstLevelFilter
            // A fresh list, so clearing or adding to this filter's values leaves the source list
            // untouched. The value objects inside are shared.
            this.possibleValues = ArrayList()
            fromFilter.possibleValues?.let { this.possibleValues?.addAll(it) }
        }

        fun mergeFromFirstLevelFiltersArray(array: ArrayList<FilterModelWithEverything>?) {
            // Copying first replaces the value list with a new one, so the clear below cannot
            // empty the first filter's own list.
            if (array != null && !array.isEmpty()) this.copyFromFilter(array[0])
            possibleValues?.clear()
            // Values of all filters, the first included, are appended in order: [A(a1), B(b1, b2)]
            // gives [a1, b1, b2]. A null or empty array only clears the current values.
            array?.forEach {
                val possibleValues = it.possibleValues

                possibleValues?.apply {
                    this@FilterModelWithEverything.possibleValues?.addAll(possibleValues)
                }
            }
        }

    }

    class PossibleValueFilterObject {
        var value: String? = null
        var docCount: String? = null
    }

    interface Object {
        val id: String
        val name: String
    }
}
