package com.galnotro.maa.common

/**
 * Why an invitation could not be accepted: the server's message and the session it clashes with.
 */
class InvitationConflict {
    var message: String? = null
    var sessionId: String? = null
}
