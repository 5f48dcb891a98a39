package com.galnotro.maa.data

/**
 * A member found by the masquerade user search.
 */
class MasqueradeUser(
    var id: String? = null,
    var fullName: String? = null,
    var positionTitle: String? = null,
    var organizationName: String? = null,
    var photoUrl: String? = null,
) {
    companion object {
        /**
         * Stands for the "no result" row of the list.
         */
        @JvmField
        val EMPTY_CONTENT = MasqueradeUser()
    }
}
