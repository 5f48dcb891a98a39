package com.galnotro.maa.common

import java.io.Serializable

/**
 * The dial-in details of a session: its meeting id and passcode, the numbers for the session and
 * the global numbers.
 */
class DialIn {

    class Result {
        var success: Boolean = false
        var data: Data? = null
    }

    class Data {
        var id: String? = null
        var passcode: String? = null
        var session: ArrayList<Info>? = null
        var global: ArrayList<Info>? = null
    }

    class Info : Serializable {
        var country: String? = null
        var country_name: String? = null
        var number: String? = null
    }
}
