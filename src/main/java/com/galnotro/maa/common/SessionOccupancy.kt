/*
 * Mutable holder for one session's occupancy figures; the numbers default to zero and the id to
 * null.
 */
package com.galnotro.maa.common

class SessionOccupancy {

    var sessionId: String? = null
    var occupancyPercent: Int = 0
    var sessionCapacity: Int = 0
    var remainingCapacity: Int = 0
}
