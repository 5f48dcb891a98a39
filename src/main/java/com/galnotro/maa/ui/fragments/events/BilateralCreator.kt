package com.galnotro.maa.ui.fragments.events

/**
 * What the user has chosen so far while creating a bilateral meeting: the guest, the time slot,
 * and either a request or a confirmed booking with its room or free-text location. The times are
 * kept as the strings the time picker returned.
 */
class BilateralCreator {
    var guestId: String? = null

    var date: String? = null
    var startTime: String? = null
    var endTime: String? = null
    var startTimeWithTimezone: String? = null
    var endTimeWithTimezone: String? = null
    var duration: String? = null
    var timezone: String? = null
    var type: String? = null

    var isRequestSelected: Boolean = false
    var isConfirmedSelected: Boolean = false

    var roomId: String? = null
    var roomName: String? = null
    var locationFreeText: String? = null

    /**
     * Chosen delegation members, participant id to name.
     */
    var delegationMembers: HashMap<String, String>? = null
}
